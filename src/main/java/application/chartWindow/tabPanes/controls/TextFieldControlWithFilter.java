/*
 * Binds an editable text field to a device value in both directions, passing each direction
 * through a filter method invoked by reflection. A background poll entry keeps sending the poll
 * command, and when the read succeeds the GUI step runs the poll filter on the reply and shows the
 * result. Losing focus, or a call to forceUpdate, stores the field text and queues an action
 * entry, which runs the action filter and sends the action command with the filtered text. The
 * same entry then queues the poll handler as the response.
 */
package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

public class TextFieldControlWithFilter extends DeviceControl {

	/**
	 * Taken from the virtual device once in the constructor; it supplies both the command
	 * formatter and the data poll that all handlers are queued on.
	 */
	protected final DeviceConnection deviceConnection;
	
	private TextField textField;
	private String pollCommand;
	private String actionCommand;
	/**
	 * Receiver passed to both reflective filter calls; each filter takes one String and must
	 * return a String, or the casts after invoke fail.
	 */
	private Object methodObject;
	private Method pollFilterMethod;
	private Method actionFilterMethod;
	/**
	 * When false, polling still runs but the field text is never overwritten by device readings.
	 */
	private boolean updateUI;

	private TextFieldControlPoll poll;
	private DataPollEntry pollHandler;

	private TextFieldControlAction action;
	private DataPollEntry actionHandler;
	/**
	 * Wraps the same poll handler as pollHandler, not the action, so the response step reuses the
	 * read path of TextFieldControlPoll.
	 */
	private DataPollEntry responseHandler;

	public TextFieldControlWithFilter(VirtualDevice virtualDevice,
			TextField textField,
			String initialText,
			String pollCommand,
			String actionCommand,
			Object methodObject,
			Method pollFilterMethod,
			Method actionFilterMethod,
			boolean updateUI) {

		super(virtualDevice);

		deviceConnection = virtualDevice.getDeviceConnection();

		this.textField = textField;
		this.textField.setText(initialText);
		
		this.pollCommand = pollCommand;
		this.actionCommand = actionCommand;
		this.methodObject = methodObject;
		this.pollFilterMethod = pollFilterMethod;
		this.actionFilterMethod = actionFilterMethod;
		this.updateUI = updateUI;
		
		init();

	}

	private void init() {

		// poller functionality
		poll = new TextFieldControlPoll();
		// Only the polling entry is given the data poll; the action and response entries are built
		// with null as the third argument.
		pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());

		// action functionality
		action = new TextFieldControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);

		// response handler
		responseHandler = new DataPollEntry(poll, false, null);

		// start polling
		deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);

		// commit the text when the field loses focus
		textField.setEditable(true);
		textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			
				// False means focus just left the field, which is when the typed text is
				// committed; gaining focus does nothing.
				if (newValue == false) {
					// The value is stored before the entry is queued so that executePoll reads
					// this text and not an older one.
					action.requestedValue.set(textField.getText());
					deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
					deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
				}
			}
		});
	}

	/**
	 * Does the same commit as losing focus, for callers that need to push the current text without
	 * a focus change.
	 */
	public void forceUpdate() {
		action.requestedValue.set(textField.getText());
		deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
		deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
	}
	
	class TextFieldControlAction implements DataPollEntry.DataPollEntryHandler {

		CmdStruct cmd = new CmdStruct();

		private TextFieldControlWithFilter textFieldControlWithFilter;
		
		/**
		 * Written by the focus listener or forceUpdate and read later in executePoll, so only the
		 * most recent committed text is sent.
		 */
		protected AtomicReference<String> requestedValue = new AtomicReference<String>();

		public TextFieldControlAction(TextFieldControlWithFilter textFieldControlWithFilter) {
			this.textFieldControlWithFilter = textFieldControlWithFilter;

		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
			// run action filter to convert the value to the command
			Object[] arglist = new Object[1];
			arglist[0] = requestedValue.get();
			Object retObj = null;
			try {
				// If the filter cannot be called or throws, the stack trace is printed and the
				// method returns before any command is sent or logged.
				retObj = actionFilterMethod.invoke(methodObject, arglist);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();		
				return;
			}
			String filteredValue = (String)retObj; 
		
			// For example, actionCommand "SET" and a filtered value "5" give "SET 5", which
			// makeDeviceCmdString then formats for the device.
			cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + filteredValue);

			// Cleared first so the log line below shows only the reply to this command.
			cmd.response.clear();

			deviceCommandInterface.executeCommand(cmd);
			// NOTE: we don't check the response

			String msg = "Cmd: " + cmd.command + ", Res: " + (cmd.response.isEmpty() ? null : cmd.response.get(0));
			String methodName = "TextFieldControlWithFilter.TextFieldControlAction.executePoll()";
			DebugUtil.devDebugMsgln(msg);
			AppProperties.getInstance().getQPSLogger().logToDefault(textFieldControlWithFilter, methodName, Level.INFO, msg);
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

	class TextFieldControlPoll implements DataPollEntry.DataPollEntryHandler {

		CmdStruct cmd = new CmdStruct();

		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();

		/**
		 * Written by executePoll and read by executeGUIUpdate, so the GUI step acts only on the
		 * outcome of the latest read.
		 */
		boolean lastCmdOkay = false;

		private String currentValue;

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
			cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);

			cmd.response.clear();

			deviceCommandInterface.executeCommand(cmd);

			// The assignment stores the success flag as well as testing it; on a failed read
			// currentValue keeps its previous reading.
			if (lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd)) {
				
				String response = cmd.response.get(0);
				currentValue = response;
			}

		}

		@Override
		public void executeGUIUpdate() {
			// The poll filter is applied here, in the GUI step, rather than in executePoll, so
			// executePoll only stores the raw first reply line.
			if (lastCmdOkay && updateUI) {
				
				// run poll filter to convert the command response value to the value
				Object[] arglist = new Object[1];
				arglist[0] = currentValue;
				Object retObj = null;
				try {
					retObj = pollFilterMethod.invoke(methodObject, arglist);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					e.printStackTrace();		
				}
				String filteredValue = (String)retObj; 

				textField.setText(filteredValue);
			}
			
			// Completion is signalled even when the field was not updated, so it does not depend
			// on a successful read.
			guiUpdateComplete(guiUpdateCompleteProperty);
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return guiUpdateCompleteProperty;
		}

	}

	public TextField getTextField() {
		return textField;
	}


}
