package zenteRix.deviceXML;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.chartWindow.tabPanes.validators.SignalVoltageTextFieldValidator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import measure.Measure;
import measure.SampleEngine;

import norroRen.DeviceInfoBase;

import org.junit.jupiter.api.Test;

import properties.AppProperties;

// A module that sends no definition of its own is described by DeviceConfig/default.xml (read from the working directory)
class DeviceDefinitionTest
{
	private static XMLDeviceDefinition defaultDefinition()
	{
		// a part number with no file of its own falls back to default.xml, as VirtualDevice is given it
		DeviceInfoBase dib = new DeviceInfoBase(new String[] {"Serial#: QTL9999-01-001", "Part#: QTL9999-01-001", ">"});
		return XMLDeviceDefinition.createFromXML(AppProperties.getApplicationDeviceConfigPath(), dib.getXMLFileName());
	}

	@Test
	void defaultXmlDescribesAPowerModule()
	{
		XMLDeviceDefinition def = defaultDefinition();

		assertTrue(def.Identity.isPPM());
		assertFalse(def.Identity.isPAM());
		assertEquals(List.of("3v3", "5v", "12v"), def.supply.getSupplyChannels().stream().map(Channel::getName).collect(Collectors.toList()));
		assertTrue(def.supply.getFeatures().stream().anyMatch(f -> f.getName().equals("PowerControl")));

		SampleEngine sampleEngine = new Measure(null, def.measure).getSampleEngine();
		assertEquals(SampleEngine.StreamType.PPM, sampleEngine.getStreamType());
		assertEquals(4, sampleEngine.baseRateUS());
		assertTrue(sampleEngine.getHwAveraging().contains("32k"));

		Feature recordTrigger = def.triggering.features.stream().filter(f -> f.getName().equals("RecordTrigger")).findFirst().get();
		assertEquals("TriggerOptions", recordTrigger.getParamList().get(0).getName());
		assertFalse(recordTrigger.getParamList().get(0).getValueList().isEmpty());
	}

	@Test
	void definitionSentByTheModuleIsRead() throws Exception
	{
		// the module sends the same XML line by line; the lines are joined without separators
		String joined = String.join("", Files.readAllLines(Paths.get("DeviceConfig", "default.xml")));

		XMLDeviceDefinition def = XMLDeviceDefinition.createFromXML(joined);

		assertTrue(def.Identity.isPPM());
		assertEquals(3, def.supply.getSupplyChannels().size());
	}

	@Test
	void outputVoltageIsClampedToTheChannelsMaxVoltage()
	{
		SignalVoltageTextFieldValidator validator = new SignalVoltageTextFieldValidator(defaultDefinition(), "12v", "mV");

		assertEquals("14400", validator.validateUserInput("15000"));
		assertEquals("12000", validator.validateUserInput("12000"));
		assertNull(validator.validateUserInput("12V"));
	}
}
