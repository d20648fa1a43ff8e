package application.chartWindow.tabPanes.controls.tableview;

import RenlaTra.CmdStruct;

import application.chartWindow.tabPanes.validators.TextFieldValidator;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

/**
 * Text column cell. A committed edit is written to the row, optionally validated, and then sent to
 * the device as an action followed by a read-back. A registered background poll keeps the cell
 * text current.
 */
public class TextFieldTableControlCell<TableCellEntry> extends TableControlCell<TableCellEntry, String>{

	private TextFieldValidator textfieldValidator;
	private TableCell<TableCellEntry, String> textFieldTableCell;
	private TextFieldControlPoll poll;
	private DataPollEntry pollHandler;
	private TextFieldControlAction action;
	private DataPollEntry actionHandler;
	private DataPollEntry responseHandler;
	
	//constructor
	public TextFieldTableControlCell(VirtualDevice virtualDevice, PollActionCommand pollActionCommand,
			boolean isPollEnabled, boolean isActionEnabled, TextFieldValidator textfieldValidator) {
		super(virtualDevice, pollActionCommand, isPollEnabled, isActionEnabled);
		
		this.textfieldValidator = textfieldValidator;
		
		//create the text field table cell
		textFieldTableCell = createTableCell();
		
		//initialise other properties
		init();
	}
	
	private void init() {
		
		poll = new TextFieldControlPoll();
		// Registered as a regular data poll in init, so polling starts as soon as the cell is
		// built. When isPollEnabled is false, the poll returns at once.
		pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
		
		action = new TextFieldControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);
		
		//set up the response handler to use the same poll
		responseHandler = new DataPollEntry(poll, false, null);
		
		deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
	}

	public TableCell<TableCellEntry, String> createTableCell() {
		TableCell<TableCellEntry, String> cell = new TextFieldTableCell<>();
		return cell;
	}

	public TableCell<TableCellEntry, String> getTableCell() {
		return textFieldTableCell;
	}
	
	//used to get a TextFieldTableCell
	public TextFieldTableCell<TableCellEntry, String> getTextFieldTableCell() {
		return (TextFieldTableCell<TableCellEntry, String>)textFieldTableCell;
	}

	@Override
	public void handle(TableColumn.CellEditEvent<TableCellEntry, String> event) {
		
		EventType<?> eventType = event.getEventType();
		
		// Event types are compared by name. Start and cancel are ignored, so only a commit changes
		// the row or the device.
		if (eventType.getName().equals("EDIT_START")) {
			
			//do nothing
		} else if (eventType.getName().equals("EDIT_CANCEL")) {
			//do nothing
			
		} else if (eventType.getName().equals("EDIT_COMMIT")) {

			// get the edited row entry
			TableCellEntry cellEntry = event.getRowValue();
		
			// cast to row entry
			TableRowEntry row = (TableRowEntry)cellEntry;
			
			//get the row values
			List<String> rowValues = row.getRowValues();

			// store the row and column indices
			rowIndex = event.getTablePosition().getRow();
			// rowIndex and colIndex are fields read later by the poll and action handlers, so they
			// always name the last committed cell.
			colIndex = event.getTablePosition().getColumn();

			// store the new value
			String newValue = event.getNewValue();

			// set the value in the row
			row.setValue(colIndex, newValue);

			// update the textCell
			textFieldTableCell.setText(newValue);
			
			//call back method to handle table changes outside
			if(tableViewControl.tableControlCallback != null) {
				// The callback runs before validation, so it can see a value that is rolled back
				// straight after.
				tableViewControl.tableControlCallback.tableControlCallback(event.getTableView(), row, rowIndex, colIndex);
			}
			
			//check the value has passed validation (optional)
			if(textfieldValidator != null) {
				
				//validate the user input
				String validatedValue = textfieldValidator.validateUserInput(newValue, rowValues);
				
				// A null result means the input was rejected. The old value is restored and no
				// device action is queued.
				if(validatedValue == null) {

					//set the value back to the original and update the table
					String errorValue = event.getOldValue();
					
					row.setValue(colIndex, errorValue);
					
					textFieldTableCell.setText(errorValue);
					
					// refresh the table
					event.getTableView().refresh();
					
					//do not proceed
					return;
				}
			}
			
			//action the changes on the device
			
			//set the requested value
			action.requestedValue.set(textFieldTableCell.getText());
			
			//add ActionHandler and Response handler to executing thread
			deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
			// requestedValue holds the cell text, which here is the committed value. The response
			// entry then re-reads the device through the poll.
			deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
		}
	}
	
	//region TextFieldControlAction class
	class TextFieldControlAction implements DataPollEntry.DataPollEntryHandler {
		
		CmdStruct cmd = new CmdStruct();		
		private TextFieldTableControlCell<TableCellEntry> textFieldTableControlCell;
		protected AtomicReference<String> requestedValue = new AtomicReference<String>();
		
		public TextFieldControlAction(TextFieldTableControlCell<TableCellEntry> textFieldTableControlCell) {
			this.textFieldTableControlCell = textFieldTableControlCell;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {

			// When actions are disabled, the edit stays in the row but nothing is sent.
			if (!isActionEnabled) {
				return;
			}
			
			//get the action command
			String command = pollActionCommand.actionCommand(rowIndex, colIndex);
			
			//if no command return
			if(command == null) {
				return;
			}
			
			//make the action command
			String actionCommand = pollActionCommand.toDeviceConverter(command) + " " + requestedValue.get();
			
			//execute
			cmd.command = deviceConnection.makeDeviceCmdString(actionCommand);
			// Cleared before each command so that a reply to an earlier command is not logged as
			// this one's.
			cmd.response.clear();
			
			// With VoltagePollActionCommand and an entered 5000, the text passed to
			// makeDeviceCmdString is "sig:12v:volt 5000".
			deviceCommandInterface.executeCommand(cmd);
			
			//log the result
			if (cmd.response != null && !cmd.response.isEmpty()) {
				
				// Only the first response line is logged.
				String msg = "Cmd: "+cmd.command+", Res: "+cmd.response.get(0);
				String methodName = "TextFieldTableControlCell.TextFieldControlAction.executePoll()";
				
				//dev debugger
				DebugUtil.devDebugMsgln(msg);
				
				AppProperties.getInstance().getQPSLogger().logToDefault(
						textFieldTableControlCell, 
						methodName,
						Level.INFO,
						msg);
			}
		}

		/**
		 * After an action the whole table is refreshed, not just this cell.
		 */
		@Override
		public void executeGUIUpdate() {
			

			//update the table control
			tableViewControl.refreshTable();
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {

			return null;
		}
	}
	//endregion
	
	//region TextFieldControlPoll class
	class TextFieldControlPoll implements DataPollEntry.DataPollEntryHandler {
	
		CmdStruct cmd = new CmdStruct();
		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();

		//fields which keep the state after the poll call
		boolean lastCmdOkay = false;
		/**
		 * Changes only on a successful two-line response, so after a failed poll the cell keeps
		 * its last good text.
		 */
		private String currentValue;
		
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
				
			if (!isPollEnabled) {
				return;
			}
			
			//create the pollCommand from the pollActionCommand
			String pollCommand = pollActionCommand.pollCommand(rowIndex, colIndex);
			
			//if no command return
			if(pollCommand  == null) {
				return;
			}
			
			//make the command string
			cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
			cmd.response.clear();
			
			//execute
			deviceCommandInterface.executeCommand(cmd);
			
			//state from last connection poll
			lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);

			//interpret the response command
			if (lastCmdOkay) {

				String response = cmd.response.get(0);
				
				//convert the response into the current value
				currentValue = pollActionCommand.fromDeviceConverter(response);
			}
		}

		@Override
		public void executeGUIUpdate() {
			
			//update the text field table cell
			if (lastCmdOkay) {
				// Skipped when the last poll failed, but completion is still signalled below.
				textFieldTableCell.setText(currentValue);
			}

			//complete
			guiUpdateComplete(guiUpdateCompleteProperty);
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			
			return guiUpdateCompleteProperty;
		}
	}
	//endregion
}
