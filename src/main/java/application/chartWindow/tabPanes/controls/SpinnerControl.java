/*
 * Connects an integer Spinner to a device setting in both directions. init() registers a repeating
 * poll that reads the setting with pollCommand, strips units, parses an integer and writes it into
 * the spinner during the GUI update. Any change of the spinner's value queues an interactive
 * action that sends actionCommand followed by the value. The action then publishes that value to
 * the virtual device state under pollCommand, and stateChange applies updates to that key made by
 * other senders. isActionEnabled gates both the value listener and the action itself.
 */
package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;

import application.chartWindow.tabPanes.validators.TextFieldValidator;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;
import zenteRix.virtualDevice.VirtualDeviceStateChange;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.javafx.AlphaNumericTextFormatter;

public class SpinnerControl  extends DeviceControl implements VirtualDeviceStateChange {
    protected final DeviceConnection deviceConnection;
    protected Spinner<Integer> spinner;
    protected int minValue;
    protected int maxValue;
    protected int initialValue;
    protected boolean isEditable;
    protected TextFieldValidator textfieldValidator;
    protected String pollCommand;
    protected String actionCommand;

    private SpinnerControlPoll poll;
    private DataPollEntry pollHandler;
    private SpinnerControlAction action;
    private DataPollEntry actionHandler;
    private DataPollEntry responseHandler;
    
    public SpinnerControl(VirtualDevice virtualDevice, Spinner<Integer> spinner, int minValue, int maxValue, int initialValue, boolean isEditable, TextFieldValidator textfieldValidator, String pollCommand, String actionCommand, boolean isPollEnabled, boolean isActionEnabled) {
        super(virtualDevice);
        deviceConnection = virtualDevice.getDeviceConnection();
        
        this.spinner = spinner;
        // Set before init() adds the value listener, so the initial value queues no action.
        this.spinner.getValueFactory().setValue(initialValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.initialValue = initialValue;
        this.isEditable = isEditable;
        this.textfieldValidator = textfieldValidator;
        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        // Both flags are inherited from DeviceControl and are read by the listener and the
        // handlers at run time, so later changes take effect immediately.
        this.isPollEnabled = isPollEnabled;
        this.isActionEnabled = isActionEnabled;
              
        init();
    }
        
    protected void init() {
        poll = new SpinnerControlPoll(this);
        pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
        
        action = new SpinnerControlAction(this);
        actionHandler = new DataPollEntry(action, false, null);
        responseHandler = new DataPollEntry(poll, false, null);
        
        // Only the poll entry is registered for repeated polling; the action entry is queued once
        // per value change.
        deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
        
        spinner.valueProperty().addListener(new ChangeListener<Number>() {
            @Override 
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                if(!isActionEnabled) {
                    return;
                }
                
                int value = newValue.intValue();
                // Stored in an AtomicInteger that executePoll reads later, so if several changes
                // land before the action runs, the latest value is the one sent.
                action.requestedValue.set(value);
                deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
            }
        });
        
        if(isEditable) {
            if(!spinner.isEditable()) {
                spinner.setEditable(true);
            }

            spinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
                //commit value on focus lost
                if (newValue == false) {
                    // A zero-step increment leaves the value as is but commits any typed editor
                    // text, so the value listener sees it.
                    spinner.increment(0); // won't change value, but will commit editor 
                }
            });
        }
        
        // Restricts what can be typed into the spinner's editor.
        spinner.getEditor().setTextFormatter(new AlphaNumericTextFormatter());
        
        // Registers this control so stateChange receives device state updates.
        virtualDevice.getVirtualDeviceState().addListener(this); 
    }

    /**
     * Writes only when the value differs, so an unchanged value does not fire the value listener
     * or queue an action.
     */
    public void setValue(int newValue) {
        int currentValue = spinner.getValueFactory().getValue();
        
        if(newValue != currentValue) {
            spinner.getValueFactory().setValue(newValue);
        }
    }
    
    /**
     * The value listener runs during setValue while the flag is false, so no action is queued.
     * Afterwards the flag is set to true, not restored to its earlier value.
     */
    public void setValueNoAction(int newValue) {
        isActionEnabled = false;
        setValue(newValue);
        isActionEnabled = true;
    }

    @Override
    public void stateChange(Object sender, String key, String value) {
        // Skips updates this control published itself, such as the one from the action below, and
        // compares keys ignoring case, so a key of "ABC" matches a pollCommand of "abc".
        if(this != sender && key.toLowerCase().equals(pollCommand.toLowerCase())) {
            
            Integer parsedValue = Utilities.toInteger(value);
            // Values that Utilities.toInteger cannot parse are ignored and the spinner keeps its
            // value.
            if(parsedValue == null) {
                return;
            }
            
            setValue(parsedValue);
        }
    }

    /**
     * executePoll runs the device query and stores the result; executeGUIUpdate later applies it.
     * The two share lastCmdOkay and currentValue between those calls.
     */
    class SpinnerControlPoll implements DataPollEntry.DataPollEntryHandler {
        private CmdStruct cmd = new CmdStruct();
        private IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        boolean lastCmdOkay = false;
        private SpinnerControl spinnerControl;
        private int currentValue;
        
        public SpinnerControlPoll(SpinnerControl spinnerControl) {
            this.spinnerControl = spinnerControl;
        }
        
        @Override 
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
           
            if(!isPollEnabled) {
                    return;
            }
            
            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            // The assignment records success for executeGUIUpdate; on success the first response
            // line holds the value.
            if(lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd)) {
                String line = cmd.response.get(0);
                line = ScalableUnits.removeUnits(line);
                try {
                    currentValue = Integer.parseInt(line);
                } catch (NumberFormatException exception) {
                    // Text that is not an integer after unit removal becomes 0 and is still
                    // applied, because lastCmdOkay is already true; for example "abc" sets the
                    // spinner to 0.
                    currentValue = 0;
                }
            }
        }
        
        @Override
        public void executeGUIUpdate() {
            if(lastCmdOkay) {
                setValue(currentValue);
            }
            
            // Completion is signalled even after a failed poll, so whatever waits on this property
            // is not left waiting.
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }
    
    /**
     * Sends the requested value and then broadcasts it; it has no GUI work and so no completion
     * property.
     */
    class SpinnerControlAction implements DataPollEntry.DataPollEntryHandler {
        private CmdStruct cmd = new CmdStruct();
        private SpinnerControl spinnerControl;
        protected AtomicInteger requestedValue = new AtomicInteger();
        
        public SpinnerControlAction(SpinnerControl spinnerControl) {
            this.spinnerControl = spinnerControl;
        }
        
        @Override 
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
        
            if(!isActionEnabled) {
                    return;
            }

            // The command is the action command, a space and the value; for example, an action
            // command "X" and value 42 give "X 42" before makeDeviceCmdString.
            cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + requestedValue.get());
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            // Logging happens only when the device returned at least one line.
            if(!cmd.response.isEmpty()) {
                String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
                String methodName = "SpinnerControlAction.executePoll()";
                DebugUtil.devDebugMsgln(msg);
                AppProperties.getInstance().getQPSLogger().logToDefault(spinnerControl, methodName, Level.INFO, msg);
            }
            
            // Published whatever the response was, with this control as sender, so its own
            // stateChange skips it while other listeners on pollCommand are updated.
            virtualDevice.getVirtualDeviceState().setDeviceStateProperty(spinnerControl, pollCommand, Integer.toString(requestedValue.get()));
        }
        
        @Override
        public void executeGUIUpdate() {}

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return null;
        }
    }
}
