/*
 * Builds a three-column triggering table (channel label, polarity choice, on/off checkbox) listing
 * only the fixture's digital channels. initialise wires the cells, the poll and action commands
 * and a new TableViewControl together, then calls addTableRows, which polls the device for each
 * digital channel's polarity and enable state. The command builders take a row label such as "D1
 * Digital" and rebuild a "trigger:D:D1:..." command from it. The level builders return null
 * because this table has no level column, and the edit callback does nothing.
 */
package application.chartWindow.tabPanes;

import RenlaTra.DeviceResponseObject;

import application.chartWindow.tabPanes.controls.tableview.CheckBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.ChoiceBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.TableControlCallback;
import application.chartWindow.tabPanes.controls.tableview.TableControlCell;
import application.chartWindow.tabPanes.controls.tableview.TableRowEntry;
import application.chartWindow.tabPanes.controls.tableview.TableViewControl;
import application.chartWindow.tabPanes.controls.tableview.TextFieldTableControlCell;

import fixtures.FixtureChannel;
import fixtures.FixtureChannels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

public final class TriggeringTablePAM_Digitals extends TriggeringTable implements TableControlCallback {

	public TriggeringTablePAM_Digitals(TriggeringTabPane triggeringTabPane) {
		
		super(triggeringTabPane, null, false); // null ... no "levelTextFieldValidator" used for PAM digitals triggering

		// tableViewControl is dereferenced right after the superclass constructor, so it must
		// already be built by then or this line throws.
		tableViewControl.setTableControlCallback(this);
		
	}

	@Override
	protected void initialise(boolean includeDecimal) {
		
		VirtualDevice virtualDevice = triggeringTabPane.getVirtualDevice();
		
		// The channel column is read-only, so its poll command does nothing.
		DoNothingPollActionCommand channelPollActionCommand = new DoNothingPollActionCommand();
		PolarityPollActionCommand polarityPollActionCommand = new PolarityPollActionCommand();
		OnActionCommand_Digitals onActionCommand = new OnActionCommand_Digitals();
		
		List<String> columnNames = new ArrayList<String>();
		columnNames.add("Channel");
		columnNames.add("Polarity");
		columnNames.add("On");
		
		List<TableControlCell<TableRowEntry, ?>> cellTypes= new ArrayList<TableControlCell<TableRowEntry, ?>>();

		TableControlCell<TableRowEntry, String> cellType0 = new TextFieldTableControlCell<TableRowEntry>(virtualDevice, channelPollActionCommand, false, false, null);
		// The polarity column offers only the values RISING and FALLING.
		TableControlCell<TableRowEntry, String> cellType1 = new ChoiceBoxTableControlCell<TableRowEntry>(virtualDevice, polarityPollActionCommand, true, true, FXCollections.observableArrayList("RISING", "FALLING"), "RISING");
		
		CheckBoxTableControlCell<TableRowEntry> checkboxCell;
		checkboxCell = new CheckBoxTableControlCell<TableRowEntry>(virtualDevice, onActionCommand, true);
		
		TableControlCell<TableRowEntry, Boolean> cellType2 = checkboxCell;
		
		cellTypes.add(cellType0);
		cellTypes.add(cellType1);
		cellTypes.add(cellType2);
		
		// Index i of editableColumns, columnNames, cellTypes and checkboxValueFactoryCallbacks all
		// describe the same column, so the four lists must stay in the same order.
		List<Boolean> editableColumns = new ArrayList<Boolean>();
		editableColumns.add(false); // channel
		editableColumns.add(true); // polarity
		editableColumns.add(true); // on
		
		// There is one entry per column. Only the checkbox column supplies a value-factory
		// callback, and the other columns get null.
		List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks = 
															new ArrayList<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>>();
		checkboxValueFactoryCallbacks.add(null); // channel
		checkboxValueFactoryCallbacks.add(null); // polarity
		Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> callback = checkboxCell.getCallback();
		checkboxValueFactoryCallbacks.add(callback); // on/off
		
		boolean editableTable = true;
		// The three commands receive this control only in the following lines, so they hold no
		// table until initialise reaches them.
		tableViewControl = new TableViewControl(virtualDevice, columnNames, cellTypes, editableColumns, checkboxValueFactoryCallbacks, editableTable, includeDecimal);
		
		channelPollActionCommand.setTableViewControl(tableViewControl);
		polarityPollActionCommand.setTableViewControl(tableViewControl);
		onActionCommand.setTableViewControl(tableViewControl);
		
		// Rows are added only once tableViewControl exists, because addTableRows clears and
		// refills it.
		addTableRows();
		
		// Set the preferred and maximum size of the table, and the column widths
		TableView<TableRowEntry> table = tableViewControl.getTableView();
		// The table is fixed at 230 px, and the columns are bound to 50/30/20 percent of it: 115,
		// 69 and 46 px.
		table.setPrefWidth(230.0);
		table.setMaxWidth(230.0);
		tableViewControl.getTableColumns().get(0).prefWidthProperty().bind(table.widthProperty().multiply(0.5));
		tableViewControl.getTableColumns().get(1).prefWidthProperty().bind(table.widthProperty().multiply(0.3));
		tableViewControl.getTableColumns().get(2).prefWidthProperty().bind(table.widthProperty().multiply(0.2));
		
		cellType0.setTableViewControl(tableViewControl);
		cellType1.setTableViewControl(tableViewControl);
		cellType2.setTableViewControl(tableViewControl);
		
	}
	
	@Override
	protected void addTableRows() {

		VirtualDevice virtualDevice = triggeringTabPane.getVirtualDevice();
		FixtureChannels fixtureChannels = virtualDevice.getFixture().getFixtureChannels();
		
		List<TableRowEntry> rowsToAdd = new ArrayList<TableRowEntry>();
		
		// Maps a type letter to the word used in the row label. Only "D" reaches the lookup here,
		// giving labels like "D1 Digital" that the builders later split at the first space.
		Map<String,String> vad = new HashMap<String,String>(); 
		vad.put("V", "Voltage");
		vad.put("A", "Current");
		vad.put("D", "Digital");
		
		int rowIndex = 0;
		
		List<FixtureChannel> fChannels = fixtureChannels.getFixtureChannels();
		
		for (FixtureChannel fChannel : fChannels) {
			
			String name = fChannel.name.trim();
			String type = fChannel.type.trim();
			
			// Channels of any other type are skipped and get no row.
			if (type.equals("D")) {
				
				// If the polarity poll fails, the row shows an empty polarity.
				String polarity = "";
				
				// Starts from the fixture's enabled flag. A successful poll overrides it, and any
				// reply other than exactly "ON" counts as off.
				boolean on = fChannel.enabled;
				
				// Get the channel polarity
				String cmdPolarity = "trigger:" + type + ":" + name + ":polarity?";
				DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, cmdPolarity);
				String msg = "Triggering; Cmd: " + cmdPolarity;
				if (devResObj.isSUCCESS) {
					polarity = devResObj.responseString;
					msg = msg + "; Res: " +  polarity;
				}
				// The log line is written even when the poll fails, just without the response
				// part.
				AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, msg);
				
				// Poll the 'on/off'
				String cmdEnable = on_buildPollCommand(name, type);
				devResObj = ExecuteCommand.executeCommand(virtualDevice, cmdEnable);
				msg = "Triggering; Cmd: " + cmdEnable;
				if (devResObj.isSUCCESS) {
					String on_off = devResObj.responseString;
					msg = msg + "; Res: " +  on_off;
					if (on_off.equals("ON")) on = true;
					else on = false;
				}
				AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, msg);
				
				// rowIndex advances only for digital rows, so indices run 0..n-1 with no gaps.
				rowsToAdd.add(new TriggeringThresholdTableRowEntry_Digitals(rowIndex++, name + " " + vad.get(type), polarity, on));
				
			}
			
		}
		
		// Add the new rows
		tableViewControl.clearTable();
		// The table is cleared first so that re-running this method replaces the rows instead of
		// duplicating them.
		for (TableRowEntry rowToAdd : rowsToAdd) tableViewControl.addRow(rowToAdd);
		
	}
	
	@Override
	protected String level_buildPollCommand(String channel, String level, String unit) {
		// There is no level column for digital triggering, so there is no level command.
		return null;
	}

	@Override
	protected String level_buildActionCommand(String channel, String level, String unit, boolean addLevel) {
		return null;
	}
	
	@Override
	protected String polarity_buildPollCommand(String channel, String polarity) {
		
		// The label must contain a space: indexOf returns -1 otherwise and substring throws.
		// Example: "D1 Digital" gives channelName "D1" and the command "trigger:D:D1:polarity?".
		int wsIndex = channel.indexOf(" ");
		String channelName = channel.substring(0, wsIndex);
		
		boolean isVoltage = false, isCurrent = false, isDigital = false;
		
		// Words are checked in the order Voltage, Current, Digital. If none is present, no type
		// letter is appended, giving "trigger::D1:polarity?".
		if (channel.contains("Voltage")) isVoltage = true;
		else if (channel.contains("Current")) isCurrent = true;
		else if (channel.contains("Digital")) isDigital = true;
		
		StringBuilder sb = new StringBuilder("trigger:");
		
		if (isVoltage) sb.append("V");
		else if (isCurrent) sb.append("A");
		else if (isDigital) sb.append("D");
		sb.append(":");
		
		sb.append(channelName);
		sb.append(":");
		
		sb.append("polarity?");
		
		String command = sb.toString();
		return command;
		
	}

	@Override
	protected String polarity_buildActionCommand(String channel, String polarity, boolean addPolarity) {
		
		int wsIndex = channel.indexOf(" ");
		String channelName = channel.substring(0, wsIndex);
		
		boolean isVoltage = false, isCurrent = false, isDigital = false;
		
		if (channel.contains("Voltage")) isVoltage = true;
		else if (channel.contains("Current")) isCurrent = true;
		else if (channel.contains("Digital")) isDigital = true;
		
		StringBuilder sb = new StringBuilder("trigger:");
		
		if (isVoltage) sb.append("V");
		else if (isCurrent) sb.append("A");
		else if (isDigital) sb.append("D");
		sb.append(":");
		
		sb.append(channelName);
		sb.append(":");
		
		sb.append("polarity");
		
		// With addPolarity false the result is the bare "trigger:D:D1:polarity". With true it
		// becomes, for example, "trigger:D:D1:polarity FALLING".
		if (addPolarity) {
			sb.append(" ");
			sb.append(polarity);
		}
		
		String command = sb.toString();
		return command;
		
	}
	
	@Override
	protected String on_buildActionCommand(String channel, String level, String unit, boolean on) {
		
		// level and unit are ignored. For example, "D1 Digital" with on=true gives
		// "trigger:D:D1:ENAble ON", and with on=false "trigger:D:D1:ENAble OFF".
		int wsIndex = channel.indexOf(" ");
		String channelName = channel.substring(0, wsIndex);
		
		boolean isVoltage = false, isCurrent = false, isDigital = false;
		
		if (channel.contains("Voltage")) isVoltage = true;
		else if (channel.contains("Current")) isCurrent = true;
		else if (channel.contains("Digital")) isDigital = true;
		
		StringBuilder sb = new StringBuilder("trigger:");
		
		if (isVoltage) sb.append("V");
		else if (isCurrent) sb.append("A");
		else if (isDigital) sb.append("D");
		sb.append(":");
		
		sb.append(channelName);
		sb.append(":");
		
		sb.append("ENAble");
		
		if (on) sb.append(" ON");
		else sb.append(" OFF");
		
		String command = sb.toString();
		return command;
		
	}
	
	/**
	 * Unlike the other builders, this takes the raw channel name and type letter rather than a row
	 * label. addTableRows calls it with, for example, ("D1", "D"), giving "trigger:D:D1:ENAble?".
	 */
	@Override
	protected String on_buildPollCommand(String channel, String type) {
		
		StringBuilder sb = new StringBuilder("trigger:");
		
		sb.append(type);
		sb.append(":");
		
		sb.append(channel);
		sb.append(":");
		
		sb.append("ENAble?");
		
		String command = sb.toString();
		return command;
		
	}

	/**
	 * Edits here need no cross-column adjustment, so the callback is empty.
	 */
	@Override
	public void tableControlCallback(TableView<?> tableView, TableRowEntry row, int rowIndex, int colIndex) {
	}

}
