/*
 * Checks TimeUserInputValidator's verdict on a value and the reason getReason gives after a
 * refusal.
 */
package application.chartWindow.tabPanes.controls.synchls.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// A synthetic channel's time parameter must be a number with a time unit
class TimeUserInputValidatorTest
{
	@Test
	void aNumberWithATimeUnitIsAccepted()
	{
		assertTrue(new TimeUserInputValidator().isValid("100mS"));
	}

	@Test
	void aBadUnitOrNoNumberIsRefusedWithItsReason()
	{
		TimeUserInputValidator validator = new TimeUserInputValidator();

		assertFalse(validator.isValid("100mV"));
		assertEquals("Value must contain a valid time unit", validator.getReason());
		// The reason is read after each check because it reflects the latest isValid call;
		// "fastuS" carries a time unit but no number.
		assertFalse(validator.isValid("fastuS"));
		assertEquals("Value must contain a number", validator.getReason());
	}
}
