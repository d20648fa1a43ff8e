package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataSource.SyntheticRecording;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import properties.AppProperties;

import src.com.quarch.utils.stats.CacheStats;

// -open names a recording's .qps file and opens its folder; -ccs HIDE skips the connection screen
class CommandLineArgsTest
{
	@Test
	void openSelectsTheRecordingFolder() throws Exception
	{
		String recording = SyntheticRecording.write(Files.createTempDirectory("cmdline").toFile(), "rec", 10);
		File qps = new File(recording).listFiles((d, name) -> name.endsWith(".qps"))[0];
		// the program has read its settings before it opens the recording
		AppProperties.getInstance();

		CommandLineArgs args = new CommandLineArgs(new String[] { "-open", qps.getPath() });

		assertTrue(args.parse());
		assertTrue(args.openArchive());
		assertEquals(new File(recording).getAbsolutePath(), Globals.selectedArchive.get());
		// opening the recording set up the stats cache that every chart window shares
		CacheStats.getInstance().setEnabled(false);
	}

	@Test
	void ccsHideHidesTheConnectionScreen()
	{
		Globals.hideCCS = false;

		assertTrue(new CommandLineArgs(new String[] { "-ccs", "HIDE" }).parse());
		assertTrue(Globals.hideCCS);
	}
}
