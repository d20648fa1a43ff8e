/*
 * Checks both directions between the module's text and the channel editor: the XML function
 * definitions become a map keyed by name, and a create command built from editor fields is
 * compared with what the parser reads back from the same expression.
 */
package application.chartWindow.tabPanes.controls.synchls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelParser;
import application.chartWindow.tabPanes.controls.synchls.xml.Function;
import application.chartWindow.tabPanes.controls.synchls.xml.XMLFunctionDefinitions;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

// The module's function definitions (stream created function definitions?) give the editor its functions and
// parameters; a channel the editor makes is sent as "stream create channel chan(<name>,<group>) <function>(<args>)"
// and reads back from "stream created channels?" as the same table row
class SyntheticChannelDefinitionsTest
{
	/**
	 * Two functions: "add" takes one channel-list parameter named "sources"; "power" takes
	 * "source1" and "source2", typed as voltage and current channels, and returns activepower.
	 */
	private static final String DEFINITIONS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><functionDefinitions>"
			+ "<function><name>add</name><description>Sum of channels</description><returnType>any</returnType>"
			+ "<parameters><parameter><name>sources</name><type>chanAny</type><description>Channels to add</description></parameter></parameters></function>"
			+ "<function><name>power</name><description>V x A</description><returnType>activepower</returnType>"
			+ "<parameters><parameter><name>source1</name><type>chanVoltage</type></parameter><parameter><name>source2</name><type>chanCurrent</type></parameter></parameters></function>"
			+ "</functionDefinitions>";

	@Test
	void functionDefinitionsGiveTheEditorsFunctionsAndSources()
	{
		Map<String, Function> functions = XMLFunctionDefinitions.createFromXML(DEFINITIONS).toNameFunctionMap();

		// The keys come out in document order, add then power, so the map keeps the order the
		// definitions were read in.
		assertEquals(Arrays.asList("add", "power"), Arrays.asList(functions.keySet().toArray()));
		// The parameter named "sources" is recognised by its name, as is the numbered "source2"
		// below.
		assertTrue(functions.get("add").getParameters().getParameters().get(0).isNameSources());
		assertTrue(functions.get("power").getParameters().getParameters().get(1).isNameSource_n());
		// Of the two groups offered, only Power fits the activepower return type, so Voltage is
		// dropped.
		assertEquals(Arrays.asList("Power"), ChannelFunction.getDisplayGroups(functions.get("power").getReturnType(), Arrays.asList("Voltage", "Power")));
	}

	@Test
	void aCreatedChannelReadsBackAsTheRowThatMadeIt()
	{
		String command = SyntheticChannelCommandUtils.generateCreateCommandString("Sum", "v", "add", Arrays.asList("chan(12v,v)", "chan(3v3,v)"));
		// The parser is given the expression without the "stream create channel " prefix, as the
		// channel list reply holds it.
		ChannelFunctionsTableRowEntry row = new SyntheticChannelParser().parse("chan(Sum,v) add(chan(12v,v),chan(3v3,v))");

		assertEquals("stream create channel chan(Sum,v) add(chan(12v,v),chan(3v3,v))", command);
		assertEquals("Sum", row.getChannelName());
		assertEquals("v", row.getGroupName());
		assertEquals("add", row.getFunctionName());
		assertEquals(Arrays.asList("chan(12v,v)", "chan(3v3,v)"), row.getFunctionArguments());
		// getCommandExpression puts the prefix back, so the parsed row rebuilds exactly the
		// command the generator made.
		assertEquals(command, row.getCommandExpression());
	}
}
