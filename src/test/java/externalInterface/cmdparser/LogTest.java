package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.ChartWindow;

import dataSource.SyntheticRecording;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import src.com.quarch.utils.stats.CacheStats;

import testSupport.ChartWindows;
import testSupport.FXThread;

// $log on a recording that the script's $open recording opened: a time in the UNIX form with no data view made yet
class LogTest
{
	@TempDir
	File dir;

	private final QPSCommandHandler handler = new QPSCommandHandler();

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
			assertTrue(handler.execute("$log Temp User abc 5").response.get(0).contains("Bad time format"));
			assertEquals("OK", handler.execute("$log Temp User 0 5").response.get(0));
		}
		finally
		{
			ChartWindows.close(win);
		}
	}
}
