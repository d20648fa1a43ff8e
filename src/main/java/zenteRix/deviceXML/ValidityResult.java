package zenteRix.deviceXML;

/**
 * Outcome of the last check made by an XMLValidator
 */
public class ValidityResult {

	private String validValue;

	public ValidityResult() {
	}

	/**
	 * @param value the value checked
	 * @param unit its unit (or channel type)
	 * @param valid whether the value was in range
	 * @param validValue the value to use: the value itself, the limit it was clamped to, or null on an error
	 * @param error whether the value or the definition could not be read
	 */
	public void set(String value, String unit, boolean valid, String validValue, boolean error) {
		this.validValue = validValue;
	}

	public String getValidValue() {
		return validValue;
	}
}
