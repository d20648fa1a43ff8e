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
import javafx.collections.ObservableList;
import javafx.scene.control.ChoiceBox;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

/**
 * Extended choice box.
 * <p>
 * As  {@link ChoiceBoxControl}, but allowing use of a filter method to map between choice box values and device values.
 */
public class ChoiceBoxControlWithFilter extends DeviceControl {

    protected final DeviceConnection deviceConnection;
    /**
     * The target choice box we will manage.
     */
    private ChoiceBox<String> choiceBox;
    /**
     * Poll command for this control.
     */
    private String pollCommand;
    /**
     * Action command for this control.
     */
    private String actionCommand;
    /**
     * Whether to populate the list if empty.
     */
    private boolean populateIfInitiallyEmpty;
    /**
     * Object on which the filter methods are invoked.
     */
    private Object methodObject;
    /**
     * Reference to filter method to be called on poll results.
     */
    private Method pollFilterMethod;
    /**
     * Reference to filter method to be called on action values.
     */
    private Method actionFilterMethod;
    /**
     * Whether or not to update UI with poll results.
     */
    private boolean updateUI;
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
     * @param virtualDevice            The virtual device (must not be {@code null}).
     * @param choiceBox                The target choice box (must not be {@code null}).
     * @param initialSelection         Initial selection.
     * @param pollCommand              Poll command.
     * @param actionCommand            Action command.
     * @param populateIfInitiallyEmpty Whether to populate empty choice box.
     * @param methodObject             Object on which the filter methods are invoked.
     * @param pollFilterMethod         Method that is run on poll response.
     * @param actionFilterMethod       Method that is run on action value.
     * @param updateUI                 Whether to update UI with poll results.
     */
    public ChoiceBoxControlWithFilter(final VirtualDevice virtualDevice, final ChoiceBox<String> choiceBox,
                                      final String initialSelection,
                                      final String pollCommand, final String actionCommand,
                                      final boolean populateIfInitiallyEmpty, final Object methodObject,
                                      final Method pollFilterMethod, final Method actionFilterMethod,
                                      final boolean updateUI) {
        super(virtualDevice);

        this.deviceConnection = virtualDevice.getDeviceConnection();

        this.choiceBox = choiceBox;

        // The value is set even when it is null. The listener is not yet attached, so no action is
        // queued.
        this.choiceBox.setValue(initialSelection);

        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        this.populateIfInitiallyEmpty = populateIfInitiallyEmpty;
        this.methodObject = methodObject;
        this.pollFilterMethod = pollFilterMethod;
        this.actionFilterMethod = actionFilterMethod;
        // With updateUI false the poll command is still sent on every cycle. Only the UI update is
        // skipped.
        this.updateUI = updateUI;

        // init() runs last because it registers the listener and queues a poll that use the fields
        // above.
        this.init();
    }//======================================================================

    private void init() {
        /* Create elements for poll and action. */
        this.poll = new ChoiceBoxControlPoll();
        // pollHandler and responseHandler share one poll object, and therefore its cmd and
        // currentSelection.
        this.pollHandler = new DataPollEntry(this.poll, false, this.deviceConnection.getDeviceDataPoll());

        this.action = new ChoiceBoxControlAction(this);
        this.actionHandler = new DataPollEntry(this.action, false, null);

        /* The initialise response just passes the status to poll(). */
        this.responseHandler = new DataPollEntry(this.poll, false, null);

        //Add ourselves to the regular data poll loop.
        this.deviceConnection.getDeviceDataPoll().addAsDataPoll(this.pollHandler);

        //Add ourselves as a change listener.
        this.choiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            //______________________________________________________________
            @Override
            public void changed(
                ObservableValue<? extends String> observableValue,
                String oldSelection,
                String newSelection) {

                // Null selections are ignored, so a poll that matches no item clears the box
                // without sending anything. There is no previousValue, so failed commands are
                // never reverted.
                if (newSelection == null) return;

                action.requestedValue.set(newSelection);
                // isActionEnabled is not checked here. It is checked when the action runs.
                deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
            }//======================================================================
        });

        //Do initialisation.
        this.initialiseSelection();

    }//======================================================================

    /**
     * Send a single poll and use the result (if any) to set initial value in the choice box.
     */
    private void initialiseSelection() {
        // With updateUI false this sends a query but leaves the box unchanged.
        deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(this.responseHandler);
    }//======================================================================

    /**
     * Re-send the current choice box value to the device, then re-query the device state for this control.
     */
    public void forceUpdate() {
        /* Manually set action requested value to the current choice box value. */
        action.requestedValue.set(choiceBox.getValue());

        /* Send the action command. */
        deviceConnection.getDeviceDataPoll().addAsInteractive(this.actionHandler);

        /* Now query the device state, updating our UI in due course. */
        deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(this.responseHandler);
    }

    /**
     * executeGUIUpdate is empty, so a command result never changes the display. Only later polls
     * do.
     */
    class ChoiceBoxControlAction implements DataPollEntry.DataPollEntryHandler {

        CmdStruct cmd = new CmdStruct();
        private ChoiceBoxControlWithFilter choiceBoxControlWithFilter;
        protected AtomicReference<String> requestedValue = new AtomicReference<>();

        public ChoiceBoxControlAction(final ChoiceBoxControlWithFilter choiceBoxControlWithFilter) {
            this.choiceBoxControlWithFilter = choiceBoxControlWithFilter;
        }


        @Override
        public void executePoll(final DeviceCommandInterface deviceCommandInterface) {

            if (!isActionEnabled) return;

            /* First we need to apply the filter on the requested value. */
            Object[] arglist = new Object[1];
            arglist[0] = requestedValue.get();

            Object retObj = null;
            try {
                // For a static filter, methodObject is ignored by Method.invoke. The filter must
                // accept one String argument.
                retObj = actionFilterMethod.invoke(methodObject, arglist);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // Invocation failures are printed and not rethrown, leaving retObj null.
                e.printStackTrace();
            }

            // The cast requires the filter to return a String or null.
            String filteredValue = (String)retObj;

            /* Now we can send the command. */
            this.cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + filteredValue);
            // The shared CmdStruct is cleared so earlier response lines are not logged against
            // this command.
            this.cmd.response.clear();
            deviceCommandInterface.executeCommand(this.cmd);

            // This logs on every send, including "no response" when the response list is empty.
            String msg = "Cmd: " + cmd.command + ", Res: " + (cmd.response.isEmpty() ? "no response" : cmd.response.get(0));
            String methodName = "ChoiceBoxControlWithFilter.ChoiceBoxControlAction.executePoll()";

            DebugUtil.devDebugMsgln(msg);
            AppProperties.getInstance().getQPSLogger().logToDefault(choiceBoxControlWithFilter, methodName, Level.INFO, msg);
        }//======================================================================

        @Override
        public void executeGUIUpdate() {
        }//======================================================================

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return null;
        }
    }

    /**
     * Unlike ChoiceBoxControl's poll, neither method here checks isPollEnabled.
     */
    class ChoiceBoxControlPoll implements DataPollEntry.DataPollEntryHandler {

        CmdStruct cmd = new CmdStruct();
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        boolean lastCmdOkay = false;
        private String currentSelection;

        @Override
        public void executePoll(final DeviceCommandInterface deviceCommandInterface) {
            /* Send the command, expecting a response. */
            this.cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            this.cmd.response.clear();
            deviceCommandInterface.executeCommand(this.cmd);
            if((this.lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd))){
                this.currentSelection = cmd.response.get(0);
            }
        }//======================================================================

        @Override
        public void executeGUIUpdate() {
            // The filter and UI update run only after a successful poll, and only when updateUI is
            // set.
            if (this.lastCmdOkay && updateUI) {

                /* First we need to apply the filter on the selected value. */
                Object[] arglist = new Object[1];
                arglist[0] = this.currentSelection;

                Object retObj = null;
                try {
                    // The filter runs in the GUI update, so the poll thread only stores the raw
                    // device reply.
                    retObj = pollFilterMethod.invoke(methodObject, arglist);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }

                /* Now we can update the current selection. */
                String filteredCurrentSelection = (String)retObj;

                // toLowerCase requires the filter to return a non-null String.
                String selectionLowercase = filteredCurrentSelection.toLowerCase();
                ObservableList<String> values = choiceBox.getItems();

                String selection;

                if (!values.isEmpty() || !populateIfInitiallyEmpty) {	//Only match if the combo box has data in it.
                    selection = null;

                    for (String value : values) {
                        String valueLowercase = value.toLowerCase();
                        if (valueLowercase.equals(selectionLowercase)) {
                            selection = value;
                            break;
                        }
                    }

                    // A non-null match that changes the selection fires the listener and queues
                    // the action with that value.
                    choiceBox.setValue(selection);

                } else {
                    /* If we don't have a value in the Choice Box yet, and the response from the device can be added
                       We'd need to add the response into the choice box. This is useful for cases where we don't
                       know what should be in the choice box, like PWR Bus Voltage.*/

                    choiceBox.getItems().add(this.currentSelection);
                    // This branch adds the raw device response, not the filtered value used for
                    // matching.
                    choiceBox.setValue(this.currentSelection);
                }
            }

            // Completion is signalled on every call, whether or not the UI was updated.
            guiUpdateComplete(this.guiUpdateCompleteProperty);
        }//======================================================================

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }

    public ChoiceBox<String> getChoiceBox() {
        return this.choiceBox;
    }//======================================================================
}//EOF
