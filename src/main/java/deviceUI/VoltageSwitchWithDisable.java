/*
 * Drives a device output's on/off toggle, including a disabled state in which the user must choose
 * an output mode before powering up. On a live connection a VoltageSwitchPoll entry is registered
 * for repeated polling. It reads the output mode and, when the mode string is not recognised, the
 * power state, then applies the result to the toggle, the stored output state and the supply's
 * current mode. Pressing the toggle either queues a power UP or DOWN command through
 * VoltageSwitchAction, or, when the last poll found the output disabled, asks for a mode from the
 * linked channel names and queues it through ModeSwitchSend. Either path is followed by a re-run
 * of the same poll handler to read the result back.
 */
package deviceUI;

import RenlaTra.CmdStruct;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;
import norroRen.DeviceDataPoll;
import norroRen.UIDefaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import properties.AppProperties;

import zenteRix.virtualDevice.VConfiguredSupplyChannel;
import zenteRix.virtualDevice.VSupply;
import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.listeners.QChangeHandler;
import src.com.quarch.utils.listeners.QChangeListener;

public class VoltageSwitchWithDisable extends DeviceUIBase<SimpleVoltageSwitchUI> implements
        UIBaseIF {

    // ***********************************************************************
    // * Members Variables
    // ***********************************************************************
    protected Map<String, String> onStringMap = UIDefaults.getVoltageONStrings();
    /**
     * Both maps are looked up with the upper-cased first reply line of run:power?, and only
     * whether a key is found matters, so replies that differ only in case resolve to the same
     * entry.
     */
    protected Map<String, String> offStringMap = UIDefaults.getVoltageOFFStrings();

    protected String outputDisabledStr = "Disabled";

    /**
     * The power command entry is not polled; sendStateCommand queues it on demand for each toggle.
     */
    private VoltageSwitchAction voltageSwitchAction;
    private DataPollEntry voltageSwitchActionHandler;

    /**
     * One instance backs the repeating poll, the read-back after a toggle and the read-back after
     * a mode change, so all three write the same state fields.
     */
    private VoltageSwitchPoll voltageSwitchPoll;
    private DataPollEntry voltageSwitchPollHandler;

    /**
     * A single instance whose mode and channel fields are overwritten by each dialog choice just
     * before its entry is queued.
     */
    private ModeSwitchSend modeSwitchSend;
    private DataPollEntry modeSwitchSendHandler;

    /**
     * Null until a successful poll GUI update or a setSwitchState call; its value decides the
     * direction of the next toggle.
     */
    private UIDefaults.OutputState deviceCurrentOutputState;

    protected DataPollEntry voltageSwitchResponseHandler;

    /**
     * Captured once in init; the current-mode getter and setter below go through it.
     */
    private VSupply vSupplyRef;

    // ***********************************************************************
    // * Listener info-dependancies
    // ***********************************************************************
    private QChangeHandler<UIDefaults.OutputState> outputStateChangeHandler = new QChangeHandler<>();


    // ***********************************************************************
    // * Constructors
    // ***********************************************************************
    public VoltageSwitchWithDisable(VirtualDevice virtualDevice) {
        super(virtualDevice, SimpleVoltageSwitchUI.class.getSimpleName());
        init();
    }

    // ********************************************************************************************

    public VoltageSwitchWithDisable(VirtualDevice virtualDevice, SimpleVoltageSwitchUI simpleVoltageSwitchUI) {
        super(virtualDevice, SimpleVoltageSwitchUI.class.getSimpleName());
        // uiRef is assigned before init so that the button wiring done during a live connection
        // reaches this view.
        this.uiRef = simpleVoltageSwitchUI;
        init();
    }

    public ToggleButton getbtnOutputOnOff() {
        return uiRef.btnOutputOnOff;
    }

    // ********************************************************************************************

    @Override
    public void setEnabled(boolean enable) {
        // The button's disable flag is the inverse of enable, and it is set before the base class
        // applies its own handling.
        uiRef.btnOutputOnOff.setDisable(!enable);
        super.setEnabled(enable);
    }

    @Override
    public void setHidden(boolean hide) {
        // The whole output control box is hidden, not just the button.
        setManagedNodeHidden(uiRef.hboxOutputControls, hide);
        super.setHidden(hide);
    }

    @Override
    public int actionArchive(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) {
        // Switching the chart to archive mode hides the controls; 0 is the only value this
        // override returns.
        setHidden(true);
        return 0;
    }

    // ********************************************************************************************
    private void init() {
        // The supply is fetched before the live check, so the mode accessors work even without a
        // live connection.
        vSupplyRef = virtualDeviceRef.getVSupply();

        // Without a live connection no handler is built and this class attaches no action to the
        // button.
        if (isLiveConnection()) {
            initLiveConnection();
        }

    }

    // ********************************************************************************************
    private void initLiveConnection() {

        // VoltageSwitchPoll (Get Info)
        voltageSwitchPoll = new VoltageSwitchPoll(this, getVirtualDevice());
        // This is the only entry created with true, and the only one added as a repeating data
        // poll, which happens last, after every other handler exists.
        voltageSwitchPollHandler = new DataPollEntry(voltageSwitchPoll, true, deviceConnectionRef.getDeviceDataPoll());

        // VoltageSwitchAction (Send Command)
        voltageSwitchAction = new VoltageSwitchAction(this, getVirtualDevice());
        // Built without a data poll reference; sendStateCommand queues it on the connection's data
        // poll each time.
        voltageSwitchActionHandler = new DataPollEntry(voltageSwitchAction, false, null);

        // voltageSwitchResponseHandler (Get confirmation of command) - just a command handler with a VoltageSwitchPoll run method to decode
        voltageSwitchResponseHandler = new DataPollEntry(voltageSwitchPoll, false, null);

        // ActionEvent Buttons
        setActionEvents(deviceConnectionRef.getDeviceDataPoll());

        // modeSwitchSend (Send the mode)
        modeSwitchSend = new ModeSwitchSend(this, getVirtualDevice());
        // Created once and reused for every dialog choice.
        modeSwitchSendHandler = new DataPollEntry(modeSwitchSend, false, deviceConnectionRef.getDeviceDataPoll());

        // Start polling with VoltageSwitchPoll
        deviceConnectionRef.getDeviceDataPoll().addAsDataPoll(voltageSwitchPollHandler);


    }

    // ********************************************************************************************
    private void setActionEvents(DeviceDataPoll deviceDataPoll) {

        // The handler reads voltageSwitchPoll, voltageSwitchAction and modeSwitchSend only when
        // clicked, so they need not exist yet when it is attached.
        uiRef.btnOutputOnOff.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                VSupply vSupplyRef = virtualDeviceRef.getVSupply();


                // The disabled check uses the poll's last decoded state. The toggle branch instead
                // uses deviceCurrentOutputState, which changes only in the GUI step after a
                // successful poll.
                if (voltageSwitchPoll.getVspCurrentOPState() == UIDefaults.OutputState.outputDisabled) {
                    Map<String, List<VConfiguredSupplyChannel>> linkedChanMap = virtualDeviceRef.getVSupply().getLinkedChannels();

                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

                    alert.setTitle("Output Mode Select");
                    alert.setHeaderText("Warning: Unable to identify voltage mode");

                    String userMessage = "No output device connected, or the attached device does not support intelligent features.\r\r" +
                                            "Please select the desired output mode and press the ON button again to power up the device.\r";
                    alert.setContentText(userMessage);

                    List<ButtonType> buttons = new ArrayList<>();
                    List<VConfiguredSupplyChannel> linkedChanList = null;

                    // get a channel list to send commands to
                    for (String key : linkedChanMap.keySet()) {
                        List<VConfiguredSupplyChannel> chanList = linkedChanMap.get(key);

                        // Each group of two or more channels adds one button per channel name, in
                        // list order, and single-channel groups add none. For example, a map
                        // holding one group [A, B] gives the buttons A, B and then Cancel.
                        if (chanList.size() > 1) { // we don't want single channel outputs
                            buttons.add(new ButtonType(chanList.get(0).getName()));
                            for (int i = 1; i < chanList.size(); i++) {
                                buttons.add(new ButtonType(chanList.get(i).getName()));
                            }
                            // Only the last qualifying group is kept, and the chosen button's
                            // index is looked up in it.
                            linkedChanList = chanList;
                        }

                    }

                    // add a Cancel button
                    buttons.add(new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE));

                    // This replaces the dialog's default buttons; if no group qualified, Cancel is
                    // the only choice.
                    alert.getButtonTypes().setAll(buttons);

                    // Blocks until the user picks a button.
                    Optional<ButtonType> result = alert.showAndWait();

                    int btnIdx = 0;

                    // Buttons are compared by identity and btnIdx counts every button. With
                    // buttons A, B, Cancel, a press on B reaches index 1 and picks channel B,
                    // while Cancel returns before any command is queued.
                    for(ButtonType bt : buttons) {
                        if (result.get() == bt) {
                            if (bt.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE) {
                                return;
                            }
                            sendChannelMode(bt.getText(), linkedChanList.get(btnIdx)); // assume idxes line up
                        }
                        btnIdx++;
                    }

                } else { // normal toggle output
                    // Sends the opposite of the stored state: off gives power UP, on gives power
                    // DOWN, and disabled sends nothing.
                    voltageSwitchAction.toggleAndSend(getDeviceCurrentOutputState());

                    // Reruns the poll after the command so the toggle shows what the device now
                    // reports.
                    deviceDataPoll.addAsInteractiveResponse(voltageSwitchResponseHandler);
                }

            }

            // Both fields must be written before the entry is queued, because executePoll reads
            // them when it runs.
            private void sendChannelMode(String mode, VConfiguredSupplyChannel vSupplyChannel) {
                modeSwitchSend.mode = mode;
                modeSwitchSend.channel = vSupplyChannel;

                // A fresh read-back entry wraps the same poll handler, so the result updates the
                // state used by the repeating poll.
                DataPollEntry modeSwitchConfirm = new DataPollEntry(voltageSwitchPoll, false, deviceConnectionRef.getDeviceDataPoll());
                // The mode command is queued before its read-back entry.
                deviceDataPoll.addAsInteractive(modeSwitchSendHandler);
                deviceDataPoll.addAsInteractiveResponse(modeSwitchConfirm);

            }

        });

    }

    // ########################################################################################################################
    // G & S
    //
    public UIDefaults.OutputState getDeviceCurrentOutputState() {
        return deviceCurrentOutputState;
    }

    public void setDeviceCurrentOutputState(UIDefaults.OutputState deviceCurrentOutputState) {
        this.deviceCurrentOutputState = deviceCurrentOutputState;
    }

    protected String getDeviceCurrentOPMode() {
        return vSupplyRef.getCurrentOPMode();
    }

    protected void setDeviceCurrentOPMode(String deviceCurrentOPMode) {
        vSupplyRef.setCurrentOPMode(deviceCurrentOPMode);
    }

    /**
     * Returns the same field as getDeviceCurrentOutputState.
     */
    public UIDefaults.OutputState getSwitchState() {
        return deviceCurrentOutputState;
    }

    /**
     * Only on or off can be set here; a disabled or unknown state cannot be reached through this
     * method.
     */
    public void setSwitchState(boolean isOn) {
        uiRef.setSwitchState(isOn);

        if (isOn) {
            deviceCurrentOutputState = UIDefaults.OutputState.outputOn;
        } else {
            deviceCurrentOutputState = UIDefaults.OutputState.outputOff;
        }
    }

    public TextField gettfOutputStatus() { return uiRef.tfOutputStatus; }

    // ********************************************************************************************

    public void addOutputStateChangeListener(QChangeListener<UIDefaults.OutputState> cl) {
        outputStateChangeHandler.addListener(cl);
    }
    // ********************************************************************************************
    // Sends a command to change the output mode
    //
    class ModeSwitchSend implements DataPollEntry.DataPollEntryHandler {
        // parents etc
        private VoltageSwitchWithDisable voltageSwitchWithDisable;
        private VirtualDevice virtualDevice;

        /**
         * Written by sendChannelMode. mode is appended after one space, so a null mode would put
         * the text null into the command.
         */
        protected String mode;
        protected VConfiguredSupplyChannel channel;

        public ModeSwitchSend(VoltageSwitchWithDisable voltageSwitchWithDisable, VirtualDevice virtualDevice) {
            this.voltageSwitchWithDisable = voltageSwitchWithDisable;
            this.virtualDevice = virtualDevice;
        }

        /**
         * Counts completed GUI updates; each executeGUIUpdate call adds one.
         */
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        protected boolean lastCmdOkay;

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {

            // 1. Send mode to the device
            CmdStruct cmd = new CmdStruct();
            cmd.command = deviceConnectionRef.makeDeviceCmdString("conf:out:mode " + mode);
            deviceCommandInterface.executeCommand(cmd);
            // lastCmdOkay records the reply but does not gate the next step, which stores the sent
            // mode as the conf:out:mode? value either way.
            lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);

            // Update the virtual device state with the mode just sent
            virtualDevice.getVirtualDeviceState().setDeviceStateProperty(voltageSwitchWithDisable, "conf:out:mode?", mode);

        }

        @Override
        public void executeGUIUpdate() {

            guiUpdateCompleteProperty.set(guiUpdateCompleteProperty.get() + 1);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }
    // ********************************************************************************************
    // Sends a command to the device
    //
    class VoltageSwitchAction implements DataPollEntry.DataPollEntryHandler {
        // parents etc
        private VoltageSwitchWithDisable voltageSwitchWithDisable;
        private VirtualDevice virtualDevice;

        // commands
        CmdStruct cmd = new CmdStruct();
        private boolean lastCmdOkay;

        public VoltageSwitchAction(VoltageSwitchWithDisable voltageSwitchWithDisable, VirtualDevice virtualDevice) {
            this.voltageSwitchWithDisable = voltageSwitchWithDisable;
            this.virtualDevice = virtualDevice;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // cmd.command was set by toggleAndSend, and its response list was cleared by
            // sendStateCommand before this entry was queued. The log line reads the first response
            // line, so an empty reply list throws IndexOutOfBoundsException.
            deviceCommandInterface.executeCommand(cmd);

            // log the action
            String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
            String methodName = "VoltageSwitchWithDisable.executePoll()";
            AppProperties.getInstance().getQPSLogger().logToDefault(voltageSwitchWithDisable, methodName, Level.INFO, msg);

            // no gui update required
        }
        // called from another class to activate action
        public void toggleAndSend(UIDefaults.OutputState outputState) {

            // outputState must be non-null, since switching on a null enum throws
            // NullPointerException; unknown falls to default and sends nothing.
            switch (outputState) {
                case outputDisabled:
                    // no command sent
                    virtualDevice.getVirtualDeviceState().setDeviceStateProperty(voltageSwitchWithDisable, "run:power?", "disabled");
                    break;
                // The virtual device state is set to the expected result as soon as the command is
                // queued, before the device has replied.
                case outputOff:
                    cmd.command = deviceConnectionRef.makeDeviceCmdString("run:power UP");
                    sendStateCommand();
                    virtualDevice.getVirtualDeviceState().setDeviceStateProperty(voltageSwitchWithDisable, "run:power?", "on");
                    break;
                case outputOn:
                    cmd.command = deviceConnectionRef.makeDeviceCmdString("run:power DOWN");
                    sendStateCommand();
                    virtualDevice.getVirtualDeviceState().setDeviceStateProperty(voltageSwitchWithDisable, "run:power?", "off");
                    break;
                default:
                    break;
            }
        }

        private void sendStateCommand() {
            // cmd is reused for every toggle and executePoll reads its first response line, so the
            // previous reply is cleared here first.
            cmd.response.clear();
            deviceConnectionRef.getDeviceDataPoll().addAsInteractive(voltageSwitchActionHandler);
        }

        @Override
        public void executeGUIUpdate() {
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            // Returns null because this handler has no GUI step to report.
            return null;
        }
    }
    // ********************************************************************************************
    // Polls the device in loop mode
    //
    class VoltageSwitchPoll implements DataPollEntry.DataPollEntryHandler {
        // parents etc
        private VoltageSwitchWithDisable voltageSwitchWithDisable;
        private VirtualDevice virtualDevice;

        // commands
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();

        /**
         * One command object serves both queries, so each query clears its response list before
         * running.
         */
        CmdStruct cmd = new CmdStruct();
        boolean lastCmdOkay = false;

        // get/set vars
        UIDefaults.OutputState vspCurrentOPState = UIDefaults.OutputState.unknown;
        /**
         * Holds the raw mode reply when it is unrecognised, or the disabled string; the GUI step
         * passes it to the supply.
         */
        String vspCurrentOPMode = null;

        // ********************************************************************************************
        public VoltageSwitchPoll(VoltageSwitchWithDisable voltageSwitchWithDisable, VirtualDevice virtualDevice) {
            this.voltageSwitchWithDisable = voltageSwitchWithDisable;
            this.virtualDevice = virtualDevice;
        }

        // ********************************************************************************************
        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // 1. conf:out:mode?
            // 2. only an unrecognised mode string continues to the next command
            // 3. run:power?
            // 4. assess state and fill vars for the gui
            if( pollConfOutMode(deviceCommandInterface)) {
                pollRunPower(deviceCommandInterface);
            }

        }

        // ********************************************************************************************
        private boolean pollConfOutMode(DeviceCommandInterface deviceCommandInterface) {
            cmd.command = deviceConnectionRef.makeDeviceCmdString("conf:out:mode?");
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);

            // check result
            if (lastCmdOkay) {
                // The raw reply is stored in the virtual device state for any successful reply,
                // before it is decoded.
                virtualDevice.getVirtualDeviceState().setDeviceStateProperty(voltageSwitchWithDisable, "conf:out:mode?", cmd.response.get(0));

                UIDefaults.OutputState opState = UIDefaults.OutputState.fromString(cmd.response.get(0));
                // For any other recognised state the method returns false with lastCmdOkay still
                // true and the state fields unchanged, so the GUI step reapplies the previous
                // values.
                switch (opState) {
                    case outputDisabled:
                        vspCurrentOPState = UIDefaults.OutputState.outputDisabled;
                        vspCurrentOPMode = UIDefaults.OutputState.outputDisabled.asString();
                        return false; // skip the next command
                    case unknown:
                        vspCurrentOPMode = cmd.response.get(0); // could contain something we care about
                        return true;
                    default:
                        break;
                }
            }
            // Also reached when the command fails; lastCmdOkay is then false and the GUI step
            // changes nothing.
            return false;

        }

        // ********************************************************************************************
        private void pollRunPower(DeviceCommandInterface deviceCommandInterface) {
            cmd.command = deviceConnectionRef.makeDeviceCmdString("run:power?");
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);

            // check result
            if (lastCmdOkay) {
                // ON state is a little erratic in term of string response ON/On
                String value;
                // Upper-casing the reply makes the lookup case-insensitive, and the on map is
                // checked first.
                value = onStringMap.get(cmd.response.get(0).toUpperCase());
                if (value != null) {
                    vspCurrentOPState = UIDefaults.OutputState.outputOn;
                } else {
                    // Tried only when the on map misses. A reply that matches neither map and does
                    // not contain disabled clears lastCmdOkay, so the GUI step leaves the toggle
                    // and stored state alone.
                    value = offStringMap.get(cmd.response.get(0).toUpperCase());
                    if (value != null) {
                        vspCurrentOPState = UIDefaults.OutputState.outputOff;
                    } else {
                        // No ON/OFF value found, check whether the output is disabled
                        if (cmd.response.get(0).toLowerCase().contains("Disabled".toLowerCase())) {
                            // Matches any reply containing disabled in any letter case.
                            vspCurrentOPState = UIDefaults.OutputState.outputDisabled;
                        } else {
                            // Unknown
                            lastCmdOkay = false;
                        }
                    }
                }
            }
        }

        // ********************************************************************************************
        @Override
        public void executeGUIUpdate() {
            // lastCmdOkay reflects whichever query ran last in executePoll.
            if (lastCmdOkay) {
                UIDefaults.OutputState opState = getVspCurrentOPState();

                uiRef.setSwitchState(opState);
                setDeviceCurrentOutputState(opState);

                setDeviceCurrentOPMode(getVspCurrentOPMode());
            }

            // The completion count is raised even when nothing was applied.
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        // ********************************************************************************************
        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }

        // ********************************************************************************************
        // *
        // * G & S
        // *
        // ********************************************************************************************
        UIDefaults.OutputState getVspCurrentOPState() {
            return vspCurrentOPState;
        }

        String getVspCurrentOPMode() {
            return vspCurrentOPMode;
        }
    }
}
