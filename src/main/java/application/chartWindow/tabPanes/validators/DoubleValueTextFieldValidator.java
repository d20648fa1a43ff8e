/*
 * Accepts a text field entry only if the trimmed text parses as a double within an inclusive
 * range, returning the trimmed text or null to reject it. The range can be set at construction or
 * later through the setters. The row-aware overload rejects every entry.
 */
package application.chartWindow.tabPanes.validators;

import java.util.List;

public final   class DoubleValueTextFieldValidator extends TextFieldValidator {

    private double minAllowedValue;
    private double maxAllowedValue;
    
    public DoubleValueTextFieldValidator() {
    	// The lower bound is the negative of MAX_VALUE, not MIN_VALUE (the smallest positive
    	// double), so the default range covers every finite double and only unparsable text is
    	// rejected.
    	minAllowedValue = - Double.MAX_VALUE; 
    	maxAllowedValue = Double.MAX_VALUE;
    }
    
    public DoubleValueTextFieldValidator(double minAllowedValue, double maxAllowedValue) {
    	this.minAllowedValue = minAllowedValue;
    	this.maxAllowedValue = maxAllowedValue;
    }
    
    public double getMinAllowedValue() {
    	return minAllowedValue; 
    }
    
    public void setMinAllowedValue( double minAllowedValue) {
    	this.minAllowedValue = minAllowedValue;
    }
    
    public double getMaxAllowedValue() {
    	return maxAllowedValue; 
    }
    
    public void setMaxAllowedValue( double maxAllowedValue) {
    	this.maxAllowedValue = maxAllowedValue;
    }

	@Override
	public String validateUserInput(String string) {

		if (string == null) return null;
		
		if (string.isEmpty() == true) return null; 

		// Trimming happens after the empty check, so "  " reaches the parser and is rejected
		// there; " 2.5 " with a range of 0 to 10 returns "2.5".
		String stringTrimmed = string.trim();
		
		double value;
		try {
			value = Double.parseDouble(stringTrimmed);
		} catch (NumberFormatException exception) {
			return null;
		}
		
		if (value <  minAllowedValue) {
			return null;
		}
		
		if (value > maxAllowedValue) {
			return null;
		}
		
		return stringTrimmed; 
	}

	@Override
	public String validateUserInput(String string, List<String> rowValues) {
		return null;
	}
	
}
