/*
 * Each test opens a written recording through $open recording and a chart window, creates user
 * channels with $create channel, and logs values with $log. Two tests close the window and open
 * the same recording again, then read Min and Max from $get custom stats range to see which logged
 * values were kept.
 */
package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.ChartWindow;

import dataSource.SyntheticRecording;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import src.com.quarch.utils.stats.CacheStats;

import testSupport.ChartWindows;
import testSupport.FXThread;

// $log on a recording that the script's $open recording opened: a time in the UNIX form with no data view made yet, and
// user channels made on the recording, which keep their values' statistics when it is opened again, and a value logged again at
// the same time, which replaces the first in the statistics when it is opened again
class LogTest
{
	@TempDir
	File dir;

	/**
	 * JUnit makes a new instance for each test, so each test has its own handler, and it is kept
	 * across that test's reopenings.
	 */
	private final QPSCommandHandler handler = new QPSCommandHandler();

	/**
	 * Runs $open recording on the folder's rec.qps before the window is opened, so the recording
	 * must have been written under the name rec. Returns once the shared stats cache reports that
	 * it is initialised.
	 */
	private ChartWindow open(String recording) throws Exception
	{
		FXThread.start();
		handler.execute("$open recording qpsFile=" + new File(recording, "rec.qps"));
		ChartWindow win = ChartWindows.open(recording);
		assertTrue(FXThread.waitFor(() -> CacheStats.getInstance().isInitialised()));
		return win;
	}

	@AfterEach
	void disableStatsCache() throws Exception
	{
		// the stats cache is shared by every chart window
		FXThread.run(() -> CacheStats.getInstance().setEnabled(false));
	}

	@Test
	void unixTimeAnswersOkAndABadTimeGetsItsReplyWithNoDataViewMadeBefore() throws Exception
	{
		ChartWindow win = open(SyntheticRecording.write(dir, "rec", 20000));
		try
		{
			handler.execute("$create channel Temp User C no");
			// abc is not a time, so the reply's first line carries the time format error; the next
			// call logs at UNIX time 0.
			assertTrue(handler.execute("$log Temp User abc 5").response.get(0).contains("Bad time format"));
			assertEquals("OK", handler.execute("$log Temp User 0 5").response.get(0));
		}
		finally
		{
			ChartWindows.close(win);
		}
	}

	@Test
	void channelsMadeOnTheRecordingTakeValuesAndKeepTheirStatisticsWhenItIsOpenedAgain() throws Exception
	{
		String recording = SyntheticRecording.write(dir, "rec", 20000);
		ChartWindow win = open(recording);
		handler.execute("$create channel Light Lux lx no");
		handler.execute("$create channel Dark Drk lx no");
		handler.execute("$log Light Lux e0D00:00:00.020000 100");
		handler.execute("$log Light Lux e0D00:00:00.040000 300");
		ChartWindows.close(win);

		win = open(recording);
		try
		{
			// Both values logged after the reopening fall at 60mS and 70mS, outside the 10 to 50mS
			// range read below, so that range's Min and Max come only from the values logged
			// before closing.
			assertEquals("OK", handler.execute("$log Dark Drk e0D00:00:00.060000 9").response.get(0));
			assertEquals("OK", handler.execute("$log Light Lux e0D00:00:00.070000 200").response.get(0));
			String[] lines = handler.execute("$get custom stats range 0.01 0.05").response.get(0).split("\r\n");
			// The first line names the columns and the third holds the range's row, so columns are
			// looked up by name.
			List<String> header = Arrays.asList(lines[0].split(","));
			List<String> row = Arrays.asList(lines[2].split(","));
			assertEquals("100.0", row.get(header.indexOf("Lux Light Min")));
			assertEquals("300.0", row.get(header.indexOf("Lux Light Max")));
		}
		finally
		{
			ChartWindows.close(win);
		}
	}

	@Test
	void aValueLoggedAgainAtTheSameTimeReplacesTheFirstWhenTheRecordingIsOpenedAgain() throws Exception
	{
		String recording = SyntheticRecording.write(dir, "rec", 20000);
		ChartWindow win = open(recording);
		handler.execute("$create channel Light Lux lx no");
		// There are two values at 20mS. If the 300 replaces the 100, the range holds 300 and 200,
		// giving Min 200 and Max 300.
		handler.execute("$log Light Lux e0D00:00:00.020000 100");
		handler.execute("$log Light Lux e0D00:00:00.020000 300");
		handler.execute("$log Light Lux e0D00:00:00.040000 200");
		ChartWindows.close(win);

		win = open(recording);
		try
		{
			String[] lines = handler.execute("$get custom stats range 0.01 0.05").response.get(0).split("\r\n");
			List<String> header = Arrays.asList(lines[0].split(","));
			List<String> row = Arrays.asList(lines[2].split(","));
			assertEquals("200.0", row.get(header.indexOf("Lux Light Min")));
			assertEquals("300.0", row.get(header.indexOf("Lux Light Max")));
		}
		finally
		{
			ChartWindows.close(win);
		}
	}
}
