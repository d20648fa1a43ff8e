/*
 * Builds a collapsible, editable JavaFX table of pattern entries for one device channel and keeps
 * it in step with the device through PatternsTabPane commands. Construction lays out the UI, wires
 * the columns and cell factories, and fills the table from a pattern dump of the channel. The Add,
 * Delete and Clear buttons and edits of the time, voltage and interpolate cells send clear, delete
 * or add commands and then update the local rows. Deletes and time or voltage edits rebuild the
 * rows from a fresh dump, so row order and indices follow the device. Changes that reach the
 * device end by refreshing the pattern display.
 */
package application.chartWindow.tabPanes.controls;

import application.chartWindow.tabPanes.PatternEntry;
import application.chartWindow.tabPanes.PatternsTabPane;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import src.com.quarch.utils.UnitConverter;

/**
 * Every device command in this class goes through the PatternsTabPane reference; the superclass
 * only receives that pane's virtual device.
 */
public class PatternTableControl extends DeviceControl {
	
	/**
	 * Marker stored in an entry's time or voltage after a rejected edit; entryUpdated compares the
	 * time against it ignoring case and then sends nothing.
	 */
	private static final String STR_INVALID = "INVALID";

	protected TitledPane titledPane;
	protected AnchorPane anchorPane;
	protected VBox       anchorPaneVBox;
	protected HBox       buttonHBox;
	protected Button     addButton;
	protected Button     deleteButton;
	protected Button     clearButton;

	
	protected  TableView<PatternEntry>  table;

	
	/**
	 * Field ids passed to entryUpdated: time, time units and voltage cause a delete, re-add and
	 * requery, while interpolate only re-adds.
	 */
	private static int indexField          = 0;
	private static int timeField           = 1;
	private static int timeUnitsField      = 2;
	private static int voltageField        = 3;
	private static int interpolateField    = 4;
	
	
	// chSetup nodes
	protected PatternTableChannelNodes nodes;
	
	
	// table columns
	protected PatternTableColumns columns;
	
	
	// Reference to PatternsTabPane.
	protected PatternsTabPane patternsTabPane;

	// Entry and channel information for the pattern table.
	private List<PatternEntry> entryList = new LinkedList<PatternEntry>();
	/**
	 * The table's items are this observable view over entryList, so the table and entryList hold
	 * the same rows.
	 */
	private ObservableList<PatternEntry> entryListObv = FXCollections.observableList(entryList);
	
	private String channel;
	private String channelType;
	private boolean isAlias = false;
	private String alternateChannel;
	

	// Column widths.
	private final int[] columnWidths = {25, 60, 60, 55};

	
	/**
	 * buildUI must run before buildTable because buildTable reads the buttons and table that
	 * buildUI creates. Because buildTable ends by querying the device, constructing the control
	 * already sends commands.
	 */
	public PatternTableControl(PatternsTabPane patternsTabPane, String channel, String channelType, boolean isAlias, String alternateChannel, int vBoxWidth, int vboxHeight, boolean initiallyExpanded) {
		
		super(patternsTabPane.getVirtualDevice());
		this.patternsTabPane = patternsTabPane;
		this.channel = channel;
		this.channelType = channelType;
		this.isAlias = isAlias;
		this.alternateChannel = alternateChannel;
		
		// Setup UI
		buildUI(channel, vBoxWidth, vboxHeight, initiallyExpanded);
		
		// Create the Table
		buildTable(channel);
	}

	
	private void buildUI(String channel, int vBoxWidth, int vboxHeight, boolean initiallyExpanded) {

		// Titled Pane
		titledPane = new TitledPane();
		titledPane.setAnimated(false);
		titledPane.setText(channel.toUpperCase() +" Pattern");


		// Anchor Pane (on Titled Pane)
		anchorPane = new AnchorPane();
		anchorPane.setPrefHeight(120);
		anchorPane.setPrefWidth(300);
		titledPane.setContent(anchorPane);


		// VBox (on anchor)
		anchorPaneVBox = new VBox();
		anchorPaneVBox.setPrefHeight(vboxHeight);
		anchorPaneVBox.setPrefWidth(vBoxWidth);


		// HBox (on anchor VBox)
		buttonHBox = new HBox();
		buttonHBox.setPrefWidth(vBoxWidth);
		buttonHBox.setSpacing(5);


		//Buttons (on anchor HBox)
		addButton = new Button("Add");
		deleteButton = new Button("Delete");
		clearButton = new Button("Clear");
		int buttonWidth = 64;
		addButton.setMinWidth(buttonWidth);
		addButton.setPrefWidth(buttonWidth);
		deleteButton.setMinWidth(buttonWidth);
		deleteButton.setPrefWidth(buttonWidth);
		clearButton.setMinWidth(buttonWidth);
		clearButton.setPrefWidth(buttonWidth);

		// add buttons to HBox
		buttonHBox.getChildren().add(addButton);
		buttonHBox.getChildren().add(deleteButton);
		buttonHBox.getChildren().add(clearButton);

		
		
		// Table View (on anchor VBox)
		table = new TableView<PatternEntry>();
		table.setEditable(true);


		// add controls to VBox
		anchorPaneVBox.setSpacing(5);
		anchorPaneVBox.setPadding(new Insets(10, 0, 0, 0));
		anchorPaneVBox.getChildren().addAll(buttonHBox, table);


		// add VBox to anchor
		anchorPane.getChildren().add(anchorPaneVBox);
		AnchorPane.setRightAnchor(anchorPaneVBox, 10.0);
		AnchorPane.setLeftAnchor(anchorPaneVBox, 1.0);
		
		
		// Set the initially expanded state of the titled pane.
		titledPane.setExpanded(initiallyExpanded);
	}

	
	/**
	 * Consuming the key event keeps the cell in edit mode.
	 */
	private void validateBeforeExitEdit(KeyEvent event) {
		// Consume the event so that edit mode is not exited.
		event.consume();	
	}

	
	/** 
	 * Builds the table columns, cell factories and button handlers, then fills
	 * the table from the device.
	 */
	@SuppressWarnings("unchecked")
	private void buildTable(String channel) {
		// nodes must exist before buildNodesColumns runs, because that method stores the new
		// columns in nodes.tableColumns.
		nodes = new PatternTableChannelNodes();
		nodes.channelID = channel;
		nodes.btnAdd = addButton;
		nodes.btnDelete = deleteButton;
		nodes.btnClear = clearButton;
		nodes.tableView = table;
				
		buildNodesColumns(channel);
		
		// create table columns
		columns = nodes.tableColumns;
		// Uses the columns just stored by buildNodesColumns; calling it earlier would leave
		// columns null.
		createCellFactories(table, nodes.channelID, columns);
		
		// create button handlers
		createChannelButtonHandlers(nodes);
	
		
		// wrap the entryList in an observable list
		table.setItems(entryListObv);
		
		// issue query channel for channel
		queryDevice();
	}

	
	
	/*
	 *   Get total column widths.
	 */
	private int getTotalColumnWidths() {
		// Sums columnWidths: 25 + 60 + 60 + 55 = 200.
		int retVal = 0;
		
		for (int i : this.columnWidths) {
			retVal+= i;
		}
		return retVal;
	}
	
	private void buildNodesColumns(String channel) {
		// Constrain the built in column widths.
		TableColumn<PatternEntry,Integer> idxCol = new TableColumn<>("#");
		TableColumn<PatternEntry,String> timeCol = new TableColumn<>("Time");
		TableColumn<PatternEntry,String> voltageCol = new TableColumn<>("mV");
		TableColumn<PatternEntry,Boolean> interpolatedCol = new TableColumn<>("Interp.");
		
		// Each column takes its max and preferred width from the same columnWidths slot (index 0
		// to 3 in column order), so the columns cannot grow past those widths.
		idxCol.setMaxWidth(this.columnWidths[0]);
		idxCol.setPrefWidth(this.columnWidths[0]);
		timeCol.setMaxWidth(this.columnWidths[1]);
		timeCol.setPrefWidth(this.columnWidths[1]);
		voltageCol.setMaxWidth(this.columnWidths[2]);
		voltageCol.setPrefWidth(this.columnWidths[2]);
		interpolatedCol.setMaxWidth(this.columnWidths[3]);
		interpolatedCol.setPrefWidth(this.columnWidths[3]);
		
		// Resize table to column widths plus border.
		int totWidth = getTotalColumnWidths() + 2;
		// With the widths above the table is capped at 200 + 2 = 202 pixels.
		table.setMaxWidth(totWidth);
		table.setPrefWidth(totWidth);
		
		PatternTableColumns columns = new PatternTableColumns();
		columns.idx = idxCol;
		columns.time = timeCol;
		columns.voltage = voltageCol;
		columns.interpolate = interpolatedCol;
		
		nodes.tableColumns = columns;
		table.getColumns().addAll(Arrays.asList(idxCol, timeCol, voltageCol, interpolatedCol));
	}

	
	/**
	 * Returns the outer pane that holds the buttons and table; callers place this node in their
	 * layout.
	 */
	public TitledPane getTiledPane() {
		return this.titledPane;
	}
	
	/**
	 * This method simply clears the entries out of the table.  It does not send
	 * any command strings to the device, it just clears the table.
	 */
	public void clearTable() {
		table.getItems().clear();
	}
	
	
	/**
	 * This method issues the GetRunPattern and queries the chSetup/pattern for all this channel.
	 */
	public void queryDevice() {
		// Sends the run-pattern query before dumping this channel's patterns into the table.
		patternsTabPane.cmdGetRunPattern();
		queryChannel(nodes.channelID, nodes.tableView);

	}
	
	private void queryChannel(String channelID, TableView<PatternEntry> tableView) {
		
		// The first and last elements of the dump are always skipped, so at least three elements
		// are needed before any row is added. Each row's index is its array position minus one: in
		// the dump [h, a, b, t], a gets index 0 and b index 1. A row filtered out in between still
		// uses up a position, so later indices skip a number. A null or short dump leaves the
		// table empty.
		String pats[] = patternsTabPane.cmdPatternDump(channelID);
		tableView.getItems().clear();
		if (pats != null && pats.length > 2) {
			for(int i=1; i < pats.length-1; i++) {
				if (!pats[i].isEmpty() && !pats[i].equals(">") && !pats[i].equals("NO POINTS")) {
					PatternEntry pe = new PatternEntry(pats[i]);
					pe.setIndex(i-1);
					tableView.getItems().add(pe);
				}
			}
		}
	}

	
	private void createChannelButtonHandlers(PatternTableChannelNodes cN) {
		// A null entry from generateNextEntry means the last time could not be followed on from;
		// the click then changes nothing on the table or the device.
		cN.btnAdd.setOnAction((ActionEvent event) -> {
			PatternEntry pe = generateNextEntry(cN.tableView);
			if (pe == null) {
				return;
			}
			cN.tableView.getItems().add(pe);
			
			// Issue the pattern add command using the reference to PatternsTabPane.
			patternsTabPane.cmdPatternAdd(cN.channelID, pe.asCmdString());
			
			// Update pattern display.
			patternsTabPane.getPatternDisplay().updateDisplay();
		});
		
		
		cN.btnDelete.setOnAction((ActionEvent event) -> {
			int selected = cN.tableView.getSelectionModel().getSelectedIndex();
			
			if (selected != -1) {
				
				PatternEntry pe = cN.tableView.getItems().get(selected);
				// The delete command uses the selected entry's own index, read before the row is
				// removed from the table.
				patternsTabPane.cmdPatternDelete(cN.channelID, Integer.toString(pe.getIndex()));
				cN.tableView.getItems().remove(selected);

				
				// Recompute the table indices.
				updateTableIndices(cN.tableView, cN.channelID);
				cN.tableView.refresh();
				
				// Update pattern display.
				patternsTabPane.getPatternDisplay().updateDisplay();
			}
		});

		
		cN.btnClear.setOnAction((ActionEvent event) -> {			
			// The device is cleared first and the local rows second, so a clear never leaves old
			// rows showing after the command.
			patternsTabPane.cmdPatternClear(cN.channelID);
			cN.tableView.getItems().clear();
			
			// Update pattern display.
			patternsTabPane.getPatternDisplay().updateDisplay();
		});
	}
	
	private PatternEntry generateNextEntry(TableView<PatternEntry> tableView) {
		
		// An empty table starts at index 0 with the values "1mS", "mS", "0" and false.
		if (tableView.getItems().size() == 0) {
			PatternEntry pe = new PatternEntry(0,"1mS", "mS", "0", false);
			return pe;
		}
		
		// Otherwise the last row is copied, its numeric time part is incremented by one with the
		// same unit, its index is raised by one and its voltage reset to "0": a last time of "5mS"
		// at index 3 yields "6mS" at index 4. A numeric part that is not an integer, such as
		// "1.5", makes parseInt fail and the method return null.
		PatternEntry lastPe = tableView.getItems().get(tableView.getItems().size()-1);
		PatternEntry pe = new PatternEntry(lastPe);
		
		String lastTime      = UnitConverter.removeUnits(pe.getTime());
		String lastTimeUnit  = UnitConverter.removeNumber(pe.getTime());
		int lastTimeInt;
		try {
			lastTimeInt      = Integer.parseInt(lastTime);
		} catch (NumberFormatException exception) {
			// The last entry has no usable time to follow on from.
			return null;
		}
		int nextTimeInt      = lastTimeInt+1;
		String nextTime      = String.valueOf(nextTimeInt) + lastTimeUnit;
		pe.setTime(nextTime);
		
		pe.setIndex(pe.getIndex()+1);
		
		pe.setVoltage("0");
		return pe;
		
	}


	private void updateTableIndices( TableView<PatternEntry> tableView, String channelID) {
		
		// Rebuilds the rows from a fresh device dump instead of renumbering locally, so the table
		// shows the device's order after a delete.
		tableView.getItems().clear();
		
		String[] patternRows = patternsTabPane.cmdPatternDump(channelID);
		
		for (int i=0; i<patternRows.length; i++) {
			String patternRow = patternRows[i];
			boolean isDataRow = true;
			// A row counts as data only when its first comma-separated field parses as an integer;
			// text lines in the dump fail that parse and are dropped. Unlike queryChannel, no
			// index is set here, so each entry keeps what the PatternEntry string constructor
			// gives it.
			String[] patternRowEntries = patternRow.split(",");
			try {
				Integer.parseInt(patternRowEntries[0]);
			} catch (NumberFormatException exception) {
				isDataRow = false;
			}
			
			if (isDataRow) {
				PatternEntry pe = new PatternEntry(patternRow);
				tableView.getItems().add(pe);
			}
		}
		tableView.refresh();
	}
	
	
	private void createCellFactories(TableView<PatternEntry> table, final String chanId, PatternTableColumns columns ) {

		columns.idx.setCellValueFactory(new PropertyValueFactory<>("index"));
		columns.idx.setEditable(false);	
		columns.idx.setStyle("-fx-alignment: CENTER-RIGHT;");

		
		// Time column.
		columns.time.setCellValueFactory(new PropertyValueFactory<>("time"));
		columns.time.setOnEditCommit((CellEditEvent<PatternEntry,String> event) -> {
			
			// Ignores commits when the table has no rows, so the row lookup below cannot fail on
			// an empty list.
			if (event.getTableView().getItems().isEmpty()) {
				return;
			}
			
			TablePosition<PatternEntry,String> pos = event.getTablePosition();
			int row = pos.getRow();
			String time = event.getNewValue();
			// A null value or one rejected by TimeEditCell.validate marks the entry's time as
			// INVALID and only refreshes the view; no command is sent.
			if (time == null || (TimeEditCell.validate(time) == false )) {
				PatternEntry pat = event.getTableView().getItems().get(row);
				pat.setTime(STR_INVALID);
				event.getTableView().refresh();
			}
			else {
				PatternEntry pat = event.getTableView().getItems().get(row);
				// A copy is taken before changing the entry so entryUpdated can delete the device
				// row by the old index. The time units are set to whatever
				// UnitConverter.removeNumber leaves of the new value.
				PatternEntry old = new PatternEntry(pat);
				pat.setTime(time);
				pat.setTimeUnits(UnitConverter.removeNumber(time));
				entryUpdated(table, chanId, old, pat, timeField);
			}
		});
		columns.time.setEditable(true);
		columns.time.setStyle("-fx-alignment: CENTER-RIGHT;");
		columns.time.setCellFactory(column -> { return  TimeEditCell.createStringEditCell(); });


		// Voltage column.
		columns.voltage.setCellValueFactory(new PropertyValueFactory<>("voltage"));
		columns.voltage.setOnEditCommit(
			(CellEditEvent<PatternEntry,String> event) -> {

				if (event.getTableView().getItems().isEmpty()) {
					return;
				}

				TablePosition<PatternEntry,String> pos = event.getTablePosition();
				int row = pos.getRow();
				String voltage = event.getNewValue();
				// A null voltage marks the entry INVALID without contacting the device.
				if (voltage == null ) {
					PatternEntry pat = event.getTableView().getItems().get(row);
					pat.setVoltage(STR_INVALID);
					event.getTableView().refresh();
				}
				else {
					// An empty voltage is treated as "0", both in the entry and in the value sent
					// on.
					if (voltage.isEmpty()) {
						voltage = "0";
						event.getTableView().getItems().get(row).setVoltage("0");
						event.getTableView().refresh();
					}
					PatternEntry pat = event.getTableView().getItems().get(row);
					PatternEntry old = new PatternEntry(pat);
					pat.setVoltage(voltage);
					entryUpdated(table, chanId, old, pat, voltageField); 
				}
			});
		columns.voltage.setEditable(true);	
		columns.voltage.setStyle("-fx-alignment: CENTER-RIGHT;");
		columns.voltage.setCellFactory(column -> { return VoltageEditCell.createStringEditCell(); });


		// Interpolate Checkbox
		columns.interpolate.setEditable(true);
		// Each cell value request creates a new boolean property seeded from the entry; toggling
		// the checkbox cell changes that property, and its listener applies the change.
		columns.interpolate.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<PatternEntry,Boolean>,ObservableValue<Boolean>>() {
					@Override
					public ObservableValue<Boolean> call(
							TableColumn.CellDataFeatures<PatternEntry, Boolean> param) {
						PatternEntry pat = param.getValue();
						SimpleBooleanProperty booleanProp =new SimpleBooleanProperty(pat.isInterpolate());

						// The listener below applies the change when the checkbox is toggled.
						booleanProp.addListener(					
								new ChangeListener<Boolean>() {					
									@Override
									public void changed(
											ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

										// The copy of the entry is passed to entryUpdated as the
										// old entry; with interpolateField no delete or requery
										// follows.
										PatternEntry old = new PatternEntry(pat);
										pat.setInterpolate(newValue);
										
										// Issue the pattern add command using the reference to PatternsTabPane.
										patternsTabPane.cmdPatternAdd(chanId, pat.asCmdString());
										
										entryUpdated(table, chanId, old, pat, interpolateField);
									}
								});					
						return booleanProp;
					}});

		columns.interpolate.setCellFactory(
				new Callback<TableColumn<PatternEntry, Boolean>, TableCell<PatternEntry, Boolean>>() {
					@Override
					public TableCell<PatternEntry,Boolean> call(
							TableColumn<PatternEntry, Boolean> p) {
						// Plain checkbox cells display and toggle the property from the value
						// factory above.
						CheckBoxTableCell<PatternEntry, Boolean> cell = new CheckBoxTableCell<PatternEntry, Boolean>();
						cell.setAlignment(Pos.CENTER);
						return cell;
					}
				});

	}
	

	
	/**
	 * Entries whose time is INVALID are skipped entirely, so nothing is sent until the time is
	 * corrected.
	 */
	private void entryUpdated(TableView<PatternEntry> table, String chanId, PatternEntry oldPat, PatternEntry newPat, int fieldId) {
		
		// Field conditions for resorting the table requiring channel requery.
		boolean resortNeeded = false;
		
		// Skip entries with an invalid time.
		if ( newPat.getTime().equalsIgnoreCase(STR_INVALID) ) {
			return;
		}
		
		
		// The time/voltage changed, we need to requery the channel to re-sort the table
		if (fieldId == timeField || fieldId == timeUnitsField || fieldId == voltageField) {
			resortNeeded = true;
			// Time and voltage edits delete the old device row by the index of the copy taken
			// before the edit, then add the new values, then requery so the table is rebuilt in
			// the device's order. The delete must come first because it needs the old index.
			patternsTabPane.cmdPatternDelete(chanId, Integer.toString(oldPat.getIndex()));

		}


		// Issue the pattern add command using the reference to PatternsTabPane.
		patternsTabPane.cmdPatternAdd(chanId, newPat.asCmdString());

		
		// requery the channel to re-sort the table post-time/voltage change
		if (resortNeeded) {
			queryChannel(chanId, table);
		}

		
		// Update pattern display.
		patternsTabPane.getPatternDisplay().updateDisplay();
	}

	
	

	
	/**
	 * Accepts a string only when its numeric part parses as an integer and its unit part makes a
	 * UnitConverter unit that counts as time; anything else converts to null. For example "1.5mS"
	 * fails the integer parse.
	 */
	class CustomTimeConverter extends DefaultStringConverter {
		private final DefaultStringConverter converter = new DefaultStringConverter();

		public CustomTimeConverter() {}

		@Override
		public String toString(String t) {
			try {
				return converter.toString(t);
			} 
			catch (NumberFormatException nfe) { }
			return null;
		}

		@Override
		public String fromString(String string) {
			try {
				String timeStr = UnitConverter.removeUnits(string);
				String unitStr = UnitConverter.removeNumber(string);
				Integer.parseInt(timeStr);
				
				UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(unitStr);
				UnitConverter unitConverter = new UnitConverter(unit);
				boolean isTimeUnit = unitConverter.isTime(unit);
				if (false == isTimeUnit) {
					return null;
				}
				else {
					return converter.fromString(string);
				}
			} 
			catch (NumberFormatException nfe) { }
			return null;
		}
	}

	/**
	 * Accepts only strings that parse as an integer, so "-5" passes while "12.5" and "" convert to
	 * null.
	 */
	class CustomVoltageConverter extends DefaultStringConverter {
		private final DefaultStringConverter converter = new DefaultStringConverter();

		public CustomVoltageConverter() {}

		@Override
		public String toString(String t) {
			try {
				return converter.toString(t);
			} 
			catch (NumberFormatException nfe) { }
			return null;
		}

		@Override
		public String fromString(String string) {
			try {
				Integer.parseInt(string);
				return converter.fromString(string);
			} 
			catch (NumberFormatException nfe) { }
			return null;
		}
	}

	// Convenience classes
	public class PatternTableColumns {
		public TableColumn<PatternEntry,Integer>   idx;
		public TableColumn<PatternEntry,String>    time;
		public TableColumn<PatternEntry,String>    voltage;
		public TableColumn<PatternEntry,Boolean>   interpolate;
	}
	
	/**
	 * Bundles one channel's id, buttons, table and columns so the handler and cell factory setup
	 * can take them as one argument.
	 */
	public class PatternTableChannelNodes {
		
		public String                            channelID;
		
		public Button                            btnAdd;
		public Button                            btnDelete;
		public Button                            btnClear;

		public TableView<PatternEntry>           tableView;
		
		public PatternTableColumns               tableColumns;
	}

	
	/**
	 * The pattern load worker reads, sizes and clears this table's items, so they stay the rows
	 * the device is loaded from.
	 */
	public TableView<PatternEntry> getTable() {
		return table;
	}
	
	public String getChannel() {
		return channel;
	}


	public void setChannel(String channel) {
		this.channel = channel;
	}


	public String getChannelType() {
		return channelType;
	}


	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}


	public boolean isAlias() {
		return isAlias;
	}


	public void setAlias(boolean isAlias) {
		this.isAlias = isAlias;
	}


	public String getAlternateChannel() {
		return alternateChannel;
	}


	public void setAlternateChannel(String alternateChannel) {
		this.alternateChannel = alternateChannel;
	}


	/**
	 * Changes only the pane title; the stored channel and the id in nodes keep their old values,
	 * so commands still target the old channel.
	 */
	public void setTitledPaneChannel(String newChannel) {
		this.titledPane.setText(newChannel.toUpperCase() + " Pattern");
	}
}
