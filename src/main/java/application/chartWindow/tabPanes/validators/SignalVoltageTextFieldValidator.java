/*
 * Validates a signal voltage entry for one channel and unit fixed at construction. It hands the
 * trimmed text to XMLDevDefValidator and returns the value from its last result. The row-aware
 * overload ignores the row and delegates.
 */
package application.chartWindow.tabPanes.validators;

import java.util.List;

import zenteRix.deviceXML.XMLDevDefValidator;
import zenteRix.deviceXML.XMLDeviceDefinition;

public class SignalVoltageTextFieldValidator extends TextFieldValidator {

	private XMLDevDefValidator validator;
    private String channel;
    private String unit;
	
	public SignalVoltageTextFieldValidator( XMLDeviceDefinition xmlDevDef, String channel, String unit) {
		this.channel = channel;
		this.unit = unit;
		validator = new XMLDevDefValidator(xmlDevDef);		
	}
	
	@Override
	public String validateUserInput(String string) {
		
		// The boolean result is not used; the returned value comes from getValidtyResult.
		validator.isValidIntegerVoltage(channel, string.trim(), unit);
	
		String validated = validator.getValidtyResult().getValidValue();
		
		return  validated; 
	}

	@Override
	public String validateUserInput(String string, List<String> rowValues) {	  
		
		return validateUserInput(string);
	}
}
