/*
 * Drives one voltage channel's row: a millivolt spinner bounded by the channel's min and max,
 * whose edits send a set command to the device and whose value follows the device and shared
 * state. A spinner change goes through handleVoltageChange, which stores the target in
 * VoltageLevelAction and queues that action as interactive on the device data poll. The action
 * sends the set command and publishes the value to the virtual device state under the channel's
 * read key. Other listeners of that state set their own spinners through stateChange.
 * VoltageLevelPoll, queued by getDeviceData, reads the level back and applies it in its GUI
 * update. previousValue is shared by both spinner listeners and stops the same value being sent
 * twice in a row.
 */
package deviceUI;

import RenlaTra.CmdStruct;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

import zenteRix.virtualDevice.VChannel;
import zenteRix.virtualDevice.VirtualDevice;
import zenteRix.virtualDevice.VirtualDeviceStateChange;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.javafx.AlphaNumericTextFormatter;

/** VoltageLevelChannelUI
 * This is a single UI element for a voltage channel.
 */

public class VoltageLevelChannel extends DeviceUIBase<VoltageLevelChannelUI>
										implements UIBaseIF, VirtualDeviceStateChange{

	/**
	 * Points at the same FXML controller as uiRef; VoltageLevelContainerUI reads it to place this
	 * channel's row.
	 */
	protected VoltageLevelChannelUI voltageLevelChannelUI;
	protected final VChannel vChannel;
	private boolean isHidden = false;
	private VoltageLevelPoll voltageLevelPoll;
	private DataPollEntry voltageLevelPollHandler;
	private VoltageLevelAction voltageLevelAction;
	private DataPollEntry voltageLevelActionHandler;
	private DataPollEntry voltageLevelResponseHandler;
	/**
	 * Last value handled, or seen at focus gain, in mV; handleVoltageChange only queues a command
	 * when the new value differs from it.
	 */
	protected int previousValue;

	public VoltageLevelChannel(VirtualDevice virtualDevice, VChannel vChannel) {
		super(virtualDevice, VoltageLevelChannelUI.class.getSimpleName());
		this.vChannel = vChannel;
		init();
	}

	private void init() {
		// uiRef is inherited from DeviceUIBase, built from the VoltageLevelChannelUI class name.
		// Without a live connection only the name label is set, and the spinner value factory,
		// poll and action objects stay unset.
		voltageLevelChannelUI = uiRef;
		voltageLevelChannelUI.lblName.setText(vChannel.name);
        if(isLiveConnection()) {
            initLiveConnection();
        }
	}

    private void initLiveConnection() {
		initSpinner();
		voltageLevelPoll = new VoltageLevelPoll();
		voltageLevelPollHandler = new DataPollEntry(voltageLevelPoll, false,
													deviceConnectionRef.getDeviceDataPoll());

		voltageLevelAction = new VoltageLevelAction(this, getVirtualDevice());
		voltageLevelActionHandler = new DataPollEntry(voltageLevelAction, false, null);
		// The same VoltageLevelPoll instance backs both voltageLevelPollHandler and this entry.
		voltageLevelResponseHandler = new DataPollEntry(voltageLevelPoll, false, null);
		// Initial poll is disabled
		boolean initialPoll = false;
		if(initialPoll) {
			deviceConnectionRef.getDeviceDataPoll().addAsDataPoll(voltageLevelPollHandler);
		}
		// Registers for virtual device state changes so stateChange can follow values set
		// elsewhere.
		getVirtualDevice().getVirtualDeviceState().addListener(this);

    }

	/**
	 * Set up the spinner with the range and step
	 */
	private void initSpinner() {
		//Set up min/max and step values
		int mVMin = (int) (vChannel.minVoltage * 1000);
		// Volts are converted to millivolts with a truncating cast, e.g. 1.5 V gives 1500; the
		// spinner works in whole mV.
		int mVMax = (int) (vChannel.maxVoltage * 1000);
		int value = (int) (vChannel.nominalVoltage * 1000);
		// Arrow clicks move the value 100 mV at a time.
		int step = 100;
		final SpinnerValueFactory<Integer> valueFactory =
				new SpinnerValueFactory.IntegerSpinnerValueFactory(mVMin, mVMax, value, step);
		voltageLevelChannelUI.spVoltage.setValueFactory(valueFactory);
		voltageLevelChannelUI.spVoltage.setEditable(true);
		voltageLevelChannelUI.spVoltage.getEditor().setTextFormatter(new AlphaNumericTextFormatter());
		// Add listener for text or arrow changes
		valueFactory.valueProperty().addListener(new ChangeListener<Integer>(){
			@Override
			public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
				// Fires for arrow steps, committed text and programmatic setValue calls, including
				// those made by setSpinnerVoltage.
				handleVoltageChange(newValue);
				DebugUtil.devDebugMsgln("VoltageLevelChannel Changed " + vChannel.name + " from: " + oldValue + " to: " + newValue);
			}
		});
		// Spinner changes focus
		voltageLevelChannelUI.spVoltage.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// On focus loss the current value is handled; if the value listener already
				// handled it, previousValue matches and nothing is sent.
				if (!arg2) {
					int newValue = (Integer) valueFactory.valueProperty().get();
					handleVoltageChange(newValue);
					DebugUtil.devDebugMsgln("handleVoltageChange " + vChannel.name + " to: " + newValue);
				} else {
					// On focus gain the value is recorded, so leaving the spinner without a change
					// sends nothing.
					previousValue = (Integer) valueFactory.valueProperty().get();
				}
			}
		});
	}

	/**
	 * From the channel spinner.
	 * If changed then adds voltage action as interactive
	 * @param newValue
	 */
	private void handleVoltageChange(int newValue) {
		// Comparing against previousValue stops a second command when both listeners report the
		// same value.
		if(newValue == previousValue){
			return;		// No change so do nothing
		}
		previousValue = newValue;
		// Stored before queueing so the action reads the new target when it runs; a later change
		// before then replaces the value it reads.
		voltageLevelAction.requestedVoltageLevelmV.set(newValue);
		deviceConnectionRef.getDeviceDataPoll().addAsInteractive(voltageLevelActionHandler);
	}

	public final VChannel getVChannel() {
		return vChannel;
	}

	public Spinner<Integer> getSpinner() {
		return voltageLevelChannelUI.spVoltage;
	}

    @Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
	}

	@Override
	public void setHidden(boolean hide) {
		super.setHidden(hide);
		// Managed is cleared as well as visibility, so a hidden row takes no space in the
		// container's HBox.
		voltageLevelChannelUI.getHbOuter().setVisible(!hide);
		voltageLevelChannelUI.getHbOuter().setManaged(!hide);
	}

	@Override
	public void addToContainer(Pane container) {
		//Not applicable as added to DeviceVoltageContainer
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
		//Not applicable as added to DeviceVoltageContainer
	}



	/**
	 * Set the spinner with the voltage provided in mV. Ignored if value is current
	 * When polled this needs to be done on the ui thread.
	 * @param value
	 */
	private void setSpinnerVoltage(int value) {
		// Reads the spinner's current value first, so an unchanged value skips setValue and its
		// listener.
		int spinnerValue = (Integer) voltageLevelChannelUI.spVoltage.getValueFactory().getValue();
		if(spinnerValue != value) {
			// setValue fires the value listener, so handleVoltageChange also sees this value and
			// queues a set command unless it equals previousValue.
			voltageLevelChannelUI.spVoltage.getValueFactory().setValue(value);
		}
		DebugUtil.devDebugMsgln("VoltageLevelChannel.setSpinnerVoltage(); old/new " + vChannel.name + " " + spinnerValue + " " + value);
	}


	/**
	 * Action channel using sig: commands
	 */
	class VoltageLevelAction implements DataPollEntry.DataPollEntryHandler {
		private VoltageLevelChannel voltageLevelChannel;
		private VirtualDevice virtualDevice;
		final String channelName = vChannel.name;
        CmdStruct cmd = new CmdStruct();
		private boolean lastCmdOkay;
		/**
		 * Target level in mV, written by handleVoltageChange and read in executePoll;
		 * AtomicInteger makes the write visible to whichever thread runs executePoll.
		 */
		protected AtomicInteger requestedVoltageLevelmV = new AtomicInteger();

		public VoltageLevelAction(VoltageLevelChannel voltageLevelChannel, VirtualDevice virtualDevice){
			this.voltageLevelChannel = voltageLevelChannel;
			this.virtualDevice = virtualDevice;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // Builds the set command, e.g. a target of 1500 gives "sig:<channel name>:volt 1500"
            // before makeDeviceCmdString wraps it. The response list is cleared so it holds only
            // this command's reply.
            cmd.command = deviceConnectionRef.makeDeviceCmdString("sig:" + channelName + ":volt " + requestedVoltageLevelmV.get());
            cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			// Publishes the requested value under the read key with this channel as sender, so
			// stateChange here ignores it while other listeners update. The response is not
			// checked before publishing.
			virtualDevice.getVirtualDeviceState()
						.setDeviceStateProperty(voltageLevelChannel,
						"sig:" + channelName + ":volt?", Integer.toString(requestedVoltageLevelmV.get()));
		}

		@Override
		public void executeGUIUpdate() {
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// A set needs no GUI update, so no completion property is provided.
			return null;
		}
	}

	/**
	 * Voltage level poll and or response from sig: command
	 */
	class VoltageLevelPoll implements DataPollEntry.DataPollEntryHandler {
		final String channelName = vChannel.name;
		/**
		 * Signalled through guiUpdateComplete after every GUI update, whether or not the read
		 * succeeded.
		 */
		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        CmdStruct cmd = new CmdStruct();
        boolean lastCmdOkay = false;
		private int currentValuemV;

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            cmd.command = deviceConnectionRef.makeDeviceCmdString("sig:" + channelName + ":volt?");
            cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			// The assignment records success for executeGUIUpdate; on failure currentValuemV keeps
			// its last value and the spinner is left alone.
			if(lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd)){
				String response = cmd.response.get(0);
				// Drops the last two characters of the first response line, e.g. "3300mV" becomes
				// "3300" and parses to 3300.
				String vStr = response.substring(0, response.length()-2);
				currentValuemV = Integer.parseInt(vStr);
				DebugUtil.devDebugMsgln("VoltageLevelChannel.VoltageLevelPoll.executePoll(); Read " + channelName+ " response " + response);
			}
		}

		@Override
		public void executeGUIUpdate() {
			if(lastCmdOkay){
				setSpinnerVoltage(currentValuemV);
			}
			guiUpdateComplete(guiUpdateCompleteProperty);
		}
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return guiUpdateCompleteProperty;
		}
	}

	/**
	 * Handle a property change coming from another object
	 * Set new value to spinner
	 */
	@Override
	public void stateChange(Object sender, String key, String value) {
		// Skips changes this channel published itself in VoltageLevelAction, so its own set does
		// not loop back into the spinner.
		if(this != sender) {
			// Keys are matched case-insensitively against "sig:<name>:volt?"; any other key is
			// ignored.
			if(key.toLowerCase().equals("sig:" + vChannel.name.toLowerCase() + ":volt?")) {
				int valueInt;
				try {
					valueInt = Integer.parseInt(value);
				}catch(NumberFormatException exception) {
					// A non-integer value leaves the spinner unchanged.
					return;
				}
				setSpinnerVoltage(valueInt);
			}
		}
	}

	/**
	 * Add this to the poll list
	 */
	public void getDeviceData() {
		// Queues a read as interactive; its GUI update then moves the spinner to the level the
		// device reports.
		deviceConnectionRef.getDeviceDataPoll().addAsInteractive(voltageLevelPollHandler);

	}

}
