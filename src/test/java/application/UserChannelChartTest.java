package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ElraVio.FXChart2d;

import chartSeries.Chart2dSeries_double;

import dataSource.SyntheticRecording;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.File;
import java.util.Arrays;
import java.util.function.DoublePredicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvaLio.ChAxis;

import testSupport.ChartWindows;
import testSupport.FXThread;

// A channel made with $create channel on an open recording joins the charts, with its own axis and a trace at its $log values,
// and the channel tree, without the recording being opened again
class UserChannelChartTest
{
	@TempDir
	File dir;

	@Test
	void createdChannelIsChartedAtOnce() throws Exception
	{
		ChartWindow win = ChartWindows.open(SyntheticRecording.write(dir, "rec", 20000));
		try
		{
			ChartWindowController cwc = win.getChartWindowController();
			FXChart2d main = cwc.getMainChart2dCanvas();
			// The channel is made only after the chart has drawn records up to 19998 of 0..19999,
			// so it joins charts already showing the recording.
			assertTrue(FXThread.waitFor(() -> main.firstDataDrawn && main.getMaxXRecNo() >= 19998));

			QPSCommandHandler handler = new QPSCommandHandler();
			assertEquals("OK", handler.execute("$create channel Temp User C no").response.get(0));
			// At 4uS a record, 0.04 s is record 10000, the middle of the recording.
			assertEquals("OK", handler.execute("$log Temp User e0D00:00:00.040000 10").response.get(0));
			// 0.079996 s is 79996 uS / 4 = record 19999, the last record.
			assertEquals("OK", handler.execute("$log Temp User e0D00:00:00.079996 30").response.get(0));

			// The axis is looked up by the group in lower case ("user" for User), on both the main
			// chart and the timeline.
			assertTrue(FXThread.waitFor(() -> main.yAxisList.getAxisForGroup("user") != null && cwc.getTimelineCanvas().yAxisList.getAxisForGroup("user") != null));
			assertNotNull(cwc.getChartChannelsDetailView().getManagedDeviceChannels().getByGroupAndName("User", "Temp"));
			// the trace rises from the first logged value to the last
			assertTrue(FXThread.waitFor(() -> traceHolds(main, "user", v -> v == 10.0) && traceHolds(main, "user", v -> v > 29.9 && v <= 30.0)));
		}
		finally
		{
			ChartWindows.close(win);
		}
	}

	// a channel made after another one's stripes are cached on the timeline, and values logged at past times into cached stripes,
	// are drawn on the timeline at the next redraw
	@Test
	void valuesLoggedAfterTheTimelineReadTheChannelAreDrawnOnTheTimeline() throws Exception
	{
		ChartWindow win = ChartWindows.open(SyntheticRecording.write(dir, "rec", 20000));
		try
		{
			FXChart2d timeline = win.getChartWindowController().getTimelineCanvas();
			QPSCommandHandler handler = new QPSCommandHandler();
			assertEquals("OK", handler.execute("$create channel Temp User C no").response.get(0));
			assertEquals("OK", handler.execute("$log Temp User e0D00:00:00.040000 10").response.get(0));
			// Temp's stripes must be on the timeline before the next channel is made, or nothing
			// here would be read from the cache.
			assertTrue(FXThread.waitFor(() -> traceHolds(timeline, "user", v -> v == 10.0)));

			assertEquals("OK", handler.execute("$create channel Hum Env pct no").response.get(0));
			assertTrue(FXThread.waitFor(() -> timeline.yAxisList.getAxisForGroup("env") != null));
			// 0.02 s is record 5000, a past time inside stripes the timeline already holds.
			assertEquals("OK", handler.execute("$log Hum Env e0D00:00:00.020000 30").response.get(0));
			assertTrue(FXThread.waitFor(() -> traceHolds(timeline, "env", v -> v == 30.0)));

			// A second Temp value at record 5000, earlier than the 10 already drawn from record
			// 10000.
			assertEquals("OK", handler.execute("$log Temp User e0D00:00:00.020000 5").response.get(0));
			assertTrue(FXThread.waitFor(() -> traceHolds(timeline, "user", v -> v == 5.0)));
		}
		finally
		{
			ChartWindows.close(win);
		}
	}

	// whether the chart's trace of the group's first channel holds a value that matches
	private static boolean traceHolds(FXChart2d chart, String group, DoublePredicate value)
	{
		// Null until the group's axis is made, so waitFor keeps polling until then.
		ChAxis axis = chart.yAxisList.getAxisForGroup(group);
		// Only the axis's first series is checked, so each group here holds a single channel.
		return axis != null && Arrays.stream(((Chart2dSeries_double) axis.getSeriesList().get(0)).getyData().getData()).anyMatch(value);
	}
}
