package zenteRix.deviceXML;

/**
 * One polled measurement of a device definition (nothing reads its content yet)
 */
public class Measurement {

	/**
	 * There are no fields, so every instance is alike.
	 */
	public Measurement() {
	}
}
