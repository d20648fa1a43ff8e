/*
 * Pairs a raw device name with its data poller and prefixes outgoing commands with that name.
 */
package deviceUI;

import norroRen.DeviceDataPoll;

public class DeviceConnection 
{
	private final String rawDeviceName;
	private final DeviceDataPoll deviceDataPoll;
	
	public DeviceConnection(String rawDeviceName, DeviceDataPoll deviceDataPoll)
	{
		this.rawDeviceName = rawDeviceName;	
		this.deviceDataPoll = deviceDataPoll;
	}
	
	public String makeDeviceCmdString(String cmdStr)
	{
		// Name "dev1" with command "RUN" gives "dev1 RUN".
		return getRawDeviceName() + " " + cmdStr;
	}

	public String getRawDeviceName() { return rawDeviceName; }

	public DeviceDataPoll getDeviceDataPoll() {	return deviceDataPoll; }
	
}
