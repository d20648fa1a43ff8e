package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;
import RenlaTra.CmdStructUtilities;

import application.userMessages.UserMessageDialog;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ChoiceBox;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

/**
 * Choice box wrapper that polls the device for the current selection and sends an action command when the
 * selection changes.
 */
public class ChoiceBoxControl extends DeviceControl implements ChangeListener<String> {

    protected final DeviceConnection deviceConnection;
    /**
     * The choice box we will manage.
     */
    protected ChoiceBox<String> choiceBox;
    /**
     * Poll command for this control.
     */
    private String pollCommand;
    /**
     * Action command for this control.
     */
    private String actionCommand;
    /**
     * Whether to populate the choice box if empty.
     */
    private boolean populateIfInitiallyEmpty;
    /**
     * Poll for this control.
     */
    private ChoiceBoxControlPoll poll;
    /**
     * Poll handler for this control.
     */
    private DataPollEntry pollHandler;
    /**
     * Action for this control.
     */
    private ChoiceBoxControlAction action;
    /**
     * Action handler for this control.
     */
    private DataPollEntry actionHandler;
    /**
     * Response handler for this control.
     */
    private DataPollEntry responseHandler;

    /**
     * Create a choice box control object.
     *
     * @param virtualDevice           The virtual device for this control (must not be {@code null}).
     * @param choiceBox               The choice box control (must not be {@code null}).
     * @param initialSelection        Initial selection (may be {@code null}).
     * @param pollCommand             Poll command. Not used if {@code isPollEnabled == false}. May be {@code null} or empty if not used.
     * @param actionCommand           Action command. Not used if {@code isActionEnabled == false}. May be {@code null} or empty if not used.
     * @param populateIfInitiallyEmpty Whether to populate empty choice box.
     * @param isPollEnabled           Whether polling is enabled for this control. If {@code false} then polling will be skipped.
     * @param isActionEnabled         Whether action command firing is enabled for this control. If {@code false} then action will be skipped.
     */
    public ChoiceBoxControl(final VirtualDevice virtualDevice, final ChoiceBox<String> choiceBox,
                            final String initialSelection,
                            final String pollCommand, final String actionCommand,
                            final boolean populateIfInitiallyEmpty,
                            final boolean isPollEnabled, final boolean isActionEnabled) {
        super(virtualDevice);

        this.deviceConnection = virtualDevice.getDeviceConnection();

        this.choiceBox = choiceBox;

        // The initial value is set before init() registers the change listener, so it never queues
        // an action command to the device.
        if (initialSelection != null) {
            this.choiceBox.setValue(initialSelection);
        }

        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        this.populateIfInitiallyEmpty = populateIfInitiallyEmpty;
        // These are DeviceControl fields, checked by the handlers each time they run, so they must
        // be set before init() queues the first poll.
        this.isPollEnabled = isPollEnabled;
        this.isActionEnabled = isActionEnabled;

        // init() runs last because it registers this object as a listener and queues a poll, and
        // both rely on every field above.
        this.init();
    }//======================================================================

    private void init() {
        /* Create elements for poll and action. */
        this.poll = new ChoiceBoxControlPoll();
        // pollHandler and responseHandler wrap the same poll object, so the regular loop and the
        // one-off polls share its cmd, lastCmdOkay and currentSelection.
        this.pollHandler = new DataPollEntry(this.poll, false, this.deviceConnection.getDeviceDataPoll());

        this.action = new ChoiceBoxControlAction(this);
        this.actionHandler = new DataPollEntry(this.action, false, null);

        /* The initialise response sends a poll and passes the status to poll(). */
        this.responseHandler = new DataPollEntry(this.poll, false, null);

        /* Add ourselves to the regular data poll loop. */
        this.deviceConnection.getDeviceDataPoll().addAsDataPoll(this.pollHandler);

        /* Add ourselves as a change listener. */
        this.choiceBox.getSelectionModel().selectedItemProperty().addListener(this);

        /* Do initialisation. */
        this.initialiseSelection();
    }//======================================================================

    /**
     * This fires for every selection change while registered, including setValue calls from the
     * poll and action GUI updates. Only the action's restore path detaches it first.
     */
    @Override
    public void changed(
        final ObservableValue<? extends String> observableValue,
        final String oldSelection,
        final String newSelection) {

        // With actions disabled, the change is neither recorded nor sent, so the box can show a
        // value the device never received.
        if (!this.isActionEnabled) return;

        // The old value is kept so a failed command can put the box back. A second change made
        // before the queued entry runs overwrites both values, and the latest one is what gets
        // sent.
        this.action.previousValue.set(oldSelection);
        this.action.requestedValue.set(newSelection);
        // The same actionHandler entry is reused for every change. The value is read from
        // requestedValue when the entry runs, not when it is queued.
        this.deviceConnection.getDeviceDataPoll().addAsInteractive(this.actionHandler);

    }//======================================================================

    /**
     * Send a single poll and use the result (if any) to set initial value in the choice box.
     */
    private void initialiseSelection() {
        // The result passes through the poll's executeGUIUpdate, so nothing is synced while
        // polling is disabled.
        this.deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(this.responseHandler);
    }//======================================================================

    /**
     * Enable or disable poll.
     *
     * @param isPollEnabled Enable/disable poll.
     */
    @Override
    public void setPollEnabled(final boolean isPollEnabled) {
        // The flag is read when each handler runs, so entries already queued also honour the new
        // value.
        this.isPollEnabled = isPollEnabled;
    }//======================================================================

    /**
     * Enable or disable action.
     *
     * @param isActionEnabled Enable/disable action.
     */
    @Override
    public void setActionEnabled(final boolean isActionEnabled) {
        this.isActionEnabled = isActionEnabled;
    }//======================================================================

    /**
     * Get the choice box for this control.
     *
     * @return The choice box.
     */
    public ChoiceBox<String> getChoiceBox() {
        return this.choiceBox;
    }//======================================================================

    /**
     * Get the currently selected item.
     */
    public String getSelectedItem() {
        // This returns null when nothing is selected, for example after a polled value matched no
        // item.
        return this.choiceBox.getSelectionModel().getSelectedItem();
    }//======================================================================

    /**
     * Force an update of the relevant command on this control, using current selected item value.
     */
    public void forceUpdate() {
        // previousValue is not updated here, so a failure restores whatever the last listener
        // change stored, or nothing if that is null.
        this.action.requestedValue.set(this.choiceBox.getValue());
        this.deviceConnection.getDeviceDataPoll().addAsInteractive(this.actionHandler);
    }//======================================================================

    /**
     * Force an update of the relevant command on this control.
     *
     * @param value The value to issue.
     */
    public void forceUpdate(String value) {
        // The value is sent as given, without checking it against the choice box items.
        this.action.requestedValue.set(value);
        this.deviceConnection.getDeviceDataPoll().addAsInteractive(this.actionHandler);
    }//======================================================================

    /**
     * Sync the control with the device by sending a poll.
     */
    public void pollDevice() {
        this.deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(this.responseHandler);
    }//======================================================================

    /**
     * Set whether to show a user alert on command error.
     *
     * @param showUserAlert Whether to show a user alert on command error.
     */
    public void setShowUserAlert(boolean showUserAlert) {
        // Alerts are also suppressed while isInitialisation is set on the control.
        this.action.showUserAlert.set(showUserAlert);
    }//======================================================================

    class ChoiceBoxControlAction implements DataPollEntry.DataPollEntryHandler {

        /**
         * One CmdStruct is reused for every send, which is why its response list is cleared before
         * each command.
         */
        CmdStruct cmd = new CmdStruct();
        private boolean lastCmdOkay;
        private ChoiceBoxControl choiceBoxControl;
        protected AtomicReference<String> previousValue = new AtomicReference<>();
        protected AtomicReference<String> requestedValue = new AtomicReference<>();
        protected AtomicBoolean showUserAlert = new AtomicBoolean();//Default to false, we don't show user alerts.

        public ChoiceBoxControlAction(final ChoiceBoxControl choiceBoxControl) {
            this.choiceBoxControl = choiceBoxControl;
        }

        @Override
        public void executePoll(final DeviceCommandInterface deviceCommandInterface) {

            // This is checked at run time as well as in changed(), because forceUpdate queues the
            // entry without checking.
            if (!isActionEnabled) return;

            /* Send the command. */
            this.cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + this.requestedValue.get());
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            /* If we see a two line error response, we should make a note. */
            if (CmdStructUtilities.isTwoLineResponseFAIL(cmd.response)) {
                // Any response other than a two-line FAIL counts as success, including an empty
                // one.
                this.lastCmdOkay = false;
            } else {
                this.lastCmdOkay = true;
            }

            // This guard only covers logging. The success decision above does not depend on there
            // being a response line.
            if (cmd.response != null && !cmd.response.isEmpty()) {
                String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
                String methodName = "ChoiceBoxControlAction.executePoll()";

                DebugUtil.devDebugMsgln("ChoiceBoxControlAction.executePoll(); Cmd: " + cmd.command + ", Res: " + cmd.response.get(0));
                AppProperties.getInstance().getQPSLogger().logToDefault(choiceBoxControl, methodName, Level.INFO, msg);
            }
        }//======================================================================

        @Override
        public void executeGUIUpdate() {

            if (!isActionEnabled)
                return;

            // On success the listener is still attached, but setting the value the box already
            // shows raises no change event.
            if (this.lastCmdOkay) {
                /* Just update the choice box to the new requested value. */
                choiceBox.setValue(requestedValue.get());
            } else {

                //Ensure we have a previous value to restore.
                if (previousValue.get() != null) {
                    /* Remove ourselves as a change listener, so we won't be told this is happening. */
                    choiceBox.getSelectionModel().selectedItemProperty().removeListener(this.choiceBoxControl);

                    /* Set the choice box to the value we set it to before. */
                    choiceBox.setValue(previousValue.get());

                    /* Add ourselves as a change listener again. */
                    choiceBox.getSelectionModel().selectedItemProperty().addListener(this.choiceBoxControl);
                }

                // Once initialisation is finished, show a message if user alerts are enabled
                if (!choiceBoxControl.isInitialisation && showUserAlert.get()) {
                    // This default is used when there is no response line or errorValueDescription
                    // returns null.
                    String userMessage = "Unknown error";
                    if (cmd.response != null && !cmd.response.isEmpty()) {
                        String[] errorValDes = CmdStructUtilities.errorValueDescription(cmd.response.get(0), true);

                        if (errorValDes != null) {
                            userMessage = errorValDes[1];
                        }
                    }

                    UserMessageDialog.showError("A command error was detected",userMessage);
                }
            }

        }//======================================================================

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            // Unlike the poll, the action never signals GUI-update completion.
            return null;
        }
    }

    class ChoiceBoxControlPoll implements DataPollEntry.DataPollEntryHandler {

        CmdStruct cmd = new CmdStruct();
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        /**
         * This stays false until a poll succeeds, so no GUI update applies a value before then.
         */
        boolean lastCmdOkay = false;
        /**
         * A failed poll leaves the last good value here, but it is not applied because lastCmdOkay
         * is false.
         */
        private String currentSelection;

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            /* Send the command, expecting a response. */

            if (!isPollEnabled)
                return;

            this.cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            if((this.lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd))){
                this.currentSelection = cmd.response.get(0);
            }
        }//======================================================================

        @Override
        public void executeGUIUpdate() {

            if (!isPollEnabled)
                return;

            if (this.lastCmdOkay) {

                // Matching ignores case but keeps the item's own spelling. For example, a device
                // reply of "ON" selects the item "On".
                String selectionLowercase = this.currentSelection.toLowerCase();
                ObservableList<String> values = choiceBox.getItems();

                String selection = null;

                // The match path is taken whenever items exist or population is off. No match sets
                // the value to null, which clears the selection.
                if (!values.isEmpty() || !populateIfInitiallyEmpty) {

                    for (String value: values) {
                        String valueLowercase = value.toLowerCase();
                        if (valueLowercase.equals(selectionLowercase)) {
                            selection = value;
                            break;
                        }
                    }

                    choiceBox.setValue(selection);
                } else {
                    /* If we don't have a value in the Choice Box yet, and the response from the device can be added
                       We'd need to add the response into the choice box. This is useful for cases where we don't
                       know what should be in the choice box, like PWR Bus Voltage.*/
                    choiceBox.getItems().add(currentSelection);
                    // Population happens only while the list is empty. After the first value is
                    // added, later replies must match an existing item or the selection clears.
                    choiceBox.setValue(currentSelection);
                }
            }
            // Completion is signalled after both successful and failed polls, but not when polling
            // is disabled, because of the early return.
            guiUpdateComplete(this.guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }

}//EOF
