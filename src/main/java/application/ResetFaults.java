package application;

import application.chartWindow.tabPanes.ChartWindowTabPaneController;
import application.chartWindow.tabPanes.OutputTabPane;
import application.userMessages.UserMessageDialog;

import dataSource.StreamSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Class sends a command to the stream to reset the faults
 */
public class ResetFaults {
	
	private final ChartWindowController chartWindowController;
	private final StreamSource streamSource;
	
	public ResetFaults(ChartWindowController chartWindowController, StreamSource streamSource) {
		this.chartWindowController = chartWindowController;
		this.streamSource = streamSource;
	}
	
	/**
	 * Both device commands are always sent, even when the reset fails. Their errors are collected
	 * and shown together in one dialog.
	 */
	public void handle() {
		List<String> errors = new ArrayList<>();
		
		String deviceResetFaultsResponse = streamSource.cmdSetFaultReset();
		if (!deviceResetFaultsResponse.equals("OK")) {
			errors.add("Reset command failed");
		}
		
		//After a reset the run power is expected to be OFF or PULLED
		String runPowerResponse = streamSource.cmdGetRunPower();
		if (!runPowerResponse.equals("OFF") && !runPowerResponse.equals("PULLED")) {
			errors.add("Power command failed");
		}
		
		//Turn the output switch off
		//Need to assume that the command is okay
		OutputTabPane outputTabPane = ChartWindowTabPaneController.outputTabPane(this.chartWindowController.getVirtualDevice());
		// The output pane may not exist for this device. The switch is shown off without asking
		// the device.
		if (outputTabPane != null) {
			outputTabPane.setSwitchState(false);
		}
		
		if (outputTabPane != null) {
			outputTabPane.reInitialiseToXML();
		}
		
		
		// The pane is reset even when errors occurred.
		if (!errors.isEmpty()) {
			UserMessageDialog.showError("Fault reset failure", String.join("\n", errors));
		}
	}
}
