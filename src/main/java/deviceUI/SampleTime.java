/*
 * Links a virtual device to a SampleTimeUI through DeviceUIBase, registered under that class's
 * simple name; the second constructor also stores the given UI instance in uiRef.
 */
package deviceUI;

import zenteRix.virtualDevice.VirtualDevice;

public class SampleTime extends DeviceUIBase<SampleTimeUI> implements UIBaseIF {

	public SampleTime(VirtualDevice virtualDevice) {
		super(virtualDevice, SampleTimeUI.class.getSimpleName());
		this.init();
	}
	
	public SampleTime(VirtualDevice virtualDevice, SampleTimeUI sampleTimeUI) {
		super(virtualDevice, SampleTimeUI.class.getSimpleName());
		this.uiRef = sampleTimeUI;
		this.init();
	}

	private void init() {

	}
	
	
}
