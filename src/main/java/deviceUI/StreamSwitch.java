/*
 * Device UI part whose view type is StreamSwitchUI. The shared base is built from the device and a
 * class name, by default StreamSwitchUI's simple name. One constructor also stores a given view
 * instance as uiRef. init has an empty body.
 */
package deviceUI;

import zenteRix.virtualDevice.VirtualDevice;

public class StreamSwitch  extends DeviceUIBase<StreamSwitchUI> implements UIBaseIF
	{

	public StreamSwitch(VirtualDevice virtualDevice,  String fxmlClassSimpleName)
		{
		super(virtualDevice, fxmlClassSimpleName);
		}
	
	public StreamSwitch(VirtualDevice virtualDevice)
		{
		super(virtualDevice, StreamSwitchUI.class.getSimpleName());
		init();
		}

	public StreamSwitch(VirtualDevice virtualDevice, StreamSwitchUI streamSwitchUI)
		{
		super(virtualDevice, StreamSwitchUI.class.getSimpleName());	
		this.uiRef = streamSwitchUI;
		init();
		}


	private void init()
		{
		
		}

		
	}
