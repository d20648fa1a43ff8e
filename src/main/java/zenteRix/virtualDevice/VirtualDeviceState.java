/*
 * Keeps device properties as string key/value pairs in a concurrent map. Every set stores the
 * value and then synchronously calls each registered listener, passing the sender through
 * unchanged.
 */
package zenteRix.virtualDevice;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class VirtualDeviceState {
	
	private ConcurrentMap<String, String> deviceState = new ConcurrentHashMap<String, String>();
	private ConcurrentLinkedQueue<VirtualDeviceStateChange> registeredControls = new ConcurrentLinkedQueue<VirtualDeviceStateChange>();

	public VirtualDeviceState() {
	}
	
	public void addListener(VirtualDeviceStateChange vdControl) {
		registeredControls.add(vdControl);
	}
	
	public void removeListener(VirtualDeviceStateChange vdControl) {
		if (registeredControls.contains(vdControl)) {
			registeredControls.remove(vdControl);
		}
	}
	
	public void setDeviceStateProperty(Object sender, String key, String value) {
		
		// The value is stored before listeners run, so they read the new value back; a null key or
		// value makes ConcurrentHashMap throw NullPointerException. Listeners are called even when
		// the value is unchanged.
		deviceState.put(key, value);
		
		for (VirtualDeviceStateChange vdControl: registeredControls)
			vdControl.stateChange(sender, key, value);
	}
	
	public String getDeviceStateProperty(String key) {
		return deviceState.get(key);
	}

	/**
	 * Removes the listeners as well as the values.
	 */
	public void clear() {
		deviceState.clear();
		registeredControls.clear();
	}
}
