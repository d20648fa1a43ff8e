/*
 * Declares two validation entry points: a plain text check, and a check that also sees the other
 * column values of a row.
 */
package application.chartWindow.tabPanes.validators;

import java.util.List;

public abstract class TextFieldValidator extends UserInputValidator {
	
	/**
	 * The shown implementations return the accepted, possibly rewritten, text or null to reject
	 * it.
	 */
	public abstract String validateUserInput(String string);	
	
	public abstract String validateUserInput(String stringValue, List<String> rowValues);

}
