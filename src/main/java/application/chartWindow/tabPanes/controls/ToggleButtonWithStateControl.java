/*
 * Builds a toggle button paired with a disabled state button that mirrors its selection using the
 * configured text and style, laid out in a 150-pixel-wide HBox. Changing the toggle queues each
 * command of the matching on or off list on the device connection's data poll as an interactive
 * entry, and records "on" or "off" in the virtual device state under the poll command key. A
 * separate poll entry, registered once in init, sends the poll command and, when the two-line
 * response succeeds, hands the response to the poll callback during its GUI update step. The
 * isEnabled flag gates both action and poll execution, while reIssueCmd only decides whether
 * action commands are queued.
 */
package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;
import RenlaTra.DeviceResponseObject;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;
import norroRen.UIDefaults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

public class ToggleButtonWithStateControl extends DeviceControl {
    private HBox outputEnableHBox;
    private ToggleButtonStateControlSetup controlSetup;
    protected final DeviceConnection deviceConnection;
    protected ToggleButton toggleButton, toggleStateButton;
    /**
     * Each list is walked in order on a selection change; the single-command constructor wraps
     * each string in a one-element list, while the list constructor stores the caller's lists
     * themselves, so later changes to them alter what is sent.
     */
    private List<String> selectedActionCommands, notSelectedActionCommands;
    private String pollCommand;

    private ControlCallback actionCommandControlCallback, pollCommandControlCallback;
    /**
     * Checked at the start of both handlers' executePoll; when false, already queued actions and
     * scheduled polls return without touching the device.
     */
    private boolean isEnabled = true;
    /**
     * When false, a selection change still writes the virtual device state and pauses, but queues
     * no action command.
     */
    private boolean reIssueCmd = true;

    private ButtonControlAction action;
    /**
     * One entry is reused for every action command; only action.requestedValue changes between
     * queueings.
     */
    private DataPollEntry actionHandler;
    private ButtonControlPoll poll;
    private DataPollEntry pollHandler;
    private DataPollEntry responseHandler;

    public ToggleButtonWithStateControl(VirtualDevice virtualDevice, String selectedActionCommand, String notSelectedActionCommand, String pollCommand, ControlCallback actionCommandControlCallback, ControlCallback pollCommandControlCallback, ToggleButtonStateControlSetup controlSetup){
        super(virtualDevice);
        this.deviceConnection = virtualDevice.getDeviceConnection();
        this.controlSetup = controlSetup;
        this.selectedActionCommands = new ArrayList<>();
        this.selectedActionCommands.add(selectedActionCommand);
        this.notSelectedActionCommands = new ArrayList<>();
        this.notSelectedActionCommands.add(notSelectedActionCommand);
        this.pollCommand = pollCommand;
        this.actionCommandControlCallback = actionCommandControlCallback;
        this.pollCommandControlCallback = pollCommandControlCallback;
        this.controlSetup = controlSetup;
        // build must run before init, because init attaches a listener to toggleButton, which
        // build creates.
        build();
        init();
    }

    public ToggleButtonWithStateControl(VirtualDevice virtualDevice, List<String> selectedActionCommands, List<String> notSelectedActionCommands, String pollCommand, ControlCallback actionCommandControlCallback, ControlCallback pollCommandControlCallback, ToggleButtonStateControlSetup controlSetup){
        super(virtualDevice);
        this.deviceConnection = virtualDevice.getDeviceConnection();
        this.selectedActionCommands = selectedActionCommands;
        this.notSelectedActionCommands = notSelectedActionCommands;
        this.pollCommand = pollCommand;
        this.actionCommandControlCallback = actionCommandControlCallback;
        this.pollCommandControlCallback = pollCommandControlCallback;
        this.controlSetup = controlSetup;
        build();
        init();
    }


    private void build() {
        // ---- Button Control
        toggleButton = new ToggleButton();
        // Min and pref are set to the same value so the layout cannot shrink the button below the
        // configured size.
        toggleButton.setMinWidth(controlSetup.toggleButtonWidth);
        toggleButton.setPrefWidth(controlSetup.toggleButtonWidth);
        toggleButton.setMinHeight(controlSetup.toggleButtonHeight);
        toggleButton.setPrefHeight(controlSetup.toggleButtonHeight);

        ImageView imageView = new ImageView(controlSetup.toggleButtonImage);
        toggleButton.setGraphic(imageView);

        // ---- Button State Control
        toggleStateButton = new ToggleButton();
        // The state button only displays the state; disabling it stops the user from toggling it
        // directly.
        toggleStateButton.setDisable(true);

        toggleStateButton.setMinWidth(controlSetup.toggleStateButtonWidth);
        toggleStateButton.setPrefWidth(controlSetup.toggleStateButtonWidth);
        toggleStateButton.setMinHeight(controlSetup.toggleStateButtonHeight);
        toggleStateButton.setPrefHeight(controlSetup.toggleStateButtonHeight);

        // Runs before either selection listener is attached, so the initial state sets text and
        // style only, and sends no command and writes no device state.
        setSelected(controlSetup.initiallySelected);

        // Mirrors every later selection change onto the state button, including its own selected
        // flag, which setSelected does not touch.
        toggleButton.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if(newValue){
                toggleStateButton.setSelected(true);
                toggleStateButton.setText(controlSetup.toggleStateButtonSelectedText);
                toggleStateButton.setStyle(controlSetup.toggleStateButtonSelectedStyle);
            }else{
                toggleStateButton.setSelected(false);
                toggleStateButton.setText(controlSetup.toggleStateButtonUnselectedText);
                toggleStateButton.setStyle(controlSetup.toggleStateButtonUnselectedStyle);
            }
        });

        // Container
        outputEnableHBox = new HBox();
        // Pref and max both set to 150 cap the container width whatever the configured button
        // widths are.
        outputEnableHBox.setPrefWidth(150);
        outputEnableHBox.setMaxWidth(150);
        outputEnableHBox.setSpacing(5);
        outputEnableHBox.getChildren().addAll(toggleButton, toggleStateButton);
    }

    private void init(){
        // Passed to setDeviceStateProperty as the owner of the state entry written on each
        // selection change.
        ToggleButtonWithStateControl thisControl = this;
        action = new ButtonControlAction(thisControl);
        actionHandler = new DataPollEntry(action, false, null);

        toggleButton.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            // Only a false-to-true change takes the "on" path; every other change, including
            // true-to-false, sends the off commands.
            if(oldValue == false && newValue == true){
                for ( String selectedActionCommand : this.selectedActionCommands )
                {
                    if ( reIssueCmd )
                    {
                        action.requestedValue.set(selectedActionCommand);
                        // The entry is queued, not run here; it reads requestedValue when it
                        // executes, so the value present at that moment is what gets sent.
                        deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
                    }
                    // The state is written once per command, so a two-command list writes "on"
                    // twice.
                    virtualDevice.getVirtualDeviceState().setDeviceStateProperty(thisControl, pollCommand, "on");
                    // Pauses 200 ms after each command inside the listener, so a three-command
                    // list holds the caller for about 600 ms; an interrupt just ends that pause
                    // early.
                    try {Thread.sleep(200);}catch (InterruptedException e){}

                }
            }
            else{
                for ( String notSelectedActionCommand : this.notSelectedActionCommands )
                {
                    if ( reIssueCmd )
                    {
                        action.requestedValue.set(notSelectedActionCommand);
                        deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
                    }
                    virtualDevice.getVirtualDeviceState().setDeviceStateProperty(thisControl, pollCommand, "off");
                    try {Thread.sleep(200);}catch (InterruptedException e){}

                }
            }
        });

        // pollHandler and responseHandler wrap the same ButtonControlPoll; only pollHandler is
        // registered below.
        poll = new ButtonControlPoll(this);
        pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
        responseHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());

        deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
    }

    public HBox getoutputEnableHBox() {
        return outputEnableHBox;
    }

    public ToggleButton getToggleButton() {
        return toggleButton;
    }

    public void setEnabled(boolean isEnabled){
        this.isEnabled = isEnabled;
    }

    /**
     * Changing the selection here fires the init listener, so commands are sent unless reIssueCmd
     * is false; text and style are also set directly so they are right even when the selection is
     * unchanged.
     */
    public void setSelected(boolean isSelected){

        if(isSelected){
            toggleButton.setSelected(true);
            toggleStateButton.setText(controlSetup.toggleStateButtonSelectedText);
            toggleStateButton.setStyle(controlSetup.toggleStateButtonSelectedStyle);
        }else{
            toggleButton.setSelected(false);
            toggleStateButton.setText(controlSetup.toggleStateButtonUnselectedText);
            toggleStateButton.setStyle(controlSetup.toggleStateButtonUnselectedStyle);
        }
    }

    /**
     * Any OutputState other than outputOn or outputOff leaves the control as it is.
     */
    public void setSelected(UIDefaults.OutputState opState){
        if(opState == UIDefaults.OutputState.outputOn){
            setSelected(true);
        }else if(opState == UIDefaults.OutputState.outputOff){
            setSelected(false);
        }
    }

    public boolean getIsSelected(){
        return toggleButton.isSelected();

    }

    /**
     * Only the toggle is affected; the state button stays disabled from build onward.
     */
    public void setDisabled(boolean disable){
        toggleButton.setDisable(disable);
    }

    public void setReIssueCmd(boolean reIssueCmd) { this.reIssueCmd = reIssueCmd; }


    /**
     * Split across two calls: executePoll talks to the device and stores the outcome in cmd and
     * lastCmdOkay, then executeGUIUpdate reads those fields to call back.
     */
    class ButtonControlPoll implements  DataPollEntry.DataPollEntryHandler{
        CmdStruct cmd = new CmdStruct();
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        boolean lastCmdOkay = false;
        private ToggleButtonWithStateControl toggleButtonWithStateControl;
        private String currentValue;

        public ButtonControlPoll(ToggleButtonWithStateControl toggleButtonWithStateControl){
            this.toggleButtonWithStateControl = toggleButtonWithStateControl;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            if(isEnabled == false)
                return;
            // cmd is reused between polls; clearing its response keeps a previous reply from being
            // read as the new one.
            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            // The assignment inside the condition records success for executeGUIUpdate; on failure
            // currentValue keeps the last good reply, so the log below shows that older value.
            if (lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd))
            {
                var str = cmd.response.get(0);
                currentValue = str;
            }

            String msg = "Cmd: " + cmd.command + ", Res: " + currentValue;
            String methodName = "ToggleButtonWithStateControl.ButtonControlPoll.executePoll()";
            DebugUtil.devDebugMsgln(msg);
            AppProperties.getInstance().getQPSLogger().logToDefault(toggleButtonWithStateControl, methodName, Level.INFO, msg);
        }

        @Override
        public void executeGUIUpdate() {
            // A failed poll gives no callback, but completion is still signalled below.
            if (lastCmdOkay) {
                DeviceResponseObject devResObj = new DeviceResponseObject(cmd);
                pollCommandControlCallback.pollCallback(devResObj);
            }

            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty(){
            return guiUpdateCompleteProperty;
        }
    }

    /**
     * Sends whichever command the selection listener last stored in requestedValue; it has no GUI
     * step.
     */
    class ButtonControlAction implements  DataPollEntry.DataPollEntryHandler{
        CmdStruct cmd = new CmdStruct();
        private ToggleButtonWithStateControl toggleButtonWithStateControl;
        /**
         * Written by the selection listener and read when the queued entry runs, held in an
         * AtomicReference because the write and the read happen at different times.
         */
        protected AtomicReference<String> requestedValue = new AtomicReference<>();

        public ButtonControlAction(ToggleButtonWithStateControl toggleButtonWithStateControl){
            this.toggleButtonWithStateControl = toggleButtonWithStateControl;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            if(isEnabled == false)
                return;

            // With isEnabled false the queued command is dropped, not retried.
            cmd.command = deviceConnection.makeDeviceCmdString(requestedValue.get());
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            // The reply is not checked for success; it is only logged, as its first line or "no
            // response" when empty.
            String msg = "Cmd: " + cmd.command + ", Res: " + (cmd.response.isEmpty() ? "no response" : cmd.response.get(0));
            String methodName = "ToggleButtonWithStateControl.ButtonControlAction.executePoll()";
            DebugUtil.devDebugMsgln(msg);
            AppProperties.getInstance().getQPSLogger().logToDefault(toggleButtonWithStateControl, methodName, Level.INFO, msg);
        }

        @Override
        public void executeGUIUpdate() {

        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty(){
            return null;
        }
    }

}
