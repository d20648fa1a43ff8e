package RenlaTra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

// A device's reply such as "1500mV" is split into its whole number and its unit
class DeviceResponseObjectTest
{
	@Test
	void aValueReplyGivesItsNumberAndUnit()
	{
		DeviceResponseObject dro = new DeviceResponseObject("trigger:V:3v3:threshold?", Arrays.asList("1500.7mV", ">"));

		assertEquals(1500, dro.responseValueInt);
		assertEquals("mV", dro.valueUnit);
	}

	@Test
	void aReplyWithNoNumberGivesNoValue()
	{
		DeviceResponseObject dro = new DeviceResponseObject("run:power?", Arrays.asList("ON", ">"));

		assertEquals(-1, dro.responseValueInt);
		assertEquals("", dro.valueUnit);
	}
}
