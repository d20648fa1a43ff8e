/*
 * Connects a TextField to a device setting as free text. init() registers a repeating poll that
 * reads pollCommand, strips units from the first response line and writes it into the field on the
 * GUI update. When the field loses focus or Enter is released, the trimmed text goes through the
 * optional validator. Accepted text is queued as an interactive action sending actionCommand plus
 * the text, together with an interactive-response entry wrapping the same poll handler. Rejected
 * text turns the field's border red and sends nothing.
 */
package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;

import application.chartWindow.tabPanes.validators.TextFieldValidator;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.ScalableUnits;

public class TextFieldControl extends DeviceControl {
    protected final DeviceConnection deviceConnection;
    protected TextField textField;
    protected TextFieldValidator textfieldValidator;
    private String pollCommand;
    private String actionCommand;
    
    private TextFieldControlPoll poll;
    private DataPollEntry pollHandler;
    private TextFieldControlAction action;
    private DataPollEntry actionHandler;
    private DataPollEntry responseHandler;
    
    public TextFieldControl(VirtualDevice virtualDevice, TextField textField, String initialText, TextFieldValidator textfieldValidator, String pollCommand, String actionCommand) {
        super(virtualDevice);
        deviceConnection = virtualDevice.getDeviceConnection();
        
        this.textField = textField;
        // Set before listeners are attached, so the initial text sends nothing.
        this.textField.setText(initialText);
        this.textfieldValidator = textfieldValidator;  
        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        
        init();    
    }
    
    private void init() {
        poll = new TextFieldControlPoll();
        pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
        
        action = new TextFieldControlAction(this);
        actionHandler = new DataPollEntry(action, false, null);
        responseHandler = new DataPollEntry(poll, false, null);
        
        // Only the poll entry repeats; the action and response entries are queued per commit.
        deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
        
        // Always made editable, whatever the field was configured with.
        textField.setEditable(true);
        
        textField.focusedProperty().addListener(new ChangeListener<Boolean>(){
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(!newValue) { // send the value when focus is lost
                    String value = textField.getText().trim();
                    
                    if(textfieldValidator != null)  {
                        // The validator may return changed text; null means the input was
                        // rejected.
                        value = textfieldValidator.validateUserInput(value);
                        if(value == null) {
                            textField.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                            return;
                        }
                        // Clears the red style left by an earlier rejection once input passes.
                        textField.setStyle(null);
                    }

                    // The value is stored before the entries are queued, and the action is queued
                    // before the response entry that wraps the poll handler.
                    action.requestedValue.set(value);
                    deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
                    deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
                }
            }
        });

        // Same commit path as focus loss, triggered when the Enter key is released.
        textField.setOnKeyReleased((KeyEvent event) -> {
            
            if(event.getCode() == KeyCode.ENTER) {
                String value = textField.getText().trim();
                if(textfieldValidator != null) {
                    value = textfieldValidator.validateUserInput(value);
                    if(value == null) {
                        textField.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                        return;
                    }
                    textField.setStyle(null);
                }

                action.requestedValue.set(value);
                deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
                deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
            }   
        });
    }
    
    /**
     * Unlike the spinner poll, this has no enable check and keeps the value as text instead of
     * parsing a number.
     */
    class TextFieldControlPoll implements DataPollEntry.DataPollEntryHandler {
        CmdStruct cmd = new CmdStruct();
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        boolean lastCmdOkay = false;
        private String currentValue;
        
        @Override 
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            
            if(lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd)) {
                String line = cmd.response.get(0);
                line = ScalableUnits.removeUnits(line);
                currentValue = line;
            }
        }
        
        @Override
        public void executeGUIUpdate() {
            if(lastCmdOkay) {
                // Failed polls leave the field's current text untouched.
                textField.setText(currentValue);
            }
            
            // Signalled on every GUI update, whether or not the poll succeeded.
            guiUpdateComplete(guiUpdateCompleteProperty); 
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }
    
    class TextFieldControlAction implements DataPollEntry.DataPollEntryHandler {
        CmdStruct cmd = new CmdStruct();
        private TextFieldControl textFieldControl;
        /**
         * Holds the latest committed text; it is always set before the action is queued, so
         * executePoll sends that text.
         */
        protected AtomicReference<String> requestedValue = new AtomicReference<String>();
        
        public TextFieldControlAction(TextFieldControl textFieldControl) {
            this.textFieldControl = textFieldControl;
        }
        
        @Override 
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // For example, an action command "X" and text "abc" give "X abc" before
            // makeDeviceCmdString.
            cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + requestedValue.get());
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            // Logged only when the device answered with at least one line.
            if(!cmd.response.isEmpty()) {
                String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
                String methodName = "TextFieldControlAction.executePoll()";
                DebugUtil.devDebugMsgln(msg);
                AppProperties.getInstance().getQPSLogger().logToDefault(textFieldControl, methodName, Level.INFO, msg);
            }
        }
        
        @Override
        public void executeGUIUpdate() {
            
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return null;
        }
    }
}
