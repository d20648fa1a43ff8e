/*
 * Builds the threshold triggering table for the supply rails 12v, 5v and 3v3. It chooses rails
 * from the device XML definition and the output mode, polls each rail's current and power
 * thresholds, and adds a row for each threshold the device reports. The builders turn labels such
 * as "12v Current" back into "TRIGger:OUT:THReshold:12v:CURrent..." commands, while the polarity
 * builders return null. tableControlCallback keeps the level column (1) and the enable column (3)
 * consistent after a user edit.
 */
package application.chartWindow.tabPanes;

import RenlaTra.DeviceResponseObject;

import application.chartWindow.tabPanes.controls.tableview.TableControlCallback;
import application.chartWindow.tabPanes.controls.tableview.TableRowEntry;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableView;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.XMLDeviceDefinition;

import src.com.quarch.utils.UnitConverter;
import src.com.quarch.utils.comparators.ChannelNameComparator;

public final class TriggeringTablePPM extends TriggeringTable implements TableControlCallback {
	
	public TriggeringTablePPM(TriggeringTabPane triggeringTabPane, TextFieldValidator levelTextFieldValidator) {
		
		super(triggeringTabPane, levelTextFieldValidator, false);
		
		tableViewControl.setTableControlCallback(this);
		
	}
	
	public TriggeringTablePPM(TriggeringTabPane triggeringTabPane, TextFieldValidator levelTextFieldValidator,
			String outputMode) {
		// A non-null outputMode makes addTableRows use it directly instead of asking the device.
		super(triggeringTabPane, levelTextFieldValidator, false, outputMode);
		
		tableViewControl.setTableControlCallback(this);
	}

	@Override
	protected void initialise(boolean includeDecimal) {
		
		super.initialise(includeDecimal);
		
	}
	
	@Override
	protected void addTableRows() {

		if (outputMode == null) {
			addTableRows_default();
		} else {
			addTableRows_output_mode(outputMode);
		}
		
	}
	
	protected void addTableRows_default() {

		DeviceResponseObject devResObj;
		// The reply is lowercased so that it can match "5v" and "3v3" below. If the poll fails,
		// the mode is taken as "5v".
		devResObj = ExecuteCommand.executeCommand(triggeringTabPane.getVirtualDevice(), "conf:out:mode?");
		
		String outMode = "5v"; // default
		if (devResObj.isSUCCESS) outMode = (String) devResObj.responseString.toLowerCase();
		
		addTableRows_output_mode(outMode);
	}
	
	protected void addTableRows_output_mode(String outMode) {
		
		List<String> channelsToAdd = new ArrayList<String>();
	
		XMLDeviceDefinition xmlDevDef = triggeringTabPane.getVirtualDevice().getXMLDeviceDefinition();
		List<Channel> supplyChannels = xmlDevDef.supply.getSupplyChannels();
		for (Channel supplyChannel : supplyChannels) {
			// 12v is listed whenever its Type param is Physical. 5v needs Physical and mode "5v".
			// 3v3 needs Physical, or Alternate with mode "3v3". For example, in mode "3v3" a
			// Physical 5v rail is dropped while an Alternate 3v3 rail is added.
			if (supplyChannel.getName().equals("12v")) {
				List<Param> params = supplyChannel.getParam();
				for (Param param : params) {
					String paramName = param.getName();
					if (paramName.equals("Type")) {
						String paramValue = param.getValue();
						if (paramValue.equals("Physical")) {
							channelsToAdd.add("12v");
							// break stops at the first matching Type param, so each channel entry
							// adds its rail at most once.
							break;
						}
					}
				}
			} else if (supplyChannel.getName().equals("5v")) {
				List<Param> params = supplyChannel.getParam();
				for (Param param : params) {
					String paramName = param.getName();
					if (paramName.equals("Type")) {
						String paramValue = param.getValue();
						if (paramValue.equals("Physical") && outMode.equals("5v")) {
							channelsToAdd.add("5v");
							break;
						}
					}
				}
			} else if (supplyChannel.getName().equals("3v3")) {
				List<Param> params = supplyChannel.getParam();
				for (Param param : params) {
					String paramName = param.getName();
					if (paramName.equals("Type")) {
						String paramValue = param.getValue();
						if (paramValue.equals("Physical") || (paramValue.equals("Alternate") && outMode.equals("3v3")) ) {
							channelsToAdd.add("3v3");
							break;
						}
					}
				}
			}
		}
		
		//Sort the list
		channelsToAdd.sort(new ChannelNameComparator());
		
		List<TableRowEntry> rowsToAdd = new ArrayList<TableRowEntry>();
		
		ExecuteCommand executeCommand = new ExecuteCommand(triggeringTabPane.getVirtualDevice());
		String command;
		String response; 
		int rowIndex = 0;
		
		for (String channel : channelsToAdd) {
			
			//-----------------------------------------------------------------------
			// CURrent
			command = "TRIGger:OUT:THReshold:" + channel + ":CURrent?"; 
			response = (String) executeCommand.executePoll(command);
			
			// A null reply or one starting with "FAIL" leaves this threshold out of the table.
			if ((response != null) && (response.startsWith("FAIL") == false)) {
				// "OFF" gives a row with level "OFF" and enable unticked, and "ON" adds no row.
				// Any other reply goes through UnitConverter.removeUnitsAndToInteger and gives an
				// enabled row.
				if (response.equals("OFF")) rowsToAdd.add(new TriggeringThresholdTableRowEntry(rowIndex++, channel + " Current", response, "mA", false)); 
				else if (response.equals("OFF") || response.equals("ON")) { /* do nothing ... leave off triggering table */ }
				else {
					response = UnitConverter.removeUnitsAndToInteger(response);
					rowsToAdd.add(new TriggeringThresholdTableRowEntry(rowIndex++, channel + " Current", response, "mA", true)); 
				}
			} // else ... Do nothing ... leave off triggering table
			
			//-----------------------------------------------------------------------
			// POWer
			command = "TRIGger:OUT:THReshold:" + channel + ":POWer?"; 
			response = (String) executeCommand.executePoll(command);
			
			if ((response != null) && (response.startsWith("FAIL") == false)) {
				// Power follows the same rules as current, with unit "mW".
				if (response.equals("OFF")) rowsToAdd.add(new TriggeringThresholdTableRowEntry(rowIndex++, channel + " Power", response, "mW", false)); 
				else if (response.equals("OFF") || response.equals("ON")) { /* do nothing ... leave off triggering table */ }
				else {
					response = UnitConverter.removeUnitsAndToInteger(response);
					rowsToAdd.add(new TriggeringThresholdTableRowEntry(rowIndex++, channel + " Power", response, "mW", true)); 
				}
			} // else ... Do nothing ... leave off triggering table
			
		}
			
		// Add the new rows
		tableViewControl.clearTable();
		// Clearing first makes a refresh replace the rows rather than append to them.
		for (TableRowEntry rowToAdd : rowsToAdd) tableViewControl.addRow(rowToAdd);
		
	}
	
	@Override
	protected String level_buildPollCommand(String channel, String level, String unit) {
		
		// The rail comes from the label prefix and the quantity from a word in the label, while
		// level and unit are unused. For example, "5v Power" gives
		// "TRIGger:OUT:THReshold:5v:POWer?".
		boolean is3v3 = false, is5v = false, is12v = false;
		
		if (channel.startsWith("3v3")) is3v3 = true;
		else if (channel.startsWith("5v")) is5v = true;
		else if (channel.startsWith("12v")) is12v = true;
		
		boolean isVoltage = false, isCurrent = false, isPower = false;
		
		if (channel.contains("Voltage")) isVoltage = true;
		else if (channel.contains("Current")) isCurrent = true;
		else if (channel.contains("Power")) isPower = true;
		
		StringBuilder sb = new StringBuilder("TRIGger:OUT:THReshold:");
		
		if (is3v3) sb.append("3v3");
		else if (is5v) sb.append("5v");
		else if (is12v) sb.append("12v");
		
		if (isVoltage) sb.append(":VOLTage?");
		else if (isCurrent) sb.append(":CURrent?");
		else if (isPower) sb.append(":POWer?");

		String command = sb.toString();
		return command;

	}

	@Override
	protected String level_buildActionCommand(String channel, String level, String unit, boolean addLevel) {
		
		boolean is3v3 = false, is5v = false, is12v = false;
		
		if (channel.startsWith("3v3")) is3v3 = true;
		else if (channel.startsWith("5v")) is5v = true;
		else if (channel.startsWith("12v")) is12v = true;
		
		boolean isVoltage = false, isCurrent = false, isPower = false;
		
		if (channel.contains("Voltage")) isVoltage = true;
		else if (channel.contains("Current")) isCurrent = true;
		else if (channel.contains("Power")) isPower = true;
		
		String value = level;
		// An "OFF" level is sent as 0. For example, "12v Current" with "OFF" and addLevel true
		// gives "TRIGger:OUT:THReshold:12v:CURrent 0".
		if (level.equals("OFF")) value = "0";
		
		StringBuilder sb = new StringBuilder("TRIGger:OUT:THReshold:");
		
		if (is3v3) sb.append("3v3");
		else if (is5v) sb.append("5v");
		else if (is12v) sb.append("12v");
		
		if (isVoltage) sb.append(":VOLTage");
		else if (isCurrent) sb.append(":CURrent");
		else if (isPower) sb.append(":POWer");
		
		// With addLevel false the command has no value, for example
		// "TRIGger:OUT:THReshold:12v:CURrent".
		if (addLevel) {
			sb.append(" ");
			sb.append(value);
		}
		
		String command = sb.toString();
		return command;
		
	}
	
	@Override
	protected String polarity_buildPollCommand(String channel, String polarity) { return null; }
	

	@Override
	protected String polarity_buildActionCommand(String channel, String polarity, boolean addPolarity) { return null; }
	
	@Override
	protected String on_buildActionCommand(String channel, String level, String unit, boolean on) {
	
		boolean is3v3 = false, is5v = false, is12v = false;
		
		if (channel.startsWith("3v3")) is3v3 = true;
		else if (channel.startsWith("5v")) is5v = true;
		else if (channel.startsWith("12v")) is12v = true;
		
		boolean isVoltage = false, isCurrent = false, isPower = false;
		
		if (channel.contains("Voltage")) isVoltage = true;
		else if (channel.contains("Current")) isCurrent = true;
		else if (channel.contains("Power")) isPower = true;
		
		StringBuilder sb = new StringBuilder("TRIGger:OUT:THReshold:");
		
		if (is3v3) sb.append("3v3");
		else if (is5v) sb.append("5v");
		else if (is12v) sb.append("12v");
		
		if (isVoltage) sb.append(":VOLTage");
		else if (isCurrent) sb.append(":CURrent");
		else if (isPower) sb.append(":POWer");
		
		String command = sb.toString();
		
		// When on, the level is appended as given, unlike level_buildActionCommand, which turns
		// "OFF" into 0. For example, "3v3 Power" with "250" gives "...:3v3:POWer 250", and
		// on=false gives "...:3v3:POWer OFF".
		if (on) {
			command = sb.toString();
			command += " " + level;
		} else {
			command = sb.toString();
			command += " OFF";
		}
		
		return command;
		
	}
	
	@Override
	protected String on_buildPollCommand(String channel, String type) {

		boolean is3v3 = false, is5v = false, is12v = false;
		
		if (channel.startsWith("3v3")) is3v3 = true;
		else if (channel.startsWith("5v")) is5v = true;
		else if (channel.startsWith("12v")) is12v = true;
		
		boolean isVoltage = false, isCurrent = false, isPower = false;
		
		if (channel.contains("Voltage")) isVoltage = true;
		else if (channel.contains("Current")) isCurrent = true;
		else if (channel.contains("Power")) isPower = true;
		
		StringBuilder sb = new StringBuilder("TRIGger:OUT:THReshold:");
		
		if (is3v3) sb.append("3v3");
		else if (is5v) sb.append("5v");
		else if (is12v) sb.append("12v");
		
		if (isVoltage) sb.append(":VOLTage");
		else if (isCurrent) sb.append(":CURrent");
		else if (isPower) sb.append(":POWer");
		
		// The enable poll is the same command that level_buildPollCommand builds, because the
		// threshold value itself shows whether triggering is on.
		sb.append("?");
		
		String command = sb.toString();
		return command;
		
	}
	
	@Override
	public void tableControlCallback(TableView<?> tableView, TableRowEntry row, int rowIndex, int colIndex) {
		
		//
		// If the level column has been edited
		//
		if (colIndex == 1) {
			
			String levelValue = (String) row.getRowValues().get(1);
			
			// A level the validator rejects (null) or one equal to "OFF" unticks enable, and any
			// other level ticks it.
			String levelValueValidated = levelTextFieldValidator.validateUserInput(levelValue);
			
			if ((levelValueValidated == null) || levelValueValidated.equals("OFF")) {
				row.setValue(3, false);
			} else {
				row.setValue(3, true);
			}
			
		} else if (colIndex == 3) {
			// The enable cell is read as a String and compared case-sensitively with "TRUE".
			if (((String) row.getRowValues().get(3)).equals("TRUE")) {
				String levelValueStr = (String) row.getRowValue(1);
				try {
					// The parsed value is discarded. The parse only checks that the level is an
					// integer, so ticking enable with level "OFF" reverts the tick.
					Integer.parseInt(levelValueStr);
				} catch (NumberFormatException nfe) {
					row.setValue(3, false);
				}
			} else {
				// Unticking enable writes "OFF" into the level column.
				row.setValue(1, "OFF");
			}
		}
		
		// A refresh is needed so the values rewritten by setValue show in the view.
		tableView.refresh();
		
	}
	
	
}
