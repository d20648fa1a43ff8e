/*
 * Binds a JavaFX ComboBox to one device setting through the device data poll. A recurring poll
 * reads the setting with pollCommand, and a list selection, an Enter press or focus leaving the
 * editor queues a one-off action that writes actionCommand followed by a value. Values in both
 * directions pass through reflective filter methods invoked on methodObject, and a null result
 * from either filter drops the value. The recurring poll entry and the one-off response entry
 * share one poll handler, so both update the same cached selection. executeGUIUpdate then matches
 * that selection case-insensitively against the list items.
 */
package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

public class ComboBoxControlWithFilter extends DeviceControl{
	protected final DeviceConnection deviceConnection;
	private final ComboBox<String> comboBox;
	private final boolean enableListeners;
	private final ArrayList<String> comboBoxItems;
	private final String pollCommand;
	private final String actionCommand;
	private final boolean populateIfInitiallyEmpty;
	private final Object methodObject;
	private final Method pollFilterMethod;
	private final Method actionFilterMethod;
	private final boolean updateUI;
	/**
	 * Set by a list selection or by Enter so that the next focus loss does not send the same value
	 * again; the focus listener clears it when it skips.
	 */
	private boolean selectedItemPropertySet = false;
	private ComboBoxControlAction action;
	private DataPollEntry actionHandler;
	private DataPollEntry responseHandler;
	
	//Constructor. If populateIfInitiallyEmpty is true and the ComboBox has no items
	//set up in the GUI, it is populated with the first queried value
	public ComboBoxControlWithFilter(VirtualDevice virtualDevice, ComboBox<String> comboBox,
			 String initialSelection, ArrayList<String> comboBoxItems,
			 String pollCommand, String actionCommand, boolean populateIfInitiallyEmpty,
			 Object methodObject, Method pollFilterMethod,
			 Method actionFilterMethod, boolean updateUI,
			 boolean enableListeners) {
		super(virtualDevice);
		this.deviceConnection = virtualDevice.getDeviceConnection();
		this.comboBox = comboBox;
		this.enableListeners = enableListeners;
		// The initial selection is set before init attaches the listeners, so it does not queue an
		// action.
		this.comboBox.setValue(initialSelection);
		this.comboBoxItems = comboBoxItems;
		this.pollCommand = pollCommand;
		this.actionCommand = actionCommand;
		this.populateIfInitiallyEmpty = populateIfInitiallyEmpty;
		this.methodObject = methodObject;
		this.pollFilterMethod = pollFilterMethod;
		this.actionFilterMethod = actionFilterMethod;
		this.updateUI = updateUI;
		init();
	}
	
	private void init() {
		//Referencing a DataPollEntry::DataPollEntryHandler to create the poll
		// for the device data acquisition.
		ComboBoxControlPoll poll = new ComboBoxControlPoll();
		// Recurring read of the device value, registered below with addAsDataPoll.
		DataPollEntry pollHandler = new DataPollEntry(poll, false,
				deviceConnection.getDeviceDataPoll());
		
		
		this.action = new ComboBoxControlAction(this);
		this.actionHandler = new DataPollEntry(action, false, null);
		// Reuses the recurring entry's poll handler, so a one-off response run refreshes the same
		// cached selection and success flag.
		this.responseHandler = new DataPollEntry(poll, false, null);
		
		//Add the poll handler to the dataPoll.
		deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
		
		//Add a JavaFX ChangeListener to the comboBox to call the
		// ComboBoxControlAction when a new item is selected.
		if(enableListeners) {
			comboBox.getSelectionModel().selectedItemProperty().addListener( (observableValue, oldSelection, newSelection) -> {
				if (newSelection == null) return;
				String selectedItem = comboBox.getSelectionModel().getSelectedItem();
				// A selection change sends only values that are in comboBoxItems; typed text that
				// is not in the list is sent later, on focus loss or Enter.
				if(comboBoxItems.contains(selectedItem)) {
					this.selectedItemPropertySet = true;
					this.action.requestedValue.set(newSelection); //Value to be send to Device/
					this.deviceConnection.getDeviceDataPoll().addAsInteractive(this.actionHandler);
				}
			});
			comboBox.getEditor().focusedProperty().addListener((observable, lostFocus, gainFocus) -> {
				if(!gainFocus) {
					if(selectedItemPropertySet) {
						selectedItemPropertySet = false;
						return;
					}
					// Focus left the editor with no list selection or Enter before it, so the
					// typed text is sent, subject to the action filter.
					this.action.requestedValue.set(comboBox.getEditor().getText());
					this.deviceConnection.getDeviceDataPoll().addAsInteractive(this.actionHandler);
				}
			});
			comboBox.setOnKeyReleased((event) -> {
				if(event.getCode()==KeyCode.ENTER){
					this.selectedItemPropertySet = true; //Prevents the focus lost listener from sending the value again
					this.action.requestedValue.set(comboBox.getEditor().getText());
					this.deviceConnection.getDeviceDataPoll().addAsInteractive(this.actionHandler);
				}
			});
				
		}
		//Queue an initial query of the current selection.
		initialiseSelection();
	}

	private void initialiseSelection() {
		// Queues the poll handler once, so the box shows the device's current value without
		// waiting for the recurring poll.
		deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(this.responseHandler);
	}
	
	/**
	 * Writes the box's current value to the device and then queues a read-back, so the display
	 * shows what the device accepted; the write is queued first.
	 */
	public void forceUpdate() {
		this.action.requestedValue.set(comboBox.getValue());
		this.deviceConnection.getDeviceDataPoll().addAsInteractive(this.actionHandler);
		this.deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(this.responseHandler);
	}
	
//================================================================================================	
	
	//Sends the requested combobox value to the device after passing it through the action filter.
	class ComboBoxControlAction implements DataPollEntry.DataPollEntryHandler {
		CmdStruct cmd = new CmdStruct();
		private final ComboBoxControlWithFilter comboBoxControlWithFilter;
		/**
		 * Holds the latest value set by the listeners or by forceUpdate; only the value present
		 * when executePoll runs is sent, so several quick changes before that collapse to the last
		 * one.
		 */
		protected AtomicReference<String> requestedValue = new AtomicReference<>();

		public ComboBoxControlAction(ComboBoxControlWithFilter comboBoxControlWithFilter) {
			this.comboBoxControlWithFilter = comboBoxControlWithFilter;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			// isActionEnabled comes from DeviceControl and is checked on every run, before the
			// filter is called.
			if(!isActionEnabled)
				return; //Actions are disabled so skip until this flag is set again.
			
			Object[] arglist = new Object[1];
			arglist[0] = requestedValue.get();
			Object retObj = null;
			try {
				// If the filter call throws, retObj stays null and the value is dropped below,
				// like a rejected one. For example, requestedValue "5" with a filter that returns
				// "5V" sends actionCommand + " 5V".
				retObj = actionFilterMethod.invoke(methodObject, arglist);
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				e.printStackTrace();
			}
			String filteredValue = (String) retObj;
			if(null == filteredValue) {
				return; //New value invalid.
			}	
			cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + filteredValue);
			// The CmdStruct is reused across runs, so the old response is cleared first and the
			// log check below sees only this reply.
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			
			// Logs only when a reply came back, and only its first line.
			if(cmd.response != null && !cmd.response.isEmpty()){
				String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
				String methodName = "ComboBoxControlWithFilter.ComboBoxControlAction.executePoll()";
				DebugUtil.devDebugMsgln(msg);				
				AppProperties.getInstance().getQPSLogger().logToDefault(comboBoxControlWithFilter, methodName, Level.INFO,  msg);
			}
		}
		@Override
		public void executeGUIUpdate() {
		}
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// Action entries do no GUI work, so they expose no completion property.
			return null;
		}
		
    }
	
	//Query for current selection and update comboBox
	class ComboBoxControlPoll implements DataPollEntry.DataPollEntryHandler {
		CmdStruct cmd = new CmdStruct();
		private String currentSelection;
		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
		/**
		 * Records whether the last read succeeded, so executeGUIUpdate leaves the box unchanged
		 * after a failed read; currentSelection keeps the last good value.
		 */
		boolean lastCmdOkay = false;
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			if (lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd)) {
				currentSelection = cmd.response.get(0);
			}
		}
		@Override
		public void executeGUIUpdate() {
			if (lastCmdOkay && updateUI) {
				Object[] arglist = new Object[1];
				arglist[0] = currentSelection;
				Object retObj = null;
				try {
					retObj = pollFilterMethod.invoke(methodObject, arglist);
				} catch (IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {
					e.printStackTrace();
				}
				String filteredCurrentSelection = (String) retObj;
				if(null == filteredCurrentSelection) {
					// Completion is signalled on every path out of this method, including a
					// rejected value and a skipped update.
					guiUpdateComplete(guiUpdateCompleteProperty);
					return; //Filtered value invalid.
				}
				String selectionLowercase = filteredCurrentSelection.toLowerCase();

				ObservableList<String> values = comboBox.getItems();
				// For example, with empty items, populateIfInitiallyEmpty true and a polled value
				// of "Auto", "Auto" becomes the only item and is selected; this branch uses the
				// unfiltered polled value.
				if (true == values.isEmpty() && true == populateIfInitiallyEmpty) {
					comboBox.getItems().add(currentSelection);
					comboBox.setValue(currentSelection);
				} else {
					String selection = null;
					// The match ignores case, so a filtered "auto" selects the item "Auto"; when
					// nothing matches, selection stays null and the box value is cleared.
					for(String value : values) {
						String valueLowercase = value.toLowerCase();
						if(valueLowercase.equals(selectionLowercase)) {
							selection = value;
							break;
						}
					}
					comboBox.setValue(selection);
				}
			}
			guiUpdateComplete(guiUpdateCompleteProperty);
		}
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return guiUpdateCompleteProperty;
		}
    }

    public ComboBox<String> getComboBox() {
        return this.comboBox;
    }
}
