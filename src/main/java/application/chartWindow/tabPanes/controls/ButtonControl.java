/*
 * Turns clicks on a JavaFX button into device commands: each click queues one ButtonControlAction
 * per configured command string on the device connection's data poll as an interactive entry. The
 * poll later calls executePoll on each entry, which formats the string into a device command, runs
 * it through the supplied command interface and logs the first response line. The command list is
 * read at click time, so setActionCommands affects the next click onward.
 */
package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;
import RenlaTra.CmdStructUtilities;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

public class ButtonControl extends DeviceControl {

    protected final DeviceConnection deviceConnection;

    private Button button;

    private List<String> actionCommands;

    /**
     * Wraps the single command in a fresh list so both constructors hand init() the same list
     * form.
     */
    public ButtonControl(VirtualDevice virtualDevice, Button button, String actionCommand) {
        super(virtualDevice);
        this.virtualDevice = virtualDevice;
        this.deviceConnection = virtualDevice.getDeviceConnection();
        this.button = button;
        actionCommands = new ArrayList<>();
        actionCommands.add(actionCommand);
        init();
    }

    public ButtonControl(VirtualDevice virtualDevice, Button button, List<String> actionCommands) {
        super(virtualDevice);
        this.deviceConnection = virtualDevice.getDeviceConnection();
        this.button = button;
        this.actionCommands = actionCommands;
        init();
    }

    /**
     * The click handler reads this field on every click, so a replacement takes effect from the
     * next click; the list is held as given, not copied.
     */
    public void setActionCommands(List<String> actionCommands) {
        this.actionCommands = actionCommands;
    }

    private void init() {
        button.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Commands are queued in list order; an empty list makes a click do nothing.
                for (String actionCommand : actionCommands) {
                    // Each command gets its own action object, so each carries its own CmdStruct
                    // and requested value.
                    ButtonControlAction commandAction = new ButtonControlAction(ButtonControl.this);
                    commandAction.requestedValue.set(actionCommand);
                   
                    deviceConnection.getDeviceDataPoll().addAsInteractive(new DataPollEntry(commandAction, false, null));
                    // The pause runs inside the click handler, so three commands hold the handler
                    // for about 600 ms; an interrupt is swallowed and the loop goes on.
                    try {Thread.sleep(200);} catch (InterruptedException e) {}
                }
            }
        });
    }

    class ButtonControlAction implements DataPollEntry.DataPollEntryHandler {

        private CmdStruct cmd = new CmdStruct();
        private boolean lastCmdOkay;

        private ButtonControl buttonControl;

        protected AtomicReference<String> requestedValue = new AtomicReference<String>();

        public ButtonControlAction(ButtonControl buttonControl) {
            this.buttonControl = buttonControl;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {

            cmd.command = deviceConnection.makeDeviceCmdString(requestedValue.get());
            // Clears any earlier reply so the checks below see only this command's response.
            cmd.response.clear();

            deviceCommandInterface.executeCommand(cmd);

            // lastCmdOkay records whether the reply passed CmdStructUtilities' two-line check.
            if (CmdStructUtilities.isTwoLineResponseOK(cmd)) {
                lastCmdOkay = true;
            } else {
                lastCmdOkay = false;
            }
            

            // Only the first response line is logged, and only when some response came back.
            if (!cmd.response.isEmpty()) {
				String msg = "Cmd: "+cmd.command+", Res: "+cmd.response.get(0);
				String methodName = "ButtonControlAction.executePoll()";
				DebugUtil.devDebugMsgln(msg);
				AppProperties.getInstance().getQPSLogger().logToDefault(buttonControl, methodName, Level.INFO, msg);
			}

        }

        /**
         * No GUI work follows the command, and no completion property is offered.
         */
        @Override
        public void executeGUIUpdate() {
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return null;
        }

    }


}
