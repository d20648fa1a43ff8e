package RenlaTra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

// A device's reply with no number, such as "ON", gives no value and no unit
class DeviceResponseObjectTest
{
	@Test
	void aReplyWithNoNumberGivesNoValue()
	{
		// The trailing ">" ends the reply, as it also ends the command handler's replies.
		DeviceResponseObject dro = new DeviceResponseObject("run:power?", Arrays.asList("ON", ">"));

		// -1 stands for no number found.
		assertEquals(-1, dro.responseValueInt);
		assertEquals("", dro.valueUnit);
	}
}
