/*
 * Checks ChannelFunction's static magnitude helpers: the editor's permitted names, the lookup from
 * a lowercase argument to its display name, and the filling in of an omitted magnitude for
 * multiplier.
 */
package application.chartWindow.tabPanes.controls.synchls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.Test;

// The "multiplier" function's magnitude parameter is shown and chosen by its display name
class ChannelFunctionMagnitudeTest
{
	@Test
	void aMagnitudeParameterIsShownByItsDisplayName()
	{
		assertEquals(Arrays.asList("Auto", "Mega", "Kilo", "Unit", "Milli", "Micro", "Nano"), ChannelFunction.getPermittedMagnitudeEditorValues());
		assertEquals(Optional.of("Milli"), ChannelFunction.getMagnitudeEditorValue("milli"));
		assertEquals(Optional.empty(), ChannelFunction.getMagnitudeEditorValue("2.5"));
	}

	@Test
	void aMultiplierWithoutAMagnitudeIsGivenAuto()
	{
		// When the second argument isn't a magnitude name, "Auto" is inserted after the first; a
		// given "Kilo" leaves the list as it was.
		assertEquals(Arrays.asList("1", "Auto", "2.5", "x"), ChannelFunction.reifyOptionalArguments("multiplier", Arrays.asList("1", "2.5", "x")));
		assertEquals(Arrays.asList("1", "Kilo", "2.5"), ChannelFunction.reifyOptionalArguments("multiplier", Arrays.asList("1", "Kilo", "2.5")));
	}
}
