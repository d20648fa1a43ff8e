package zenteRix.deviceXML;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import application.chartWindow.tabPanes.validators.SignalVoltageTextFieldValidator;

import norroRen.DeviceInfoBase;

import org.junit.jupiter.api.Test;

import properties.AppProperties;

// An output voltage is clamped to the channel's max voltage in the definition of a module that sends none of its own
// (DeviceConfig/default.xml, read from the working directory)
class DeviceDefinitionTest
{
	private static XMLDeviceDefinition defaultDefinition()
	{
		// a part number with no file of its own falls back to default.xml, as VirtualDevice is given it
		DeviceInfoBase dib = new DeviceInfoBase(new String[] {"Serial#: QTL9999-01-001", "Part#: QTL9999-01-001", ">"});
		return XMLDeviceDefinition.createFromXML(AppProperties.getApplicationDeviceConfigPath(), dib.getXMLFileName());
	}

	@Test
	void outputVoltageIsClampedToTheChannelsMaxVoltage()
	{
		SignalVoltageTextFieldValidator validator = new SignalVoltageTextFieldValidator(defaultDefinition(), "12v", "mV");

		// 15000 mV is above the 12v channel's maximum, so it comes back as 14400. 12000 is within
		// the range and is kept. Input with a "V" unit is rejected and gives null.
		assertEquals("14400", validator.validateUserInput("15000"));
		assertEquals("12000", validator.validateUserInput("12000"));
		assertNull(validator.validateUserInput("12V"));
	}
}
