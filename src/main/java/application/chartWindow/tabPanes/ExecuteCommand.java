package application.chartWindow.tabPanes;

import RenlaTra.CmdStruct;
import RenlaTra.DeviceResponseObject;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * Sends commands to the virtual device's module and returns its response
 */
public class ExecuteCommand {

	private final VirtualDevice virtualDevice;

	public ExecuteCommand(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
	}

	/**
	 * Send a command to the module
	 * @param virtualDevice the device
	 * @param command the command without the device name, e.g. "conf:out:mode?"
	 * @return the parsed response
	 */
	public static DeviceResponseObject executeCommand(VirtualDevice virtualDevice, String command) {
		CmdStruct cmd = new ExecuteCommand(virtualDevice).execute(command);
		return new DeviceResponseObject(command, cmd.response);
	}

	/** Query the module, returning the first response line */
	public String executePoll(String command) {
		return firstLine(execute(command));
	}

	/** Query the module, returning the whole response */
	public CmdStruct executePollWithCmdStruct(String command) {
		return execute(command);
	}

	/** Set something on the module, returning the first response line (e.g. "OK") */
	public String executeAction(String command) {
		return firstLine(execute(command));
	}

	/** Set something on the module, returning the whole response */
	public CmdStruct executeActionWithCmdStruct(String command) {
		return execute(command);
	}

	private CmdStruct execute(String command) {
		// no connection (e.g. viewing a recording): no response
		if (virtualDevice == null || virtualDevice.getDeviceConnection() == null) {
			return new CmdStruct(command);
		}
		CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(command));
		virtualDevice.getDeviceCommandInterface().executeCommand(cmd);
		return cmd;
	}

	private static String firstLine(CmdStruct cmd) {
		return cmd.response.isEmpty() ? "" : cmd.response.get(0);
	}
}
