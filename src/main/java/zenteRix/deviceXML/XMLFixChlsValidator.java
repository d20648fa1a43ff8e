package zenteRix.deviceXML;

/**
 * Checks values against the channels of a fixture definition
 */
public class XMLFixChlsValidator extends XMLValidator {

	private XMLFixtureChannels xmlFixChls;

	public XMLFixChlsValidator(XMLFixtureChannels xmlFixChls) {
		this.xmlFixChls = xmlFixChls;
	}

	/**
	 * Checks a value against the MaxVal of a fixture channel
	 * @param channelName fixture channel Name
	 * @param type fixture channel Type: V, A or D
	 * @param value value to check
	 * @return whether the value is in range; a value above MaxVal gives MaxVal as the valid value
	 */
	public boolean isValidValue(String channelName, String type, String value) {
		String maxValStr = null;

		if (xmlFixChls != null && xmlFixChls.channels != null && xmlFixChls.channels.channels != null) {
			for (Channel chan : xmlFixChls.channels.channels) {
				String name = null;
				String chanType = null;
				String maxVal = null;
				for (Param param : chan.getParam()) {
					switch (param.getName()) {
						case "Name":
							name = param.getValue();
							break;
						case "Type":
							chanType = param.getValue();
							break;
						case "MaxVal":
							maxVal = param.getValue();
							break;
						default:
							break;
					}
				}
				if (channelName.equals(name) && type.equals(chanType)) {
					maxValStr = maxVal;
				}
			}
		}

		double valueDouble;
		int maxValue;
		try {
			valueDouble = Double.parseDouble(value.trim());
			maxValue = Integer.parseInt(maxValStr);
		}
		catch (NumberFormatException err) {
			validtyResult.set(value, type, false, null, true);
			return false;
		}

		if (valueDouble > maxValue) {
			validtyResult.set(value, type, false, Integer.toString(maxValue), false);
			return false;
		}
		validtyResult.set(value, type, true, value, false);
		return true;
	}
}
