package application.chartWindow.tabPanes.controls.tableview;

import RenlaTra.CmdStruct;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.event.EventType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ComboBoxTableCell;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

/**
 * This class is a ComboBoxTableControlCell. It is a type of a TableControlCell<TableCellEntry, String>.
 * 
 *  ******************************************************************************************************************************
 *  ********************IMPORTANT NOTE FOR THOSE WORKING WITH EXTENDING this class or the TableRowEntry class********************
 *  ***NOTE ABOUT REFLECTIONS, MUST USE SETTERS AND GETTERS FOR EXTENDED CLASS FIELDS*******************************************
 *  ******************************************************************************************************************************
 * 
 * @param <TableCellEntry> An extension of a TableRowEntry
 */
public class ComboBoxTableControlCell<TableCellEntry> extends TableControlCell<TableCellEntry, String> {
	/**
	 * The standard FX ComboBoxTableCell<TableCellEntry, String>
	 */
	private ComboBoxTableCell<TableCellEntry, String> comboBoxTableCell;
	/**
	 * An ObservableList of Strings that represent the possible values of Strings to populate the ComboBoxTableCell
	 */
	private ObservableList<String> choiceList;
	/**
	 * The poll of this ComboBoxTableControlCell
	 */
	private ComboBoxControlPoll poll;
	
	/**
	 * The poll handler of this ComboBoxTableControlCell
	 */
	private DataPollEntry pollHandler;
	
	/**
	 * The action of this ComboBoxTableControlCell
	 */
	private ComboBoxControlAction action;
	/**
	 * The action handler of this ComboBoxTableControlCell
	 */
	private DataPollEntry actionHandler;
	/**
	 * The response handler of this ComboBoxTableControlCell
	 */
	private DataPollEntry responseHandler;
	
	/**
	 * Constructor for the ComboBoxTableControlCell a TableControlCell extension.
	 * 
	 * @param virtualDevice The virtualDevice associated with this control
	 * @param pollActionCommand The pollActionCommand used for this control
	 * @param isPollEnabled True if the control can be polled
	 * @param isActionEnabled True if the control can be actoned
	 * @param choiceList The ObservableList of Strings that are the possible options available to pick in the ComboBoxTableCell of the ComboBoxTableControlCell
	 */
	public ComboBoxTableControlCell(VirtualDevice virtualDevice, PollActionCommand pollActionCommand, boolean isPollEnabled, boolean isActionEnabled, ObservableList<String> choiceList) {
		// The super constructor rejects a null virtualDevice and sets deviceConnection, which
		// init() uses, so it must run first.
		super(virtualDevice, pollActionCommand, isPollEnabled, isActionEnabled);
		this.choiceList =  choiceList;
		// This standalone cell is the one the poll writes the device value into and the commit
		// handler updates; the cells shown in the table come from the factory set in
		// TableViewControl.
		comboBoxTableCell = new ComboBoxTableCell<TableCellEntry, String>();	
		// init() registers the poll with the device data poll, so polling starts as soon as the
		// cell is constructed.
		init();
	}
	
	/**
	 * Internal method the instance the action, poll and response for the TableControlCell.
	 */
	private void init() {
		poll = new ComboBoxControlPoll();
		// Only the poll entry is given the data poll; the action and response entries are given
		// null.
		pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
		action = new ComboBoxControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);
		// The response entry wraps the same poll handler as regular polling, so the read-back
		// after an action runs the same poll command and GUI update.
		responseHandler = new DataPollEntry(poll, false, null);
		deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler); // immediately add the ComboBoxControlPoll to the DataPoll queue
	}
	
	/**
	 * The method gets the ComboBoxTableCell associted with this ComboBoxTableControlCell.
	 * 
	 * @return The ComboBoxTableCell associted with this ComboBoxTableControlCell
	 */
	public ComboBoxTableCell<TableCellEntry, String> getComboBoxTableCell() {
		return comboBoxTableCell;
	}
	
	/**
	 * The method gets the ObservableList of Strings that represent the possible values of Strings to populate the ComboBoxTableCell of this ComboBoxTableControlCell.
	 * 
	 * @return The ObservableList of Strings that represent the possible values of Strings to populate the ComboBoxTableCell of this ComboBoxTableControlCell
	 */
	public ObservableList<String> getChoiceList() {
		return choiceList;
	}

	/**
	 * The method is called when the ComboBoxTableControlCell is updated. Entries into the table will be triggered by this method.
	 * The method aims to entry the new value and send the changes down to the device using the action.
	 */
	@Override
	public void handle(TableColumn.CellEditEvent<TableCellEntry, String> event) {
		final EventType<?> eventType = event.getEventType();
		// Event types are matched by name. Start and cancel are accepted and ignored, so only a
		// commit changes the row or reaches the device.
		if (eventType.getName().equals("EDIT_START")) {
		}	
		else if (eventType.getName().equals("EDIT_CANCEL")) {
		}
		else if (eventType.getName().equals("EDIT_COMMIT")) {
			final TableCellEntry cellEntry = event.getRowValue();
			// The row must be a TableRowEntry; any other row type throws ClassCastException here.
			TableRowEntry row = (TableRowEntry) cellEntry;
			// The indexes are stored on this shared handler and read later by the queued poll and
			// action, so they refer to the last committed cell. Before the first commit both are
			// 0.
			rowIndex = event.getTablePosition().getRow();
			colIndex = event.getTablePosition().getColumn();
			final String newValue = event.getNewValue();
			row.setValue(colIndex, newValue);
			comboBoxTableCell.setItem(newValue);			
			// The requested value is set before the action is queued, so the action sends this
			// commit's value.
			action.requestedValue.set(comboBoxTableCell.getItem());
			// The action is queued before its response so the read-back follows the command. Both
			// are queued even when actions are disabled; the action then returns early, while the
			// row already holds the new value.
			deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
			deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);						
		}
	}
	
	class ComboBoxControlAction implements DataPollEntry.DataPollEntryHandler {
		CmdStruct cmd = new CmdStruct();
		private ComboBoxTableControlCell<TableCellEntry> comboBoxTableControlCell;
		/**
		 * The value selected in the combo box associated with the ComboBoxTableControlCell
		 */
		protected AtomicReference<String> requestedValue = new AtomicReference<String>();
		
		/**
		 * Constructor for the ComboBoxControlAction class.
		 * 
		 * @param comboBoxTableControlCell The owning ComboBoxTableControlCell
		 */
		public ComboBoxControlAction(ComboBoxTableControlCell<TableCellEntry> comboBoxTableControlCell) {
			this.comboBoxTableControlCell = comboBoxTableControlCell;
		}

		/**
		 * The method command the ComboBoxTableControlCell action using the device.
		 */
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			if (!isActionEnabled) { return; }
			// Only the command part goes through toDeviceConverter; the value is appended
			// unchanged after one space. Example: command "SET" and value "On" give "SET On"
			// before makeDeviceCmdString.
			String actionCommand = pollActionCommand.toDeviceConverter(pollActionCommand.actionCommand(rowIndex, colIndex)) + " " + requestedValue.get();
			cmd.command = deviceConnection.makeDeviceCmdString(actionCommand);
			// The CmdStruct is reused on every run, so old response lines are cleared before each
			// command.
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			// Only the first response line is logged, or an empty string when the device returned
			// none.
			String msg = "command: " + cmd.command + ", response: " + (cmd.response.isEmpty() ? "" : cmd.response.get(0));
			String methodName = "ComboBoxControlAction.executePoll()";
			DebugUtil.devDebugMsgln(msg);
			AppProperties.getInstance().getQPSLogger().logToDefault(this.comboBoxTableControlCell, methodName, Level.INFO, msg);
			return;			
		}
		
		@Override
		public void executeGUIUpdate() {
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// Returns null; this action has no GUI update to signal.
			return null;
		}
	}
	
	/**
	 * Class represents the polling method that synchronizes the chart to the true value the device registers.
	 * 
	 * From a GUI/JavaFX standpoint, this class polls this components value and displays the current value in the ComboBoxTableCell
	 */
	class ComboBoxControlPoll implements DataPollEntry.DataPollEntryHandler {
		CmdStruct cmd = new CmdStruct();
		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
		boolean lastCmdOkay = false;
		private String currentSelection;
		/**
		 * Method sends a 'poll' type command to the device to case it's value to update on the GUI in the ComboBoxTableCell. 
		 */
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			// isPollEnabled is read on every run, so a disabled cell stays queued but sends
			// nothing.
			if (!isPollEnabled) { return; }
			cmd.command = deviceConnection.makeDeviceCmdString(pollActionCommand.pollCommand(rowIndex, colIndex));
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd); // send cmd to device		
			// On a failed response currentSelection keeps the last good value and executeGUIUpdate
			// leaves the cell unchanged.
			lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);
			if (lastCmdOkay) {
				String response = cmd.response.get(0);
				this.currentSelection = pollActionCommand.fromDeviceConverter(response);
			}
		}
		
		@Override
		public void executeGUIUpdate() {
			if (lastCmdOkay) {
				// Matching ignores case, and the list's own spelling is displayed. Example: device
				// value "on" selects the choice "On". With no match the item is set to null.
				String selectionLowercase = currentSelection.toLowerCase();			
				ObservableList<String> values = comboBoxTableCell.getItems();			
				String selection = null;
			    for(String value: values) {
			    	String valueLowercase = value.toLowerCase();
			    	if (valueLowercase.equals(selectionLowercase)) {
			    		selection = value;
			    		break;	
			    	}		    		 
			    }			    
			    comboBoxTableCell.setItem(selection);
			}	
			// Completion is signalled whether or not the poll succeeded.
			guiUpdateComplete(guiUpdateCompleteProperty);
		}
		
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return guiUpdateCompleteProperty;
		}
	}			
}
