package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataSource.SyntheticRecording;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;

import src.com.quarch.utils.stats.CacheStats;

// -open names a recording's .qps file and opens its folder; -ccs HIDE skips the connection screen; -logging alone turns logging on
class CommandLineArgsTest
{
	@Test
	void openSelectsTheRecordingFolder(@TempDir File dir) throws Exception
	{
		String recording = SyntheticRecording.write(dir, "rec", 10);
		// -open is given the .qps file, but what gets selected is the folder that holds it.
		File qps = new File(recording).listFiles((d, name) -> name.endsWith(".qps"))[0];
		// the program has read its settings before it opens the recording
		AppProperties.getInstance();

		CommandLineArgs args = new CommandLineArgs(new String[] { "-open", qps.getPath() });

		assertTrue(args.parse());
		assertTrue(args.openArchive());
		// The selected archive is the absolute path of the recording folder, not of the .qps file.
		assertEquals(new File(recording).getAbsolutePath(), Globals.selectedArchive.get());
		// opening the recording set up the stats cache that every chart window shares, made from the recording in the background
		// before the folder is deleted
		for (int i = 0; i < 600 && !CacheStats.getInstance().isInitialised(); i++)
		{
			// This allows up to 600 waits of 100 ms, 60 s in all, for the cache to be set up.
			Thread.sleep(100);
		}
		// The cache is disabled before @TempDir deletes the folder it was made from.
		CacheStats.getInstance().setEnabled(false);
	}

	@Test
	void ccsHideHidesTheConnectionScreen()
	{
		// The flag is reset first because it is a global that other tests may set.
		Globals.hideCCS = false;

		assertTrue(new CommandLineArgs(new String[] { "-ccs", "HIDE" }).parse());
		assertTrue(Globals.hideCCS);
	}

	@Test
	void loggingWithNoValueTurnsLoggingOn()
	{
		CommandLineArgs args = new CommandLineArgs(new String[] { "-logging" });

		assertTrue(args.parse());
		assertTrue(args.contains_logging());
	}
}
