/*
 * Device UI part bound to TestClassUI and built through DeviceUIBase from the device and a class
 * name, by default TestClassUI's simple name. setEnabled and setHidden only pass their argument on
 * to the base.
 */
package deviceUI;

import zenteRix.virtualDevice.VirtualDevice;

public class TestClass extends DeviceUIBase<TestClassUI> implements UIBaseIF
	{

	public TestClass(VirtualDevice virtualDevice, String simpleClassName)
		{
		super(virtualDevice, simpleClassName);
		}

	public TestClass(VirtualDevice virtualDevice)
		{
		super(virtualDevice, TestClassUI.class.getSimpleName());
		}
	
	@Override
	public void setEnabled(boolean enable)
		{
		super.setEnabled(enable);
		}
	
	@Override
	public void setHidden(boolean hide)
		{
		super.setHidden(hide);
		}
	
    

	}
