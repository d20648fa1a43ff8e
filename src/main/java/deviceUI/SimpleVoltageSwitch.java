package deviceUI;

import RenlaTra.CmdStruct;

import norroRen.DataPollEntry;
import norroRen.DataPollEntry.DataPollEntryHandler;
import norroRen.DeviceCommandInterface;
import norroRen.DeviceDataPoll;
import norroRen.UIDefaults;
import norroRen.UIDefaults.OutputState;

import java.util.Map;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.listeners.QChangeHandler;
import src.com.quarch.utils.listeners.QChangeListener;

public class SimpleVoltageSwitch extends DeviceUIBase<SimpleVoltageSwitchUI> implements UIBaseIF {

	// responses that mean the output is on or off
	protected Map<String, String> onStringMap = UIDefaults.getVoltageONStrings();
	protected Map<String, String> offStringMap = UIDefaults.getVoltageOFFStrings();
	protected String outputDisabledStr = "Disabled";
	
	private VoltageSwitchAction voltageSwitchAction;
	private DataPollEntry voltageSwitchActionHandler;
	
	private VoltageSwitchPoll voltageSwitchPoll;
	private DataPollEntry voltageSwitchPollHandler;
	
	protected OutputState currentOutputState;
	protected DataPollEntry voltageSwitchResponseHandler;
	
	private QChangeHandler<OutputState> outputStateChangeHandler = new QChangeHandler<OutputState>();
	
	public SimpleVoltageSwitch(VirtualDevice virtualDevice) {
		super(virtualDevice, SimpleVoltageSwitchUI.class.getSimpleName());
		init();
	}

	// the passed UI is not used; a new one is created instead
	public SimpleVoltageSwitch(VirtualDevice virtualDevice, SimpleVoltageSwitchUI simpleVoltageSwitchUI) {
		super(virtualDevice, SimpleVoltageSwitchUI.class.getSimpleName());
		this.uiRef = new SimpleVoltageSwitchUI();
		init();
	}
	
	/**
	 * Without a live connection no poll or action entries are created, so the button gets no
	 * action handler and the handler fields stay null.
	 */
	private void init() {
		if(isLiveConnection())
			initLiveConnection();
	}
	
	private void initLiveConnection() {
		voltageSwitchPoll =  new VoltageSwitchPoll();
		// Only this entry is registered for regular polling (see the addAsDataPoll call below);
		// the response and action entries are queued per click.
		voltageSwitchPollHandler = new DataPollEntry(voltageSwitchPoll, true, this.deviceConnectionRef.getDeviceDataPoll());
		
		voltageSwitchAction = new VoltageSwitchAction(this, getVirtualDevice());
		voltageSwitchActionHandler = new DataPollEntry(voltageSwitchAction, false, null);
	
		// Wraps the same VoltageSwitchPoll as the regular poll, so a click's read-back shares its
		// command, parsed state and GUI update path.
		voltageSwitchResponseHandler = new DataPollEntry(voltageSwitchPoll, false, null);
	
		setActionEvents(this.deviceConnectionRef.getDeviceDataPoll());
		this.deviceConnectionRef.getDeviceDataPoll().addAsDataPoll(voltageSwitchPollHandler);
	}
	
	public ToggleButton getbtnOutputOnOff() {
		return this.uiRef.btnOutputOnOff;
	}
	
	public TextField gettfOutputStatus() {
		return this.uiRef.tfOutputStatus;
	}
	
	public OutputState getCurrentOutputState() {
		return this.currentOutputState;
	}
	
	public void setCurrentOutputState(OutputState opState) {
		this.currentOutputState = opState;
	}
	
	public void setSwitchState(boolean isOn) {
		this.uiRef.setSwitchState(isOn);
		if(isOn)
			this.currentOutputState = OutputState.outputOn;
		else
			this.currentOutputState = OutputState.outputOff;
	}
	
	/**
	 * If UI is connected to the UI portion of a GUI, this will allow for a call back
	 * @param cl
	 */
	public void addOutputStateChangeListener(QChangeListener<OutputState> cl) {
		this.outputStateChangeHandler.addListener(cl);
	}
	
	@Override
	public void setEnabled(boolean enable) {
		// Only the toggle button is disabled; the status field is left as it is.
		this.uiRef.btnOutputOnOff.setDisable(!enable);
		super.setEnabled(enable);
	}
	// Hides or reveals the output controls on the UI
	@Override
	public void setHidden(boolean hide) {
		this.setManagedNodeHidden(this.uiRef.hboxOutputControls, hide);
		super.setHidden(hide);
	}

	@Override
	public int actionArchive(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) {
		this.setHidden(true);
		return 0;
	}

	@Override
	public void addToContainer(Pane container) {
		this.uiRef.addToContainer(container);
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
		this.uiRef.addToContainer(toolBar);
	}

	// add actionHandlers that is specific to this object
	private void setActionEvents(DeviceDataPoll deviceDataPoll) {
		this.uiRef.btnOutputOnOff.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
					// send the command for the toggle
				voltageSwitchAction.toggleAndSend(currentOutputState);
				// Add to the interactiveResponse poll list
				deviceDataPoll.addAsInteractiveResponse(voltageSwitchResponseHandler);
				// inform any other potential listeners of the state change
				outputStateChangeHandler.fire(currentOutputState);
			}
		});
	}
	
	/**
	 * Add handler to poll list 
	 */
	public void adddToDataPoll() {
		// Needs a live connection, since the handler is only built in initLiveConnection.
		this.deviceConnectionRef.getDeviceDataPoll().addAsDataPoll(voltageSwitchPollHandler);
	}
	
	class VoltageSwitchAction implements DataPollEntryHandler {
		private SimpleVoltageSwitch simpleVoltageSwitch;
		private VirtualDevice virtualDevice;
		CmdStruct cmd = new CmdStruct();
		
		public VoltageSwitchAction(SimpleVoltageSwitch simpleVoltageSwitch, VirtualDevice virtualDevice) {
			super();
			this.simpleVoltageSwitch = simpleVoltageSwitch;
			this.virtualDevice = virtualDevice;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			deviceCommandInterface.executeCommand(cmd);	
			final String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
			// create a debug log message
			final String methodName = "SimpleVoltageSwitch.executePoll()";
			AppProperties.getInstance().getQPSLogger().logToDefault(simpleVoltageSwitch, methodName, Level.INFO, msg);
			
		}

		@Override
		public void executeGUIUpdate() {
			// nop - interactive commands do not change the GUI
		}
		
		// toggle current state and send command. The State change setting should happen in the poll entry
		public void toggleAndSend(OutputState outputState) {
			// outputState must not be null: switching on a null enum throws NullPointerException,
			// and currentOutputState is null until setSwitchState or a successful poll sets it. A
			// disabled output sends no command and only records "disabled"; unknown does nothing.
			switch(outputState) {
			case outputDisabled:
				virtualDevice.getVirtualDeviceState().setDeviceStateProperty(simpleVoltageSwitch, "run:power?", "disabled"); 
				break;
			case outputOff:
				// The command is the opposite of the state passed in: off sends UP and records
				// "on", on sends DOWN and records "off".
				this.cmd.command = deviceConnectionRef.makeDeviceCmdString("run:power UP");
				this.sendStateCommand();
				this.virtualDevice.getVirtualDeviceState().setDeviceStateProperty(
						this.simpleVoltageSwitch, "run:power?", "on");
				break;
			case outputOn:
				this.cmd.command = deviceConnectionRef.makeDeviceCmdString("run:power DOWN");
				this.sendStateCommand();
				this.virtualDevice.getVirtualDeviceState().setDeviceStateProperty(
						this.simpleVoltageSwitch, "run:power?", "off");
				break;
			default:	// NOP
				break;
			}
		}
		
		private void sendStateCommand() {
			// The old response is cleared before the command is queued, so executePoll logs the
			// reply to this command.
			this.cmd.response.clear();
			// Add this to the interactive poll
			deviceConnectionRef.getDeviceDataPoll().addAsInteractive(voltageSwitchActionHandler);
		}
		
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return null;	// NOP, always completes update
		}
	}

	/**
	 * This class maintains the communication with the device and 
	 * updating the UI buttons and state information
	 *
	 */
	class VoltageSwitchPoll implements DataPollEntryHandler {
		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
		CmdStruct cmd = new CmdStruct();	// cmd packet
		boolean lastCmdOkay = false;
		OutputState currentOPState = OutputState.unknown;
		
		public VoltageSwitchPoll() {
			super();
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			this.cmd.command = deviceConnectionRef.makeDeviceCmdString("run:power?");
			// clear current response
			this.cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);	
			
			// Only a successful two-line response is parsed; otherwise lastCmdOkay stays false and
			// the GUI update leaves the switch alone.
			this.lastCmdOkay = DataPollEntryHandler.isTwoLineResponseSuccess(cmd);
			if(this.lastCmdOkay) {
				// see if this matches an ON value
				String value = onStringMap.get(cmd.response.get(0).toUpperCase());
				// If null, check the key set, otherwise set this variable
				if(value != null)
					this.currentOPState = OutputState.outputOn;
				else {	// See if this is an OFF value
					// Map keys are matched against the upper-cased first response line, so they
					// must be stored in upper case.
					value = offStringMap.get(cmd.response.get(0).toUpperCase());
					if(value != null)
						this.currentOPState = OutputState.outputOff;
					else {
						// check to see if the output is disabled
						if(cmd.response.get(0).toLowerCase().contains("Disabled".toLowerCase())) {
							// Falls back to a case-insensitive substring match; any other reply
							// counts as a failed read.
							this.currentOPState = OutputState.outputDisabled;
						}
						else
							lastCmdOkay = false;
					}
				}

			}
		}

		@Override
		public void executeGUIUpdate() {
			if(this.lastCmdOkay) {
				// Compares against the outer field, so a state already set through setSwitchState
				// is not redrawn.
				if(currentOutputState != this.currentOPState) {
					SimpleVoltageSwitch.this.uiRef.setSwitchState(this.currentOPState);
					// update the current state object variable for other potential consumers
					currentOutputState = this.currentOPState;
				}
			}
			// Completion is signalled even after a failed read, so anything waiting on the update
			// is not left blocked.
			guiUpdateComplete(this.guiUpdateCompleteProperty);
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return this.guiUpdateCompleteProperty;
		}	
	}
}
