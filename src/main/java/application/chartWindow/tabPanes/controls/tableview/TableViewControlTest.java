/*
 * Builds a five-column TableViewControl for manual testing and shows it in its own window with
 * buttons to add, delete and clear rows. The constructor pairs each column name with a cell type
 * and an editable flag by list position, so the three lists must stay the same length and order.
 * Each cell type gets its own poll/action command object, and only the voltage column has both
 * polling and actions enabled. show() must run after the constructor, since it fills the button
 * bar and places the table view created there.
 */
package application.chartWindow.tabPanes.controls.tableview;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import zenteRix.virtualDevice.VirtualDevice;

public class TableViewControlTest {

	private TableViewControl tableViewControl;
	private HBox hb;

	/**
	 * Constructor.
	 * @param virtualDevice
	 */
	public TableViewControlTest(VirtualDevice virtualDevice) {

		// create the poll action command interface
		DoNothingPollActionCommand indexPollActionCommand = new DoNothingPollActionCommand();
		
		DoNothingPollActionCommand channelPollActionCommand = new DoNothingPollActionCommand();
		
		// The voltage column polls with the query string and sets with the other string; its cell
		// enables both poll and action, so its committed edits can be turned into device commands.
		VoltagePollActionCommand voltagePollActionCommand = new VoltagePollActionCommand("sig:12v:volt?", "sig:12v:volt");
		
		DoNothingPollActionCommand unitsPollActionCommand = new DoNothingPollActionCommand();
		
		CheckBoxActionCommand interpolatelPollActionCommand = new CheckBoxActionCommand("", "");
		
		// create the column names
		List<String> columnNames = new ArrayList<>();
		columnNames.add("Index");
		columnNames.add("Channel");
		columnNames.add("Voltage");
		columnNames.add("Units");
		columnNames.add("Interpolate");
		
		// create the column types
		List<TableControlCell<TableRowEntry, ?>> cellTypes = new ArrayList<>();
		
		// The fourth and fifth arguments of the text field cells enable polling and actions; both
		// are false for Index and Channel, so those cells neither read from nor write to the
		// device.
		TableControlCell<TableRowEntry, String> cellType0 = 
				new TextFieldTableControlCell<TableRowEntry>(virtualDevice, indexPollActionCommand, false, false, null);
		TableControlCell<TableRowEntry, String> cellType1 = 
				new TextFieldTableControlCell<TableRowEntry>(virtualDevice, channelPollActionCommand, false, false, null);
		TableControlCell<TableRowEntry, String> cellType2 = 
				new TextFieldTableControlCell<TableRowEntry>(virtualDevice, voltagePollActionCommand, true, true, null);
		TableControlCell<TableRowEntry, String> cellType3 = 
				new ChoiceBoxTableControlCell<TableRowEntry>(virtualDevice, unitsPollActionCommand, false, true, FXCollections.observableArrayList("mV", "mA", "mW"), "mA");
		TableControlCell<TableRowEntry, Boolean> cellType4 = 
				new CheckBoxTableControlCell<TableRowEntry>(virtualDevice, interpolatelPollActionCommand, false);

		cellTypes.add(cellType0);
		cellTypes.add(cellType1);
		cellTypes.add(cellType2);
		cellTypes.add(cellType3);
		cellTypes.add(cellType4);
		
		// Parallel to columnNames: Index stays read-only while the other four columns accept
		// edits.
		List<Boolean> editableColumns = new ArrayList<>();
		editableColumns.add(false);
		editableColumns.add(true);
		editableColumns.add(true);
		editableColumns.add(true);
		editableColumns.add(true);
		
		boolean editableTable = true;
		boolean includeDecimal = false;
		
		tableViewControl = new TableViewControl(virtualDevice,	columnNames, cellTypes, editableColumns, editableTable, includeDecimal);

		// create the button bar
		hb = new HBox();
	}

	public void show() {
		Scene scene = new Scene(new Group());
		Stage stage = new Stage();
		stage.setTitle("Table View Sample");
		stage.setWidth(450);
		stage.setHeight(550);
		
		final Label label = new Label("Table");
		label.setFont(new Font("Arial", 20));

		Button addButton = new Button("Add Row");
		addButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override 
			public void handle(ActionEvent e) {
				
				// The new row's index text is the row count before adding, so with 3 rows the
				// added row is labelled "3".
				int numRows = tableViewControl.numberRows();
				int index = numRows;
				String indexStr = Integer.toString(index);
				tableViewControl.addRow(new ChannelVoltageUnitsTableCellEntryTest(indexStr, "5v", "5000", "mV", true));
			}
		});

		Button deleteButton = new Button("Delete Row");
		deleteButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override 
			public void handle(ActionEvent e) {
				
				int selectedIndex = tableViewControl.getSelectionModel().getSelectedIndex();
				
				// getSelectedIndex returns -1 when no row is selected, so the delete is skipped
				// instead of removing at an invalid position.
				if(selectedIndex != -1) {
					tableViewControl.getItems().remove(selectedIndex);
				}
			}
		});

		Button clearButton = new Button("Clear Table");
		clearButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				
				tableViewControl.getItems().clear();
			}
		});

		// hb was created empty in the constructor; the buttons are only added here.
		hb.getChildren().addAll(addButton, deleteButton, clearButton);
		hb.setSpacing(3);

		final VBox vbox = new VBox();
		vbox.setSpacing(5);
		vbox.setPadding(new Insets(10, 0, 0, 10));
		vbox.getChildren().addAll(label, tableViewControl.getTableView(), hb);

		((Group) scene.getRoot()).getChildren().addAll(vbox);

		stage.setScene(scene);
		stage.show();
	}
}
