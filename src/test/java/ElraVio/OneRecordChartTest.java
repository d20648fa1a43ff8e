package ElraVio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.ChartWindow;

import dataSource.SyntheticRecording;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testSupport.ChartWindows;
import testSupport.FXThread;

// A click or drag on the main chart of a recording of one record reads that record, though the chart's map of x to record holds
// no other
class OneRecordChartTest
{
	@TempDir
	File dir;

	@Test
	void chartXReadsTheOnlyRecord() throws Exception
	{
		// With a single record, the only record the x-to-record map can give is 0.
		ChartWindow win = ChartWindows.open(SyntheticRecording.write(dir, "rec", 1));
		try
		{
			FXChart2d main = win.getChartWindowController().getMainChart2dCanvas();
			// The first draw is what fills the map that xToRecNumber reads.
			assertTrue(FXThread.waitFor(() -> main.firstDataDrawn));

			// Any x in the data area, here its middle, must give record 0.
			assertEquals(0L, FXThread.call(() -> main.xToRecNumber(main.getDataAreaWidth() / 2)));
		}
		finally
		{
			// Closing in finally shuts the window even if an assertion fails.
			ChartWindows.close(win);
		}
	}
}
