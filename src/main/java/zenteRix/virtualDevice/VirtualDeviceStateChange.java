/*
 * Callback that VirtualDeviceState invokes for every property set.
 */
package zenteRix.virtualDevice;

public interface VirtualDeviceStateChange {

	public void stateChange(Object sender, String key, String value);
}
