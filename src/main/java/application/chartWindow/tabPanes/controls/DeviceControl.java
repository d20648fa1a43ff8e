/*
 * Shared base for device-bound controls. It holds the virtual device and flags for repeat polling,
 * poll and action enablement, and an initialisation phase that subclasses read.
 * ComboBoxControlWithFilter checks isActionEnabled before each write.
 */
package application.chartWindow.tabPanes.controls;

import zenteRix.virtualDevice.VirtualDevice;

public abstract class DeviceControl {
	protected VirtualDevice virtualDevice;
	protected boolean repeatPollCmd;
	protected boolean isPollEnabled;
	protected boolean isActionEnabled;
	protected boolean isInitialisation;
	
	public DeviceControl(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
		this.repeatPollCmd = false;
		this.isPollEnabled = true;
		this.isActionEnabled = true;
		this.isInitialisation = true;
	}
	
	/**
	 * Unlike the one-argument constructor, this one leaves isPollEnabled and isActionEnabled at
	 * Java's default false, so actions stay off until setActionEnabled(true) is called.
	 */
	public DeviceControl(VirtualDevice virtualDevice, boolean repeatPollCmd) {
		this.virtualDevice = virtualDevice;
		this.repeatPollCmd = repeatPollCmd;
		this.isInitialisation = true;
	}


	public VirtualDevice getVirtualDevice() {
		return virtualDevice;
	}
	public boolean isRepeatPollCmd() {
		return repeatPollCmd;
	}
	public void setRepeatPollCmd(boolean repeatPollCmd) {
		this.repeatPollCmd = repeatPollCmd;
	}
	
	public boolean isPollEnabled() {
		return isPollEnabled;
	}
	
	public void setPollEnabled(boolean isPollEnabled) {
		this.isPollEnabled = isPollEnabled;
	}
	
	public boolean isActionEnabled() {
		return isActionEnabled;
	}
	
	public void setActionEnabled(boolean isActionEnabled) {
		this.isActionEnabled = isActionEnabled;
	}
	
	public boolean isInitialisation() {
		return isInitialisation;
	}
	
	public void setInitialisation(boolean isInitialisation) {
		this.isInitialisation = isInitialisation;
	}
	
	/** Add tool tips to the control's nodes; controls with tool tips override this */
	public void addToolTips() {
	}
	
}
