/*
 * Builds the device poller with the UI updater's queue, so entries polled on that thread are then
 * shown by the updater.
 */
package norroRen;

public class DeviceUIController {
	private UIUpdater uiUpdater = new UIUpdater();
	private DeviceDataPoll deviceDataPoll;
	
	public DeviceUIController(DeviceCommandInterface deviceCommandInterface) {
		deviceDataPoll = 
			new DeviceDataPoll(deviceCommandInterface, uiUpdater.getUiUpdateQ());
	}
	public UIUpdater getUiUpdater() {
		return uiUpdater;
	}
	public DeviceDataPoll getDeviceDataPoll() {
		return deviceDataPoll;
	}
}
