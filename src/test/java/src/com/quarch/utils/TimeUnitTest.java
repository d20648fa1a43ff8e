/*
 * Checks that TimeUnit parses a time string, gives its value in nanoseconds and its unit, formats
 * it in a readable unit, and rejects a value in another unit or an unknown unit.
 */
package src.com.quarch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

// Times such as "250uS" are parsed, converted and shown through UnitConverter
class TimeUnitTest
{
	@Test
	void timeIsParsedConvertedAndShownInTheReadableUnit()
	{
		TimeUnit time = new TimeUnit("1500uS");

		// 1500 µs at 1000 ns per µs gives 1,500,000 ns.
		assertEquals(1500000L, time.to_nS());
		assertEquals(TimeUnit.TimeUnits.MICROSECONDS, time.getTimeUnits());
		assertEquals("1.5mS", time.formattedTimeUnit());
		assertEquals("2S", TimeUnit.timeHumanReadable(2000000000L, "nS"));
	}

	@Test
	void aValueInAnotherOrAnUnknownUnitIsNotATime()
	{
		assertThrows(IllegalArgumentException.class, () -> new TimeUnit("5mV"));
		assertThrows(IllegalArgumentException.class, () -> new TimeUnit("5parsecs"));
	}
}
