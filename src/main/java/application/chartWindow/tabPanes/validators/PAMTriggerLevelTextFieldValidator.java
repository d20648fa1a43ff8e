/*
 * Checks a trigger level typed into a table row against a device's fixture channel definitions.
 * The row-aware overload reads the channel name from column 0 and the units from column 2. It maps
 * the units to a voltage, current or digital type and asks the XMLFixChlsValidator for the
 * accepted value. Zero becomes "OFF" and null means rejected; the single-argument overload returns
 * its text unchanged.
 */
package application.chartWindow.tabPanes.validators;

import java.util.List;

import zenteRix.deviceXML.XMLFixChlsValidator;
import zenteRix.deviceXML.XMLFixtureChannels;
import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.UnitConverter;

public class PAMTriggerLevelTextFieldValidator extends TextFieldValidator {
	
	/**
	 * Null when the device has no fixture channel definitions, in which case every non-zero level
	 * is rejected.
	 */
	private XMLFixChlsValidator validator;
	
	public PAMTriggerLevelTextFieldValidator( VirtualDevice virtualDevice) {
		XMLFixtureChannels xmlFixtureChannels = virtualDevice.getFixture().getFixtureChannels().getXMLFixtureChannels();
		if (xmlFixtureChannels == null) {
			validator = null;
		} else {
			validator = xmlFixtureChannels.validator(); 
		}	
	}
	
	public PAMTriggerLevelTextFieldValidator( XMLFixtureChannels xmlFixChls) {
		validator = new XMLFixChlsValidator(xmlFixChls);
	}
	
	@Override
	public String validateUserInput(String string) {
		
		String validated = string;
		
		return  validated; 
	}

	@Override
	public String validateUserInput(String stringValue, List<String> rowValues) {

	    String validated = null; 
	    
	    if (stringValue == null) return null;		

		double value ;		
		try {
			value = Double.parseDouble(stringValue.trim());
		} catch (NumberFormatException exception) {
			return null;
		}				
		
		// Zero is turned into "OFF" before the validator is checked, so it is accepted even when
		// no channel definitions exist.
		if (value == 0) return "OFF"; 
		
		if (validator == null) return null;		
		
    	String channelStr  = rowValues.get(0);
      	
    	String units = rowValues.get(2);
    	  	
    	// The channel name is the text before the first space of column 0, e.g. "CH1 Voltage"
    	// gives "CH1".
    	int wsIndex = channelStr.indexOf(" ");
       
        String name = channelStr.substring(0, wsIndex);
       	
       	// Map the units onto the channel type: voltage, current or digital
       	UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(units);
       	UnitConverter unitConverter = new UnitConverter(units);
       	String type; 
       	if (unitConverter.isVoltage(unit) == true) {
       		type = "V";
       	} else if (unitConverter.isCurrent(unit) == true)  {
       		type = "A";
       	} else if (unitConverter.isDigital(unit) == true){
       		type = "D";
       	} else {
       		return null;
       	}
       	
       	// The validator receives the original untrimmed text, not the parsed number.
       	boolean isValid = validator.isValidValue(name, type, stringValue );  
        
       	if (isValid == false) {
       		validated = null;
       	} else {
       		// The accepted value is read from the validator's last result, so it must be fetched
       		// right after isValidValue.
       		validated = validator.getValidtyResult().getValidValue();
       	}
        
		return validated;
	}

}
