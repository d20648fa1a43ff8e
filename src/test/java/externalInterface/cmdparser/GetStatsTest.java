package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import application.ChartWindow;

import dataSource.SyntheticRecording;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;

import src.com.quarch.utils.stats.CacheStats;

import valdeTor.ValdeTor;

import testSupport.ChartWindows;
import testSupport.FXThread;

// $get stats over a recording that the script's $open recording opened after another one: a row for the annotation, with
// each channel's min, max, mean and RMS from the annotation to the end of the recording
class GetStatsTest
{
	private static final int RECORDS = 20000;

	@TempDir
	static File dir;

	private static ChartWindow win;

	@BeforeAll
	static void openRecording() throws Exception
	{
		FXThread.start();

		String recording = SyntheticRecording.write(dir, "rec", RECORDS);
		// a shorter recording was opened first (File > Open points the stats cache at it), then the script opens this one
		String earlier = SyntheticRecording.write(dir, "earlier", RECORDS / 2);
		AppProperties.getInstance();
		ValdeTor.readConfFile(earlier);
		ValdeTor.readStatsFile(earlier);
		// This waits up to 60 S, 100 mS at a time, for the cache to initialise on the earlier
		// recording, so the $open below switches a cache that is already in use.
		for (int i = 0; i < 600 && !CacheStats.getInstance().isInitialised(); i++)
		{
			Thread.sleep(100);
		}
		new QPSCommandHandler().execute("$open recording qpsFile=" + new File(recording, "rec.qps"));

		win = ChartWindows.open(recording);
	}

	@AfterAll
	static void close() throws Exception
	{
		// the stats cache is shared by every chart window
		FXThread.run(() -> CacheStats.getInstance().setEnabled(false));
		ChartWindows.close(win);
	}

	@Test
	void annotationRowHoldsEachChannelsStatsToTheEndOfTheRecording() throws Exception
	{
		QPSCommandHandler handler = new QPSCommandHandler();
		// record 10000 of 4uS records
		assertEquals("OK", handler.execute("$annotate e0:0:0.040 half").response.get(0));
		String[] lines = handler.execute("$get stats").response.get(0).split("\r\n");

		// Text, Start, End, then Min, Max, Mean, RMS of 5V Current (i) and of 12V Current (1000 + i)
		String[] row = lines[2].split(",");
		assertEquals("half", row[0]);
		// Start is in uS: 0.040 S is 40000.
		assertEquals(40000, Long.parseLong(row[1]));
		// Channel 0 holds i, so its Min from record 10000 on is 10000.
		assertEquals(10000.0, Double.parseDouble(row[3]));
		// Max is the last record, 19999.
		assertEquals(RECORDS - 1, Double.parseDouble(row[4]), 1.0);
		// The mean of i over 10000 to 19999 is 14999.5.
		assertEquals((10000 + RECORDS - 1) / 2.0, Double.parseDouble(row[5]), 1.0);
		// Column 7 is the Min of channel 1, 1000 + 10000 = 11000; the RMS in column 6 is not
		// checked.
		assertEquals(11000.0, Double.parseDouble(row[7]));
	}
}
