/*
 * Tree entry for a live device, built from a device description string. The text before the first
 * space becomes the device name; an optional "Port:" field gives the port number, and "Stream:Yes"
 * marks streaming support.
 */
package application;

import IO.QISIOServer;

import norroRen.DeviceInfoBase;

import devices.LiveDeviceInfo;

public class TreeDeviceEntry extends TreeBaseEntry
{
	public String 			device;
	public String 			alias = "";
	public String 			toolTipText;
	public boolean 			isOpen;
	public boolean 			isText;
	public QISIOServer		qisIO;
	public int				devicePort;
	public boolean 			hasStream = false;
	private LiveDeviceInfo	deviceInfo;

	private static final String portField = "Port:";
	private static final String streamField = "Stream:Yes";

	public TreeDeviceEntry(QISIOServer qisIO, String device, String deviceUser, boolean dummy)
	{
		// For example "ABC Port:9742 Stream:Yes" gives device "ABC", devicePort 9742 and hasStream
		// true; a string with no space keeps port 0 and hasStream false.
		int pos = device.indexOf(" ");

		this.qisIO = qisIO;

		if (pos == -1)
		{
			this.device = device;
		}
		else
		{
			this.device = device.substring(0, pos);

			pos = device.indexOf(portField);
			if (pos != -1)
			{
				pos += portField.length();

				int end = device.indexOf(" ", pos);
				if (end == -1)
				{
					// Integer.valueOf throws NumberFormatException if the port text is not a plain
					// integer.
					devicePort = Integer.valueOf(device.substring(pos));
				}
				else
				{
					devicePort = Integer.valueOf(device.substring(pos, end));
				}
			}
			
			pos = device.indexOf(streamField);
			if (pos != -1)
				hasStream = true;
		}

		this.alias = deviceUser;
		this.toolTipText = deviceUser;
		this.isOpen = false;
		this.isText = false;
		
		// LiveDeviceInfo receives the full description string, not the shortened name held in
		// this.device.
		deviceInfo = new LiveDeviceInfo(qisIO, device);
	}
	
	public DeviceInfoBase 
	getDeviceInfo()
	{
		return deviceInfo;
	}
}
