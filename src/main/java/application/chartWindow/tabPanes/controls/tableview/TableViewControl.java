package application.chartWindow.tabPanes.controls.tableview;

import application.chartWindow.tabPanes.controls.DeviceControl;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * Class represents a TableView (i.e. the GUI interface table component).
 * Through this class the table and its entries can be accessed.
 */
public class TableViewControl extends DeviceControl {

	private TableView<TableRowEntry> tableView;
	private List<TableColumn<TableRowEntry, ?>> tableColumns;	
	
	/**
	 * Callback associated with the table controls.
	 */
	protected TableControlCallback tableControlCallback;

	
	/**
	 * Constructor setups the TableView using the parameters passed to the constructor.
	 * @param virtualDevice The virtualDevice associated with the control
	 * @param columnNames A List of Strings representing column names for the table. Each entry should be unique.
	 * @param cellTypes A List of TableControlCell representing the cell types associated with each column. If a cell type is not specified (i.e. null) this column will not be added to the TableView.
	 * @param editableColumns A List of Booleans representing the editable columns for the table.
	 * @param editableTable A boolean representing the editable table value in the TableView
	 * @param includeDecimal A boolean to include decimal entries in the columns. This affects all columns in the TableView
	 * @throws IllegalArgumentException Thrown if the columnNames or cellTypes are empty or of different sizes
	 */
	public TableViewControl(VirtualDevice virtualDevice, List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes, List<Boolean> editableColumns, boolean editableTable, boolean includeDecimal) 
	throws IllegalArgumentException 
	{   
    	super(virtualDevice);
    	initialise(columnNames, cellTypes, editableColumns, editableTable, includeDecimal);
	}
	
	/**
	 * Constructor setups the TableView using the parameters passed to the constructor.
	 * @param virtualDevice The virtualDevice associated with the control
	 * @param columnNames A List of Strings representing column names for the table. Each entry should be unique.
	 * @param cellTypes A List of TableControlCell representing the cell types associated with each column. If a cell type is not specified (i.e. null) this column will not be added to the TableView.
	 * @param editableColumns A List of Booleans representing the editable columns for the table.  CheckBox are allowed
	 * @param checkboxValueFactoryCallbacks A List of Callbacks for the checkbox table columns in the TableView
	 * @param editableTable A boolean representing the editable table value in the TableView
	 * @param includeDecimal A boolean to include decimal entries in the columns. This affects all columns in the TableView
	 * @throws IllegalArgumentException Thrown if the columnNames or cellTypes are empty or the lists are of different sizes
	 */
	public TableViewControl(VirtualDevice virtualDevice, List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes, List<Boolean> editableColumns, List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks, boolean editableTable, boolean includeDecimal) 
	throws IllegalArgumentException 
	{   
    	super(virtualDevice);
    	initialise(columnNames, cellTypes, editableColumns, checkboxValueFactoryCallbacks, editableTable, includeDecimal);
	}
	
	/**
	 * The method validates the parameters and builds the table.
	 * 
	 * @throws IllegalArgumentException Thrown if the columnNames or cellTypes are empty or of different sizes
	 */
	public void initialise(List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes, List<Boolean> editableColumns, boolean editableTable, boolean includeDecimal) 
	throws IllegalArgumentException
	{
		// editableColumns is not size-checked. buildTable reads it at every index whose cell type
		// is non-null, so it must cover those indexes.
		if (columnNames.isEmpty() || cellTypes.isEmpty()) {
			throw new IllegalArgumentException("columnNames or cellTypes are empty");
		}
		if (columnNames.size() != cellTypes.size()) {
			throw new IllegalArgumentException("columnNames and cellTypes must be of the same size");
		}		
		buildTable(columnNames, cellTypes, editableColumns, editableTable, includeDecimal);
	}
	
	public void initialise(List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes, List<Boolean> editableColumns, List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks, boolean editableTable, boolean includeDecimal) 
	throws IllegalArgumentException
	{
		if (columnNames.isEmpty() || cellTypes.isEmpty()) {
			throw new IllegalArgumentException("columnNames or cellTypes are empty");
		}
		if (columnNames.size() != cellTypes.size()) {
			throw new IllegalArgumentException("columnNames and cellTypes must be of the same size");
		}
		// Callbacks are indexed by column position, so the list must match columnNames in size.
		// Entries for non-checkbox columns are never read.
		if (columnNames.size() != checkboxValueFactoryCallbacks.size()) {
			throw new IllegalArgumentException("columnNames and checkboxValueFactoryCallbacks must be of the same size");
		}
		buildTable(columnNames, cellTypes, editableColumns, checkboxValueFactoryCallbacks, editableTable, includeDecimal);
	}
	
	/**
	 * Method builds the TableView. The method is based on the parameters in the initialise() method.
	 * 
	 * @param columnNames A List of Strings representing column names for the table. Each entry should be unique.
	 * @param cellTypes A List of TableControlCell representing the cell types associated with each column. If a cell type is not specified (i.e. null) this column will not be added to the TableView.
	 * @param editableColumns A List of Booleans representing the editable columns for the table.
	 * @param editableTable A boolean representing the editable table value in the TableView
	 * @param includeDecimal A boolean to include decimal entries in the columns. This affects all columns in the TableView
	 */
	private void buildTable(List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes, List<Boolean> editableColumns, boolean editableTable, boolean includeDecimal) {
		tableView = new TableView<TableRowEntry>();
		int numberCols = columnNames.size();
		tableColumns = new ArrayList<TableColumn< TableRowEntry, ? >>();
		for (int i=0;i<numberCols;i++) {
			String columName = columnNames.get(i);
			TableControlCell<TableRowEntry, ?> cellType = cellTypes.get(i);
			// A null cell type matches no branch, so that column is not added.
			if (cellType instanceof TextFieldTableControlCell) {
				TextFieldTableControlCell<TableRowEntry> textFieldCellType = (TextFieldTableControlCell<TableRowEntry>)cellType;
				TableColumn<TableRowEntry, String> column = new TableColumn<TableRowEntry, String>(columName);			
				// The column name is also the property name looked up on the row object. Example:
				// "level" looks for levelProperty() or getLevel(); a name with no such accessor
				// leaves that column's cells empty.
				column.setCellValueFactory(new PropertyValueFactory<>(columName));				
				// includeDecimal applies to every text column alike.
				column.setCellFactory(TextFieldTableCellWithTextFormatter.forTableColumn(new DefaultStringConverter(), includeDecimal));
				// One handler instance serves start, cancel and commit for every cell in the
				// column.
				column.setOnEditCommit(textFieldCellType);
				column.setOnEditCancel(textFieldCellType);
				column.setOnEditStart(textFieldCellType);
				tableColumns.add(column);
				tableView.getColumns().add(column);
			}
			else if (cellType instanceof ChoiceBoxTableControlCell) {
				ChoiceBoxTableControlCell<TableRowEntry> choiceBoxCellType = (ChoiceBoxTableControlCell<TableRowEntry>)cellType;
				TableColumn<TableRowEntry, String> column = new TableColumn<TableRowEntry, String>(columName);						
				column.setCellValueFactory(new PropertyValueFactory<>(columName));				
				// The control cell's choice list supplies the options shown in every cell of the
				// column.
				column.setCellFactory(ChoiceBoxTableCell.<TableRowEntry, String>forTableColumn(choiceBoxCellType.getChoiceList()));
				column.setOnEditCommit(choiceBoxCellType);
				column.setOnEditCancel(choiceBoxCellType);
				column.setOnEditStart(choiceBoxCellType);
				tableColumns.add(column);
				tableView.getColumns().add(column);						
			}
			else if (cellType instanceof ComboBoxTableControlCell) {
				ComboBoxTableControlCell<TableRowEntry> comboBoxCellType = (ComboBoxTableControlCell<TableRowEntry>)cellType;
				TableColumn<TableRowEntry, String> column = new TableColumn<TableRowEntry, String>(columName);						
				column.setCellValueFactory(new PropertyValueFactory<>(columName));				
				column.setCellFactory(ComboBoxTableCell.<TableRowEntry, String>forTableColumn(comboBoxCellType.getChoiceList()));
				column.setOnEditCommit(comboBoxCellType);
				column.setOnEditCancel(comboBoxCellType);
				column.setOnEditStart(comboBoxCellType);
				tableColumns.add(column);
				tableView.getColumns().add(column);						
			}
			else if (cellType instanceof CheckBoxTableControlCell) {
				// This builder takes no value factory callbacks, so checkbox columns are refused
				// here.
				throw new IllegalArgumentException("Use the TableViewControl(...,checkboxValueFactoryCallbacks,...) constructor instead for checbox table cells");
			}
		}
		// Column editable flags take effect only when the table itself is editable.
		tableView.setEditable(editableTable);
		int col = 0;
		for (int i=0;i<numberCols;i++) { 
			// col counts only added columns, so nulls are skipped the same way as in the loop
			// above. Example: cell types [text, null, combo] give two columns; editableColumns[0]
			// goes to column 0 and editableColumns[2] to column 1.
			if (cellTypes.get(i) == null) { continue; }
			tableColumns.get(col++).setEditable(editableColumns.get(i));
        }
	}
	
	private void buildTable(List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes, List<Boolean> editableColumns, List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks, boolean editableTable, boolean includeDecimal) {
		// Same as the other buildTable, except checkbox columns are built from the given
		// callbacks.
		tableView = new TableView<TableRowEntry>();
		int numberCols = columnNames.size();
		tableColumns = new ArrayList<TableColumn< TableRowEntry, ? >>();
		for (int i=0;i<numberCols;i++) {
			String columName = columnNames.get(i);
			TableControlCell<TableRowEntry, ?> cellType = cellTypes.get(i);
			if (cellType instanceof TextFieldTableControlCell) {
				TextFieldTableControlCell<TableRowEntry> textFieldCellType = (TextFieldTableControlCell<TableRowEntry>)cellType;
				TableColumn<TableRowEntry, String> column = new TableColumn<TableRowEntry, String>(columName);			
				column.setCellValueFactory(new PropertyValueFactory<>(columName));				
				column.setCellFactory(TextFieldTableCellWithTextFormatter.forTableColumn(new DefaultStringConverter(), includeDecimal));
				column.setOnEditCommit(textFieldCellType);
				column.setOnEditCancel(textFieldCellType);
				column.setOnEditStart(textFieldCellType);
				tableColumns.add(column);
				tableView.getColumns().add(column);
			}
			else if (cellType instanceof ChoiceBoxTableControlCell) {
				ChoiceBoxTableControlCell<TableRowEntry> choiceBoxCellType = (ChoiceBoxTableControlCell<TableRowEntry>)cellType;
				TableColumn<TableRowEntry, String> column = new TableColumn<TableRowEntry, String>(columName);						
				column.setCellValueFactory(new PropertyValueFactory<>(columName));				
				column.setCellFactory(ChoiceBoxTableCell.<TableRowEntry, String>forTableColumn(choiceBoxCellType.getChoiceList()));
				column.setOnEditCommit(choiceBoxCellType);
				column.setOnEditCancel(choiceBoxCellType);
				column.setOnEditStart(choiceBoxCellType);
				tableColumns.add(column);
				tableView.getColumns().add(column);						
			}
			else if (cellType instanceof ComboBoxTableControlCell) {
				ComboBoxTableControlCell<TableRowEntry> comboBoxCellType = (ComboBoxTableControlCell<TableRowEntry>)cellType;
				TableColumn<TableRowEntry, String> column = new TableColumn<TableRowEntry, String>(columName);						
				column.setCellValueFactory(new PropertyValueFactory<>(columName));				
				column.setCellFactory(ComboBoxTableCell.<TableRowEntry, String>forTableColumn(comboBoxCellType.getChoiceList()));
				column.setOnEditCommit(comboBoxCellType);
				column.setOnEditCancel(comboBoxCellType);
				column.setOnEditStart(comboBoxCellType);
				tableColumns.add(column);
				tableView.getColumns().add(column);						
			}
			else if (cellType instanceof CheckBoxTableControlCell) {
				// A checkbox column gets no edit handlers; its cells read and write through the
				// ObservableValue its callback returns.
				CheckBoxTableControlCell<TableRowEntry> checkBoxCellType = (CheckBoxTableControlCell<TableRowEntry>) cellType;
				TableColumn<TableRowEntry, Boolean> column = new TableColumn<TableRowEntry, Boolean>(columName);
				// The callback at the same index i as the column name is used.
				column.setCellValueFactory(checkboxValueFactoryCallbacks.get(i));
				column.setCellFactory(CheckBoxTableCell.<TableRowEntry>forTableColumn(column));
				tableColumns.add(column);
				tableView.getColumns().add(column);
			}
		}
		tableView.setEditable(editableTable);
		// Same mapping as above: nulls are skipped, so col indexes only the added columns.
		int col = 0;
		for (int i=0;i<numberCols;i++) { 
			if (cellTypes.get(i) == null) { continue; }
			tableColumns.get(col++).setEditable(editableColumns.get(i));
        }
	}

	/**
	 * Method gets the number rows in table.
	 * 
	 * @return The number rows in table
	 */
	public int numberRows() {
		return tableView.getItems().size();
	}
	
	/**
	 * Method gets the number columns in table.
	 * 
	 * @return The number columns in table.
	 */
	public int numberCols() {
		// Counts added columns only, which is less than columnNames.size() when some cell types
		// are null.
		return tableColumns.size();
	}
	
	/**
	 * Method determines if the table has no rows.
	 * @return True if the table has no rows
	 */
	public boolean isEmpty() {
		if (numberRows() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method adds a data row to the table.
	 * @param row The row to add
	 * @return True if the row is added successfully.
	 */
	public boolean addRow(TableRowEntry row) {
		// Duplicates are not checked here; isRow can be used first to avoid them.
		boolean added = tableView.getItems().add(row);		
		return added;
	}
	
	/**
	 * Method checks if the row already exists.
	 * 
	 * @return True if the rows already exists in the table
	 */
	public boolean isRow(TableRowEntry row) {
		// Rows match by value, not by reference: the same count and equal strings at each index. A
		// null value in the given row throws NullPointerException.
		List<String> rowValues = row.getRowValues();
		ObservableList<TableRowEntry> tableRows = getItems();
		for (TableRowEntry tableRow : tableRows) {
			List<String> tableRowValues = tableRow.getRowValues();
			// Rows with a different number of values never match.
			if (tableRowValues.size() != rowValues.size()) { continue; }
			boolean matches = true;
			for (int i=0;i<rowValues.size();i++) {
				if (!rowValues.get(i).equals(tableRowValues.get(i))) {
					matches = false;
					break;
				}
			}
			if (matches) { return true; }
		}
		return false;
	}
	
	/**
	 * Method gets access to the underlying TableView.
	 * 
	 * @return The underlying TableView
	 */
	public TableView<TableRowEntry> getTableView() {
		return tableView;
	}

	/**
	 * Method gets the table entries as an ObservableList. This list object can be used to access the raw data in the table.
	 * @return The table entries
	 */
	public ObservableList<TableRowEntry> getItems() {
		// This is the live items list; adding or removing here changes the table directly.
		return tableView.getItems();
	}
	
	/**
	 * Method gets the selection model of the TableView.
	 * @return The selection model of the TableView
	 */
	public TableView.TableViewSelectionModel<TableRowEntry> getSelectionModel() {
		return tableView.getSelectionModel();
	}
	
	/**
	 * Method gets the table columns.
	 * @return The table columns
	 */
	public List<TableColumn<TableRowEntry, ?>> getTableColumns() {
		return tableColumns;
	}
	
	/**
	 * clear entires in the table
	 */
	public void clearTable() {
		// Only rows are removed; the columns and their handlers stay.
		tableView.getItems().clear();
	}

	/**
	 * The method force the table to be refreshed. It will instruct all the cell in the table to refresh themselves.
	 */
	public void refreshTable() { 
		// Needed after row fields change without a property notification, since the cells do not
		// redraw on their own.
		tableView.refresh(); 
	}

	/**
	 * @return the callback for the tableview
	 */
	public TableControlCallback getTableControlCallback() {
		return tableControlCallback;
	}

	/**
	 * @param tableControlCallback the callback to invoke in the table view
	 */
	public void setTableControlCallback(TableControlCallback tableControlCallback) {
		this.tableControlCallback = tableControlCallback;
	}

	/**
	 * Method gets the default tableview text field cell.
	 */
	private Callback<TableColumn<TableRowEntry, String>, TableCell<TableRowEntry, String>> defaultTextFieldCellFactory() {
		Callback<TableColumn<TableRowEntry, String>, TableCell<TableRowEntry, String>> defaultCellFactory = TextFieldTableCell.forTableColumn();
		return defaultCellFactory;
	}	
	
	/**
	 * Method extends the tableview text field cell such that it highlights the cell in red whenever the cell's item changes.
	 */
	private Callback<TableColumn<TableRowEntry, String>, TableCell<TableRowEntry, String>> textFieldCellFactory() {
		Callback<TableColumn<TableRowEntry, String>, TableCell<TableRowEntry, String>> defaultCellFactory = TextFieldTableCell.forTableColumn();
		Callback<TableColumn<TableRowEntry, String>, TableCell<TableRowEntry, String>> cellFactory = (col) -> {
			TableCell<TableRowEntry, String> cell = defaultCellFactory.call(col);
			cell.itemProperty().addListener((ChangeListener<String>) (obs, oldValue, newValue) -> {
					cell.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
			});
			return cell;
		};
		return cellFactory;
	}


}
