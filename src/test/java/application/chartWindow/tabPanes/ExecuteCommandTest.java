/*
 * Tests ExecuteCommand against a VirtualDevice whose controller is backed by an in-memory module
 * that records each command string it gets and answers from a small table. Each test builds a new
 * device on the FX thread, sends a command through ExecuteCommand, then checks both the raw string
 * the module received and the parsed DeviceResponseObject. FXThread.start must run once before any
 * device is built, because construction happens on that thread.
 */
package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RenlaTra.DeviceResponseObject;

import deviceUI.ChartMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import norroRen.DeviceCommandInterface;
import norroRen.DeviceUIController;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zenteRix.virtualDevice.VirtualDevice;

import testSupport.FXThread;

// Commands from the GUI reach the module as "<device> <command>"; its value or FAIL reply comes back parsed
class ExecuteCommandTest
{
	private static final String DEVICE = "TCP::QTL1999-02-001";

	/**
	 * The device is built on the FX thread and polls during construction, while the test thread
	 * reads this list afterwards, so a thread-safe list is used.
	 */
	private final List<String> sent = new CopyOnWriteArrayList<>();

	// the module: a voltage, its output mode, a failure for an unknown channel, OK for anything else
	private final DeviceCommandInterface module = cmd -> {
		sent.add(cmd.command);
		// Strips the "<device> " prefix: the name's length plus one for the space turns
		// "TCP::QTL1999-02-001 sig:12v:volt?" into "sig:12v:volt?"; any command not starting that
		// way would be misread.
		String command = cmd.command.substring(DEVICE.length() + 1);
		if (command.equals("sig:12v:volt?")) {
			cmd.response.add("12000mV");
		} else if (command.equals("conf:out:mode?")) {
			cmd.response.add("DISABLED");
		} else if (command.startsWith("sig:9v")) {
			cmd.response.add("FAIL: 0x43 Invalid channel");
		} else {
			cmd.response.add("OK");
		}
		// Every reply ends with a ">" line after its value line.
		cmd.response.add(">");
	};

	@BeforeAll
	static void startFX() throws Exception
	{
		FXThread.start();
	}

	private VirtualDevice virtualDevice() throws Exception
	{
		// Built through FXThread.call so construction, including its own polls to the module, runs
		// on the FX thread.
		return FXThread.call(() -> new VirtualDevice(DEVICE, new DeviceUIController(module), "DeviceConfig/", "default.xml", ChartMode.LiveIdle));
	}

	@Test
	void valueReplyIsParsed() throws Exception
	{
		DeviceResponseObject res = ExecuteCommand.executeCommand(virtualDevice(), "sig:12v:volt?");

		assertTrue(sent.contains(DEVICE + " sig:12v:volt?"));
		assertTrue(res.isSUCCESS);
		// The "12000mV" reply is read as the integer 12000, without its unit.
		assertEquals(12000, res.responseValueInt);
	}

	@Test
	void failReplyIsReportedWithItsCode() throws Exception
	{
		VirtualDevice vd = virtualDevice();

		DeviceResponseObject res = ExecuteCommand.executeCommand(vd, "sig:9v:volt?");

		assertTrue(res.isFAIL);
		assertFalse(res.isSUCCESS);
		// The FAIL line is split after "FAIL:" into its code, "0x43", and the text that follows
		// it.
		assertEquals("0x43", res.errorCode);
		assertEquals("Invalid channel", res.errorDescription);
		// executePoll returns the reply as text rather than a parsed object, so only its FAIL
		// prefix is checked.
		assertTrue(new ExecuteCommand(vd).executePoll("sig:9v:volt?").startsWith("FAIL"));
	}

	@Test
	void disabledOutputMakesTheFixtureConnectionInvalid() throws Exception
	{
		// the PPM's fixture check polls conf:out:mode? through ExecuteCommand while the device is built
		VirtualDevice vd = virtualDevice();

		assertTrue(sent.contains(DEVICE + " conf:out:mode?"));
		// The "DISABLED" reply to the mode poll is what leaves the connection marked invalid.
		assertFalse(vd.getFixture().getFixtureProperties().isValidConnection());
	}
}
