/*
 * Builds and runs a five-column triggering table (Channel, Level, Unit, Polarity, On) for a
 * fixture's voltage and current channels, talking to a virtual device through text commands of the
 * form "trigger:<type>:<name>:<setting>". initialise wires cell editors and their poll/action
 * command objects to one TableViewControl, then fills it through addTableRows, which queries each
 * channel's threshold, polarity and enable state. The command builders recover the channel name
 * and type letter from the row label "name Voltage|Current|Digital". tableControlCallback keeps
 * the Level and On columns consistent after a cell edit, re-reading the device when a channel is
 * switched on.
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
import application.chartWindow.tabPanes.validators.TextFieldValidator;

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

import src.com.quarch.utils.UnitConverter;

public final class TriggeringTablePAM extends TriggeringTable implements TableControlCallback {
	@SuppressWarnings("synthetic-access")
	public TriggeringTablePAM(TriggeringTabPane triggeringTabPane, TextFieldValidator levelTextFieldValidator) {
		super(triggeringTabPane,levelTextFieldValidator,false);
		// Routes cell edits to tableControlCallback; tableViewControl is only assigned in
		// initialise, so it must have run by the time the superclass constructor returns.
		tableViewControl.setTableControlCallback(this);
  
	}
	
	@SuppressWarnings("synthetic-access")
	@Override 
	protected void initialise(boolean includeDecimal) {
		// The command objects are created before the table exists and get the control later,
		// because TableViewControl is built from cells that already hold these commands.
		final VirtualDevice virtualDevice = triggeringTabPane.getVirtualDevice();
		final DoNothingPollActionCommand channelPollActionCommand = new DoNothingPollActionCommand();
		final LevelPollActionCommand levelPollActionCommand = new LevelPollActionCommand();
		final DoNothingPollActionCommand unitActionCommand = new DoNothingPollActionCommand();
		final PolarityPollActionCommand polarityPollActionCommand = new PolarityPollActionCommand();
		final OnActionCommand_PAM_Analogs onActionCommand = new OnActionCommand_PAM_Analogs();
		final List<String> columnNames = new ArrayList<>();
		columnNames.add("Channel");
		columnNames.add("Level");
		columnNames.add("Unit");
		columnNames.add("Polarity");
		columnNames.add("On");
		// Cell types are added in the same order as columnNames, so index n of each list describes
		// column n.
		final List<TableControlCell<TableRowEntry,?>> cellTypes = new ArrayList<>();
		final TableControlCell<TableRowEntry, String> cellType0 = new TextFieldTableControlCell<>(virtualDevice, channelPollActionCommand, false, false, null);
		final TableControlCell<TableRowEntry, String> cellType1 = new TextFieldTableControlCell<>(virtualDevice, levelPollActionCommand, true, true, levelTextFieldValidator);
		// Unit is a non-editable choice box defaulting to "mV"; its value comes from the fixture,
		// not from user choice.
		final TableControlCell<TableRowEntry, String> cellType2 = new ChoiceBoxTableControlCell<>(virtualDevice,unitActionCommand,false,false, FXCollections.observableArrayList("mV","mA","mW"),"mV");
		final TableControlCell<TableRowEntry, String> cellType3 = new ChoiceBoxTableControlCell<>(virtualDevice,polarityPollActionCommand,true,true ,FXCollections.observableArrayList("RISING","FALLING"),"RISING");
		// Kept as its concrete type so its value-factory callback can be fetched for the On column
		// below.
		final CheckBoxTableControlCell<TableRowEntry> checkboxCell = new CheckBoxTableControlCell<>(virtualDevice, onActionCommand,true);
		final TableControlCell<TableRowEntry, Boolean> cellType4 = checkboxCell;
		cellTypes.add(cellType0);
		cellTypes.add(cellType1);
		cellTypes.add(cellType2);
		cellTypes.add(cellType3);
		cellTypes.add(cellType4);
		// Per-column editable flags: Channel and Unit are read-only, Level, Polarity and On can be
		// edited.
		final List<Boolean> editableColumns = new ArrayList<>();
		editableColumns.add(false);
		editableColumns.add(true);
		editableColumns.add(false);
		editableColumns.add(true);
		editableColumns.add(true);
		// Only the On column has a checkbox value factory; the four nulls keep the list aligned
		// with column indexes 0 to 3.
		final List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks = new ArrayList<>();
		checkboxValueFactoryCallbacks.add(null);
		checkboxValueFactoryCallbacks.add(null);
		checkboxValueFactoryCallbacks.add(null);
		checkboxValueFactoryCallbacks.add(null);
		final Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> callback = checkboxCell.getCallback();
		checkboxValueFactoryCallbacks.add(callback);
		final boolean editableTable = true;
		tableViewControl = new TableViewControl(virtualDevice, columnNames,cellTypes,editableColumns, checkboxValueFactoryCallbacks, editableTable,includeDecimal);
        // Late wiring of the commands to the new control, which did not exist when they were
        // created.
        channelPollActionCommand.setTableViewControl(tableViewControl);
        levelPollActionCommand.setTableViewControl(tableViewControl);
        unitActionCommand.setTableViewControl(tableViewControl);
        polarityPollActionCommand.setTableViewControl(tableViewControl);
		onActionCommand.setTableViewControl(tableViewControl);
		  
		// Rows are added only after every command has its control, so any polling while cells are
		// built can reach the table.
		addTableRows();
		final TableView<TableRowEntry> table = tableViewControl.getTableView();
		// Width is fixed at 230 and the column bindings below use fractions 0.30, 0.15, 0.15, 0.25
		// and 0.15, which sum to 1.0, e.g. Channel gets 230 × 0.30 = 69 px.
		table.setPrefWidth(230);
		table.setMaxWidth(230);
		((TableColumn<?, ?>) tableViewControl.getTableColumns().get(0)).prefWidthProperty().bind(table.widthProperty().multiply(0.30)); 
		((TableColumn<?, ?>) tableViewControl.getTableColumns().get(1)).prefWidthProperty().bind(table.widthProperty().multiply(0.15)); 
		((TableColumn<?, ?>) tableViewControl.getTableColumns().get(2)).prefWidthProperty().bind(table.widthProperty().multiply(0.15)); 
		((TableColumn<?, ?>) tableViewControl.getTableColumns().get(3)).prefWidthProperty().bind(table.widthProperty().multiply(0.25)); 
		((TableColumn<?, ?>) tableViewControl.getTableColumns().get(4)).prefWidthProperty().bind(table.widthProperty().multiply(0.15)); 
		// Cells receive the control after construction because the control was built from these
		// same cell objects.
		cellType0.setTableViewControl(tableViewControl);
		cellType1.setTableViewControl(tableViewControl);
		cellType2.setTableViewControl(tableViewControl);
		cellType3.setTableViewControl(tableViewControl);
		cellType4.setTableViewControl(tableViewControl);
	}
	
	@SuppressWarnings("synthetic-access")
	@Override 
	protected void addTableRows()  {
		// Queries the device once per channel for threshold, polarity and enable state, then
		// replaces the table contents with the resulting rows.
		final VirtualDevice virtualDevice = triggeringTabPane.getVirtualDevice();
		final FixtureChannels fixtureChannels = virtualDevice.getFixture().getFixtureChannels();
		final List<TableRowEntry> rowsToAdd = new ArrayList<>();
		// Maps the fixture type letter to the label suffix; the suffix is what the command
		// builders later search for to rebuild the type letter.
		final Map<String, String> vad = new HashMap<>();
			vad.put("V","Voltage");
			vad.put("A","Current");
			vad.put("D","Digital");
		int rowIndex = 0;
		final List<FixtureChannel> fChannels = fixtureChannels.getFixtureChannels();
		for (FixtureChannel fChannel : fChannels) {
			String name = fChannel.name.trim();
			final String type = fChannel.type.trim();
			// Digital channels get no row in this table.
			if(type.equals("D"))
			{
				continue;
			}
			
			// Empty strings stay in the row when the matching device query fails.
			String value = "";
			String polarity = "";
			// Starts from the fixture's enabled flag; replaced only if the enable query succeeds.
			boolean on = fChannel.enabled;
			// For a channel named ch1 of type V this is "trigger:V:ch1:threshold?".
			String cmdThreshold = "trigger:" + type + ":" + name + ":threshold?";
			DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, cmdThreshold);
			String msg = "Triggering; Cmd: " + cmdThreshold + "";
			if(devResObj.isSUCCESS){
				value = devResObj.responseString;
				// A numeric threshold of exactly "0" is shown as "OFF"; level_buildActionCommand
				// turns "OFF" back into "0".
				value = UnitConverter.removeUnits(value);
				msg = msg + "; Res: "+devResObj.responseString;
				if(value.equals("0"))
					value = "OFF";
			}
			// Logged whether or not the query succeeded; the response is appended only on success.
			AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, msg);
			
			String cmdPolarity = "trigger:" + type + ":" + name + ":polarity?";
			devResObj = ExecuteCommand.executeCommand(virtualDevice, cmdPolarity);
			msg = "Triggering; Cmd: " + cmdPolarity + "";
			if(devResObj.isSUCCESS){
				polarity = devResObj.responseString;
				msg = msg + "; Res: "+ polarity;
			}
			AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, msg);
			
			// Unlike the other poll builders, this one takes the raw name and type letter, so no
			// label parsing is needed here.
			String cmdEnable = on_buildPollCommand(name, type);
			devResObj = ExecuteCommand.executeCommand(virtualDevice, cmdEnable);
			msg = "Triggering; Cmd: " + cmdEnable + "";
			if(devResObj.isSUCCESS){
				String onoff = devResObj.responseString;
				msg = msg + "; Res: "+ onoff ;
				// Any response other than exactly "ON" is treated as disabled.
				if(onoff.equals("ON"))
					on = true;
				else
					on = false;
			}
			AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, msg);
			// The unit comes from the fixture definition, not from the device.
			String unit = fChannel.unit;
			
			// rowIndex advances only for channels that get a row, so row indexes stay contiguous
			// after skipped digital channels; the label looks like "ch1 Voltage".
			rowsToAdd.add(new TriggeringThresholdTableRowEntry_PAM_Analogs(rowIndex++, name + " " + vad.get(type), value, unit , polarity, on ));
		}
		
		//add rows to the TableView/TableViewColumn.
		tableViewControl.clearTable();
		// Every device query finishes before the table is cleared and refilled.
		for (TableRowEntry rowToAdd : rowsToAdd) {
			tableViewControl.addRow(rowToAdd);
		}
	}

	@Override
	protected String level_buildPollCommand(final String channel, final String level, final String unit) {
		// Text before the first space is taken as the channel name; a label with no space gives -1
		// and substring throws StringIndexOutOfBoundsException.
		int wsIndex = channel.indexOf(" ");
		String channelName = channel.substring(0, wsIndex);
		boolean isVoltage = false;
		boolean isCurrent = false;
		boolean isDigital = false;
		// Checked in order Voltage, Current, Digital; if none matches, no type letter is written,
		// giving "trigger::ch1:threshold?".
		if(channel.contains("Voltage"))
			isVoltage = true;
		else if(channel.contains("Current"))
			isCurrent = true;
		else if(channel.contains("Digital"))
			isDigital = true;
	  
		// level and unit are not used; "ch1 Current" yields "trigger:A:ch1:threshold?".
		final StringBuilder sb = new StringBuilder();
		sb.append("trigger:");
		if(isVoltage) {
			sb.append("V");
		}
		else if(isCurrent) {
			sb.append("A");
		}
		else if(isDigital) {
			sb.append("D");
		}
		sb.append(":");
		sb.append(channelName);
		sb.append(":");
		sb.append("threshold?");
		final String command = sb.toString();
		return command;
	}
	
	@Override
	protected String level_buildActionCommand(final String channel, final String level, final String unit, final boolean addLevel) {
		int wsIndex = channel.indexOf(" ");
		String channelName = channel.substring(0, wsIndex);
		boolean isVoltage = false;
		boolean isCurrent = false;
		boolean isDigital = false;
		if(channel.contains("Voltage"))
			isVoltage = true;
		else if(channel.contains("Current"))
			isCurrent = true;
		else if(channel.contains("Digital"))
			isDigital = true;
	  
		// "OFF" is sent to the device as a threshold of 0, the inverse of the mapping in
		// addTableRows.
		String value = level;
		if(level.equals("OFF"))
			value="0";
		
		final StringBuilder sb = new StringBuilder();
		sb.append("trigger:");
		if(isVoltage) {
			sb.append("V");
		}
		else if(isCurrent) {
			sb.append("A");
		}
		else if(isDigital) {
			sb.append("D");
		}
		sb.append(":");
		sb.append(channelName);
		sb.append(":");
		sb.append("threshold");
		// With addLevel false the bare setting name is returned, e.g. "trigger:V:ch1:threshold";
		// with level "1.5" and addLevel true it is "trigger:V:ch1:threshold 1.5".
		if(addLevel) {
			sb.append(" ");
			sb.append(value);
		}
		final String command = sb.toString();
		return command;
	}
	
	
	/**
	 * Same label parsing as the level builders; the polarity argument is not used.
	 */
	@Override
	protected String polarity_buildPollCommand(final String channel, final String polarity) {
		int wsIndex = channel.indexOf(" ");
		String channelName = channel.substring(0, wsIndex);
		boolean isVoltage = false;
		boolean isCurrent = false;
		boolean isDigital = false;
		if(channel.contains("Voltage"))
			isVoltage = true;
		else if(channel.contains("Current"))
			isCurrent = true;
		else if(channel.contains("Digital"))
			isDigital = true;
	  
		final StringBuilder sb = new StringBuilder();
		sb.append("trigger:");
		if(isVoltage) {
			sb.append("V");
		}
		else if(isCurrent) {
			sb.append("A");
		}
		else if(isDigital) {
			sb.append("D");
		}
		sb.append(":");
		sb.append(channelName);
		sb.append(":");
		sb.append("polarity?");
		final String command = sb.toString();
		return command;
	}
	
	@Override
	protected String polarity_buildActionCommand(final String channel, final String polarity, final boolean addPolarity) {
		// Same parsing as polarity_buildPollCommand; when addPolarity is true the value is
		// appended, e.g. "trigger:V:ch1:polarity RISING".
		int wsIndex = channel.indexOf(" ");
		String channelName = channel.substring(0, wsIndex);
		boolean isVoltage = false;
		boolean isCurrent = false;
		boolean isDigital = false;
		if(channel.contains("Voltage"))
			isVoltage = true;
		else if(channel.contains("Current"))
			isCurrent = true;
		else if(channel.contains("Digital"))
			isDigital = true;
	  
	  
		final StringBuilder sb = new StringBuilder();
		sb.append("trigger:");
		if(isVoltage) {
			sb.append("V");
		}
		else if(isCurrent) {
			sb.append("A");
		}
		else if(isDigital) {
			sb.append("D");
		}
		sb.append(":");
		sb.append(channelName);
		sb.append(":");
		sb.append("polarity");
		if(addPolarity) {
			sb.append(" ");
			sb.append(polarity);
		}
		final String command = sb.toString();
		return command;
	}
	
	
	@Override
	protected String on_buildActionCommand(final String channel, final String level, final String unit, final boolean on) {
		// level and unit are not used; only the label and the on flag shape the command, e.g.
		// "trigger:A:ch1:ENAble OFF".
		int wsIndex = channel.indexOf(" ");
		String channelName = channel.substring(0, wsIndex);
		boolean isVoltage = false;
		boolean isCurrent = false;
		boolean isDigital = false;
		if(channel.contains("Voltage"))
			isVoltage = true;
		else if(channel.contains("Current"))
			isCurrent = true;
		else if(channel.contains("Digital"))
			isDigital = true;
	  
	  
		final StringBuilder sb = new StringBuilder();
		sb.append("trigger:");
		if(isVoltage) {
			sb.append("V");
		}
		else if(isCurrent) {
			sb.append("A");
		}
		else if(isDigital) {
			sb.append("D");
		}
		sb.append(":");
		sb.append(channelName);
		sb.append(":");
		sb.append("ENAble");
		if(on) {
			sb.append(" ON");
		}
		else {
			sb.append(" OFF");
		}
		final String command = sb.toString();
		return command;
	}

  
	@Override
	protected String on_buildPollCommand(String name, final String type) {
		// type is the fixture's letter (V or A here), e.g. "trigger:V:ch1:ENAble?".
		final StringBuilder sb = new StringBuilder();
		sb.append("trigger:");
		sb.append(type);
		sb.append(":");
		sb.append(name);
		sb.append(":");
		sb.append("ENAble?");
		final String command = sb.toString();
		return command;
	}

	@Override
	public void tableControlCallback(final TableView<?> tableView, final TableRowEntry row, final int rowIndex, final int colIndex) {
		// Editing Level sets the On checkbox: an input the validator rejects (null) or "OFF"
		// unticks it, any other accepted value ticks it.
		if(colIndex ==1){
			final String levelValue = (String) row.getRowValues().get(1);
			final String levelValueValidated = levelTextFieldValidator.validateUserInput(levelValue);
			if (levelValueValidated == null || levelValueValidated.equals("OFF")) {
				row.setValue(4, false);
			}
			else {
				row.setValue(4, true);
			}
		}
		else if(colIndex ==3){
		}
		else if(colIndex ==4){
			// Unticking On shows "OFF" as the level; ticking it reloads the threshold and polarity
			// from the device instead of keeping the edited values.
			if(((String) row.getRowValues().get(4)).equals("FALSE")) {
				row.setValue(1, "OFF");
			}
			else {
				final TriggeringThresholdTableRowEntry_PAM_Analogs trigRow = (TriggeringThresholdTableRowEntry_PAM_Analogs)row;
				final String channel = trigRow.getChannel();
				String level = "";
				// Empty level and unit are enough because the poll builder ignores both.
				final String unit = "";
				
				final String levelCmd = level_buildPollCommand(channel, level, unit);
				DeviceResponseObject devResObj = ExecuteCommand.executeCommand(triggeringTabPane.getVirtualDevice(), levelCmd);
				if(devResObj.isSUCCESS) {
					String deviceLevel = devResObj.responseString;
					String levelValue = UnitConverter.removeUnits(deviceLevel);
					// The response is split into its number (Level column) and its unit text (Unit
					// column).
					String levelUnit = UnitConverter.removeNumber(deviceLevel);
					row.setValue(1, levelValue);
					row.setValue(2, levelUnit);
				}
				else {
					// A failed threshold query blanks the level but leaves the unit as it was.
					row.setValue(1, "");
				}
				
				// Passed to the poll builder, which does not use it.
				final String polarity = trigRow.getPolarity();
				
				final String polarityCmd = polarity_buildPollCommand(channel, polarity);
				devResObj = ExecuteCommand.executeCommand(triggeringTabPane.getVirtualDevice(), polarityCmd);
				if(devResObj.isSUCCESS) {
					String polarityResponse = devResObj.responseString;
					// On a failed polarity query the Polarity column keeps its old value.
					row.setValue(3, polarityResponse);
				}	
			}
		}
		// Refreshes the view so values set directly on the row show on screen.
		tableView.refresh();
	}	
}
