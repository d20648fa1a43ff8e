/*
 * Sends device commands when a toggle button changes state and tracks that state in an observable
 * property. Each control holds one list of commands for selecting and one for deselecting; the
 * selection listener queues a single shared action entry once per command, setting its
 * requestedValue before each queueing. It records every command with the new selection state in
 * the virtual device state, then updates toggleStateOn. setEnabled can stop the queued entry from
 * sending anything.
 */
package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ToggleButton;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

public class ToggleButtonControl extends DeviceControl {

	protected final DeviceConnection deviceConnection;
	
	protected ToggleButton toggleButton;
	
	/**
	 * Commands sent in list order; an empty list sends nothing, yet toggleStateOn is still
	 * updated.
	 */
	private List<String> selectedActionCommands;
	private List<String> notSelectedActionCommands; 

	/**
	 * Checked only inside executePoll, so while disabled, clicks still change toggleStateOn and
	 * the recorded device state.
	 */
	private boolean isEnabled = true;
	
	private BooleanProperty toggleStateOn = new SimpleBooleanProperty(false);
	
	private ButtonControlAction action;
	private DataPollEntry actionHandler;

	/**
	 * Convenience form that wraps each single command in a one-element list.
	 */
	public ToggleButtonControl(VirtualDevice virtualDevice,
			ToggleButton toggleButton,
			String selectedActionCommand,
			String notSelectedActionCommand) {

		super(virtualDevice);

		deviceConnection = virtualDevice.getDeviceConnection();

		this.toggleButton = toggleButton;
		selectedActionCommands = new ArrayList<String>();
		selectedActionCommands.add(selectedActionCommand);
		notSelectedActionCommands = new ArrayList<String>();
		notSelectedActionCommands.add(notSelectedActionCommand);
		
		init();

	}

	public ToggleButtonControl(VirtualDevice virtualDevice,
			ToggleButton toggleButton,
			List<String> selectedActionCommands,
			List<String> notSelectedActionCommands) {

		super(virtualDevice);

		deviceConnection = virtualDevice.getDeviceConnection();

		this.toggleButton = toggleButton;
		// The lists are kept as passed, not copied, so later changes by the caller affect what is
		// sent.
		this.selectedActionCommands = selectedActionCommands;
		this.notSelectedActionCommands = notSelectedActionCommands;
		
		init();

	}

	private void init() {

		ToggleButtonControl thisControl = this;
		
		// button is action on it's own
		action = new ButtonControlAction(thisControl);
		actionHandler = new DataPollEntry(action, false, null);

		toggleButton.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> { 

			// Only a false-to-true change counts as selection; every other change runs the
			// deselect commands.
			if (!oldValue && newValue) {
				// now selected
				for(String selectedActionCommand: selectedActionCommands) {
					// One action and one entry are reused for all commands, so requestedValue
					// holds only one command at a time.
					action.requestedValue.set(selectedActionCommand);
					deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
					// record the device change
					virtualDevice.getVirtualDeviceState().setDeviceStateProperty(thisControl, selectedActionCommand, Boolean.toString(newValue));
					try {
						// After each command is queued there is a 200 ms pause before the loop
						// overwrites requestedValue with the next command.
						Thread.sleep(200);
					} catch(InterruptedException e) {}
				}
				// Set only after every command in the list has been queued.
				toggleStateOn.set(true);
			} else {
				// now deselected
				for(String notSelectedActionCommand: notSelectedActionCommands) {
					action.requestedValue.set(notSelectedActionCommand);
					deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
					// record the device change
					virtualDevice.getVirtualDeviceState().setDeviceStateProperty(thisControl, notSelectedActionCommand, Boolean.toString(newValue));
					try {
						Thread.sleep(200);
					} catch(InterruptedException e) {}
				}
				toggleStateOn.set(false);
			}
		});

	}
	
	public ToggleButton getToggleButton() {
		return toggleButton;
	}
	
	public BooleanProperty getToggleStateProperty() {
		return toggleStateOn;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	class ButtonControlAction implements DataPollEntry.DataPollEntryHandler {

		CmdStruct cmd = new CmdStruct();

		private ToggleButtonControl toggleButtonControl;
		
		protected AtomicReference<String> requestedValue = new AtomicReference<String>();

		public ButtonControlAction(ToggleButtonControl toggleButtonControl) {
			this.toggleButtonControl = toggleButtonControl;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
			if (!isEnabled) {
				// interactive functionality has been disabled
				return;
			}
			
			// requestedValue holds the complete command text; no value is appended.
			cmd.command = deviceConnection.makeDeviceCmdString(requestedValue.get());

			cmd.response.clear();

			deviceCommandInterface.executeCommand(cmd);

			// NOTE: we don't check the response

			String msg = "Cmd: " + cmd.command + ", Res: " + (cmd.response.isEmpty() ? "no response" : cmd.response.get(0));
			String methodName = "ToggleButtonControl.executePoll()";
			DebugUtil.devDebugMsgln(msg);
			AppProperties.getInstance().getQPSLogger().logToDefault(toggleButtonControl, methodName, Level.INFO, msg);
		}

		@Override
		public void executeGUIUpdate() {
			// no GUI update in this phase
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return null;
		}

	}

}
