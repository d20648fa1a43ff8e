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
import javafx.scene.control.cell.ChoiceBoxTableCell;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

/**
 * Choice-box column control. It polls the device for the current value and sends a newly committed
 * selection to the device.
 */
public class ChoiceBoxTableControlCell<TableCellEntry> extends TableControlCell<TableCellEntry, String> {
	
	private ChoiceBoxTableCell<TableCellEntry, String> choiceBoxTableCell  ;
	
	private ObservableList<String> choiceList ;
	
	private ChoiceBoxControlPoll poll; // the main poll command for the list of choices with a initial selection from text-search on the strings
	private DataPollEntry pollHandler; // the central poll-scheduler, built with this choice-box to handle scheduled data polling

	private ChoiceBoxControlAction action; // sends the selected value to the device
	private DataPollEntry actionHandler; // the central poll-scheduler, built with this choice-box handler to handle scheduled data polling (i.e. actions)

	private DataPollEntry responseHandler; // runs the poll once as an interactive response to initialise the selection

	public ChoiceBoxTableControlCell(VirtualDevice virtualDevice, PollActionCommand pollActionCommand, boolean isPollEnabled, boolean isActionEnabled, ObservableList<String> choiceList, String initialSelection) {
		super(virtualDevice, pollActionCommand, isPollEnabled, isActionEnabled);
		this.choiceList = choiceList;
		this.choiceBoxTableCell = new ChoiceBoxTableCell<TableCellEntry, String>(choiceList);
		// This value is shown only until the first successful poll response replaces it.
		choiceBoxTableCell.setItem(initialSelection);
		init();
	}
	
	private void init() {
		// All handlers must exist before scheduling starts, so initialiseSelection runs last.
		// pollHandler and responseHandler share one poll object, and therefore one
		// currentSelection and lastCmdOkay.
		poll = new ChoiceBoxControlPoll();										// *** main data poll
		pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
		action = new ChoiceBoxControlAction(this);								// *** main producer of device commands events
		actionHandler = new DataPollEntry(action, false, null);
		responseHandler = new DataPollEntry(poll, false, null);					// *** runs the data poll once so that the model and the view can be updated
		deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);						// schedule the data poll for this choice-box poll
		initialiseSelection();
	}
	
	/**
	 * initialises the selection of this choice-box from the device
	 */
	private void initialiseSelection() {
		// add this choice box update as an interactive response
		deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
	}

	public ChoiceBoxTableCell<TableCellEntry, String> getChoiceBoxTableCell() {
		return choiceBoxTableCell;
	}

	public ObservableList<String> getChoiceList() {
		return choiceList;
	}


    @Override
    public void handle(TableColumn.CellEditEvent<TableCellEntry, String> event) {
        EventType<?> eventType = event.getEventType();
        // Ignore EDIT_START and EDIT_CANCEL for now.
        //
        if (eventType.getName().equals("EDIT_START")) {

        } else if (eventType.getName().equals("EDIT_CANCEL")) {
        	
        } else if (eventType.getName().equals("EDIT_COMMIT")) {

    	    TableCellEntry cellEntry = (TableCellEntry) event.getRowValue();
    	    TableRowEntry row =  (TableRowEntry) cellEntry;

		    // These fields are also read by the poll, so once an edit is made, later polls query
		    // the cell edited last.
		    rowIndex = event.getTablePosition().getRow();
		    colIndex = event.getTablePosition().getColumn();
    	    String newValue = (String) event.getNewValue();

    	    row.setValue(colIndex, newValue);
    	    
    	    // The view shows the new value straight away; a later poll with a different device
    	    // reply sets it back.
    	    choiceBoxTableCell.setItem(newValue);

    	    // send a new command for this choice-box selection
    	    action.requestedValue.set(newValue);
    	    deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);


    	}
    }    
    
	/**
     * class that represents the execution of a action command on this choice-box control
     */
    class ChoiceBoxControlAction implements DataPollEntry.DataPollEntryHandler {
    	
    	CmdStruct cmd = new CmdStruct();
    	
    	private ChoiceBoxTableControlCell<TableCellEntry> choiceBoxTableControlCell;
    	protected AtomicReference<String> requestedValue = new AtomicReference<String>();

    	/**
    	 * Constructor for this nested class
    	 * @param choiceBoxTableControlCell
    	 */
		public ChoiceBoxControlAction(ChoiceBoxTableControlCell<TableCellEntry> choiceBoxTableControlCell) {
			this.choiceBoxTableControlCell = choiceBoxTableControlCell;
		}

		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
	    	if(!isActionEnabled) {
	    		return;
	    	}
	    	
			// The converted action command and the value are joined with one space, e.g. "CMD" and
			// "5V" give "CMD 5V". A null requestedValue would append the text "null".
			String actionCommand = pollActionCommand.toDeviceConverter(pollActionCommand.actionCommand(rowIndex, colIndex)) + " " + requestedValue.get();
			
			// send the requested value via the device command interface

    		cmd.command = deviceConnection.makeDeviceCmdString(actionCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            String msg = "command: " + cmd.command + ", response: " + (cmd.response.isEmpty() ? "no response" : cmd.response.get(0));
            String methodName = "ChoiceBoxControlAction.executePoll()";
            DebugUtil.devDebugMsgln(msg);
			AppProperties.getInstance().getQPSLogger().logToDefault(choiceBoxTableControlCell, methodName, Level.INFO, msg);
	    }

	    //we dont need to update the GUI here, so return null refs
		public void executeGUIUpdate() { }
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return null;
		}
    }

    
    /**
     * class that represents the polling execution of this choice-box control - updates the selection as per any selection changes
     */
    class ChoiceBoxControlPoll implements DataPollEntry.DataPollEntryHandler {
    	
    	CmdStruct cmd = new CmdStruct();

      	IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();

    	/**
    	 * Set in executePoll and read in executeGUIUpdate, so the GUI update relies on the poll
    	 * having run first.
    	 */
    	boolean lastCmdOkay = false; //we use this to determine if we need to update the GUI or not

    	private String currentSelection;
    	
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {

			if(!isPollEnabled) {
	    		return;
		    }

    		cmd.command = deviceConnection.makeDeviceCmdString(pollActionCommand.pollCommand(rowIndex, colIndex));
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
      
            // The selection changes only on a two-line success response. On any other response
            // currentSelection keeps its old value and the view is left unchanged.
            lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);
            if(lastCmdOkay) {
            	// get the responseEntry into a matchable format and set the selection
            	String response = cmd.response.get(0);
            	currentSelection = pollActionCommand.fromDeviceConverter(response);
            }
            
		}

		public void executeGUIUpdate() {
            if (lastCmdOkay) {
            	// Matching ignores case, e.g. a reply of "on" selects the item "On". If no item
            	// matches, selection stays null and the cell is cleared.
            	String selectionLowercase = currentSelection.toLowerCase();
            	ObservableList<String> values = choiceBoxTableCell.getItems();
            	String selection = null;
            	for(String value : values) {
            		String valueLowercase = value.toLowerCase();
            		if(valueLowercase.equals(selectionLowercase)) {
            			selection = value;
            			break;
            		}
            	}
            	choiceBoxTableCell.setItem(selection);                                                    
            }
            // Completion is signalled whether or not the last command succeeded.
            guiUpdateComplete(guiUpdateCompleteProperty);
		}
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }	

}
