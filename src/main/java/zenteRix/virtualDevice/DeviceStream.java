package zenteRix.virtualDevice;

import RenlaTra.CmdStruct;

import deviceUI.DeviceConnection;

import norroRen.DeviceCommandInterface;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks whether a running stream can be taken over, and ends it with rec terminate.
 */
public class DeviceStream {
	private static final Logger LOGGER = Logger.getLogger(DeviceStream.class.getName());
	
	private final VirtualDevice virtualDevice;
	
	public DeviceStream(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
	}
	
	/**
	 * Determines, at the point in time when called, whether there is a usable
	 * currently running stream on the device that we can take over.
	 * @return What reason a takeover might or might not be possible
	 */
	public StreamAvailability queryAvailability() {
		try {
			DeviceConnection deviceConnection = virtualDevice.getDeviceConnection();
			DeviceCommandInterface deviceCommandInterface = virtualDevice.getDeviceCommandInterface();
			
			String streamQueryCommandRaw = deviceConnection.makeDeviceCmdString("stream?");
			CmdStruct streamQueryCommand = new CmdStruct(streamQueryCommandRaw);
			deviceCommandInterface.executeCommand(streamQueryCommand);
			List<String> streamQueryResponse = streamQueryCommand.response;
			// A null or empty reply is treated the same as no reply.
			if(streamQueryResponse == null || streamQueryResponse.isEmpty())
				return StreamAvailability.QIS_NO_RESPONSE;
			// Case-insensitive prefix check. Any first line not starting with "stopped", error
			// text included, counts as already streaming.
			boolean qisStopped = streamQueryResponse.get(0).toLowerCase().startsWith("stopped");
			if(!qisStopped)
				return StreamAvailability.QIS_ALREADY_STREAMING;
			
			// Just because QIS thinks it isn't running doesn't mean the device isn't
			// running a stream, so ask the device as well.
			
			String recStreamQueryCommandRaw = deviceConnection.makeDeviceCmdString("rec stream?");
			CmdStruct recStreamQueryCommand = new CmdStruct(recStreamQueryCommandRaw);
			deviceCommandInterface.executeCommand(recStreamQueryCommand);
			List<String> recStreamQueryResponse = recStreamQueryCommand.response;
			// The device is asked only once the first query reports stopped.
			if(recStreamQueryResponse == null || recStreamQueryResponse.isEmpty())
				return StreamAvailability.DEVICE_NO_RESPONSE;
			// Only a "running" prefix blocks. Any other reply counts as available.
			boolean deviceRunning = recStreamQueryResponse.get(0).toLowerCase().startsWith("running");
			// A stream already running on the device means it is not available
			if(deviceRunning)
				return StreamAvailability.DEVICE_ALREADY_STREAMING;
		}
		catch (Throwable t) {
			// Anything goes wrong - report it as an exception
			LOGGER.log(Level.WARNING, "Error determining the stream state of the device", t);
			// Catches Throwable, Errors included, and turns it into a result, so callers never see
			// an exception from this method.
			return StreamAvailability.EXCEPTION;
		}
		
		return StreamAvailability.AVAILABLE;
	}
	
	/**
	 * Issues a command to make the stream available for streaming.
	 * @return true if we believe the stream is available for streaming, false otherwise
	 */
	public boolean attemptTakeover() {
		String terminateCommandRaw = this.virtualDevice.getDeviceConnection().makeDeviceCmdString("rec terminate");
		CmdStruct terminateCommand = new CmdStruct(terminateCommandRaw);
		this.virtualDevice.getDeviceCommandInterface().executeCommand(terminateCommand);
		List<String> response = terminateCommand.response;
		// Success means a non-empty reply whose first line does not contain "fail" in any case.
		// Exceptions are not caught here.
		return response != null && !response.isEmpty() && !response.get(0).toLowerCase().contains("fail");
	}
	
	public enum StreamAvailability {
		AVAILABLE, 
		QIS_NO_RESPONSE, 
		QIS_ALREADY_STREAMING, 
		DEVICE_NO_RESPONSE, 
		DEVICE_ALREADY_STREAMING, 
		EXCEPTION, 
		/**
		 * queryAvailability never returns this value.
		 */
		UNKNOWN // currently unused
	}
}
