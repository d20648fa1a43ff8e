package zenteRix.deviceXML;

/**
 * Base of the validators that check values against a device or fixture definition
 */
public abstract class XMLValidator {

	protected ValidityResult validtyResult = new ValidityResult();

	public ValidityResult getValidtyResult() {
		return validtyResult;
	}
}
