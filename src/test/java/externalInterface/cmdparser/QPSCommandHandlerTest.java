/*
 * Runs scripting commands through QPSCommandHandler and CommandParser: help and error replies, how
 * the parser separates command words from named, quoted and positional arguments, value checks,
 * and a $get stats issued while the window for a just-opened recording is still being built.
 */
package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RenlaTra.CmdStruct;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import application.ChartWindow;
import application.Globals;
import application.TreeFileEntry;

import dataSource.SyntheticRecording;

import externalInterface.StdErrMsgs;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testSupport.ChartWindows;

// Scripting commands get their replies ending in the prompt; the parser reads a command's words and arguments and rejects bad ones
class QPSCommandHandlerTest
{
	private final QPSCommandHandler handler = new QPSCommandHandler();

	/**
	 * Every reply must end with the prompt line, and the prompt stays in the returned list.
	 */
	private List<String> reply(String request)
	{
		CmdStruct cmdStruct = handler.execute(request);
		assertEquals(">", cmdStruct.response.get(cmdStruct.response.size()-1));
		return cmdStruct.response;
	}

	@Test
	void helpListsTheCommands()
	{
		List<String> response = reply("$help");
		assertEquals("Available Commands:", response.get(0));
		assertTrue(response.contains("Command: $version Description: Version number"));
	}

	@Test
	void unknownCommandGetsTheParserError()
	{
		assertEquals(List.of(StdErrMsgs.ERROR_TYPE_BAD_COMMAND, ">"), reply("$nosuch command"));
	}

	@Test
	void moduleCommandWithoutQisConnectionGetsTheFailReply()
	{
		// *idn? goes to a module, and with no QIS connection the fail line comes before the
		// prompt.
		assertEquals(List.of("Fail: No QIS connection found", ">"), reply("*idn?"));
	}

	@Test
	void namedAndQuotedValuesReachTheDeepestMatchingCommand()
	{
		CommandParser parser = new CommandParser();
		// The quotes keep Pow 1, and the function with its comma and parentheses, as single
		// values, and the matched command is the longest chain of command words.
		assertTrue(parser.parse("$stream channel add synthetic channel=\"Pow 1\" function=\"rms(100ms, chan(L1,V))\""));
		Command command = parser.getParsedCommand();
		assertEquals("$stream channel add synthetic", command.fullCommandString());
		assertEquals(Map.of("channel", "Pow 1", "function", "rms(100ms, chan(L1,V))"), command.argumentValueMap());
	}

	@Test
	void commandWordsAreNotTakenAsArguments()
	{
		CommandParser parser = new CommandParser();
		assertTrue(parser.parse("$stream record duration"));
		assertEquals("$stream record duration", parser.getParsedCommand().fullCommandString());
		// duration above is a command word and lengthens the command. dir/rec1 is not, so the
		// command ends at $stream record and dir/rec1 becomes the value of its file argument.
		assertTrue(parser.parse("$stream record dir/rec1"));
		assertEquals("$stream record", parser.getParsedCommand().fullCommandString());
		assertEquals("dir/rec1", parser.getParsedCommand().argumentValueMap().get("file"));
	}

	@Test
	void missingRequiredArgumentIsRejected()
	{
		// The required function argument is left out.
		List<String> response = reply("$stream channel add synthetic channel=Pow");
		assertTrue(response.get(0).startsWith(StdErrMsgs.ERROR_TYPE_MISSING_ARG));
	}

	@Test
	void valueOutsideTheAcceptableValuesIsRejected()
	{
		CommandParser parser = new CommandParser();
		// chart,key passes, so each comma-separated value is checked and table is the value
		// refused here.
		assertFalse(parser.parse("$chart snapshot type=chart,table"));
		assertTrue(parser.getParseErrorMsg().startsWith(StdErrMsgs.ERROR_TYPE_BAD_ARG_VALUE));
		assertTrue(parser.parse("$chart snapshot type=chart,key"));
	}

	@Test
	void getStatsRightAfterOpenRecordingAnswers(@TempDir File dir) throws Exception
	{
		String recording = SyntheticRecording.write(dir, "rec", 1000);
		// its one annotation's row runs to the end of the recording
		Annotations annotations = new Annotations();
		// The list is cleared first, so the saved file holds only the one annotation added next.
		annotations.getObservableAnnotationList().clear();
		annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 500, -1, "Last"));
		annotations.saveToFile(new File(recording, Annotations.annotationFileName).toString());
		// a fresh start has no annotations yet
		Globals.annotations = null;
		CompletableFuture<CmdStruct> stats = new CompletableFuture<>();
		// the main window builds the window of $open recording's folder on the FX thread after a pause, in which $get stats comes
		ChartWindow win = ChartWindows.open(() -> {
			new Thread(() -> stats.complete(handler.execute("$get stats"))).start();
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
			return new ChartWindow(new TreeFileEntry(recording), null);
		});
		List<String> response = stats.get(60, TimeUnit.SECONDS).response;
		ChartWindows.close(win);

		assertTrue(response.get(0).startsWith("Text,Start"), response.get(0));
		// The row's times are 4 per record: start record 500 gives 2000, and the end of the
		// 1000-record recording gives 4000.
		assertTrue(response.get(0).contains("\r\nLast,2000,4000,"), response.get(0));
	}
}
