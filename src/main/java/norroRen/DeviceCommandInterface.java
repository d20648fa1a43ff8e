package norroRen;

import RenlaTra.CmdStruct;

////
// Low-level task manager for a device starts out here - just a collection of methods
//  that DeviceDataPoll already knows about - everything else is deviceSpecific.
//
public interface DeviceCommandInterface {
	// Forward everything to the right IO Collection device based on the device and channel.
	//  Note that the caller shall have set up the device and channel numbers in the command struct.
	public void executeCommand(final CmdStruct cmd);

}
