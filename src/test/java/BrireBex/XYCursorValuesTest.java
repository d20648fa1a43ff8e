package BrireBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ElraVio.FXChart2d;

import application.ChartWindow;

import dataSource.BufferDataStatsFull;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.StreamSourceView;
import dataSource.SyntheticRecording;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import src.com.quarch.utils.pairs.DoubleIntPair;

import testSupport.ChartWindows;
import testSupport.FXThread;

// The Cursors tab's values on a recording's chart window: the channels' values under an x cursor, a y cursor's position
// read on its group's axis scale; and at the whole recording's view the records a drag zoom finds and the Stats tab's
// statistics (channel 0 holds i and channel 1 holds 1000 + i at record i)
class XYCursorValuesTest
{
	/**
	 * The tolerances below are RECORDS / 100, which is 200 records, to allow for each drawn point
	 * covering several records.
	 */
	private static final int RECORDS = 20000;

	@TempDir
	static File tmp;

	private static ChartWindow win;
	private static FXChart2d main;
	private static XYCursorValues xyCursorValues;

	@BeforeAll
	static void openRecording() throws Exception
	{
		win = ChartWindows.open(SyntheticRecording.write(tmp, "rec", RECORDS));
		// Waiting for the whole recording to be drawn fills the x-to-record map that the cursor
		// and zoom reads use.
		main = win.getChartWindowController().getMainChart2dCanvas();
		// the whole recording drawn on the main chart
		FXThread.waitFor(() -> main.firstDataDrawn && main.getMaxXRecNo() >= RECORDS - 2);
		// as the Cursors tab makes it
		xyCursorValues = new XYCursorValues(win.getChartWindowController());
	}

	@AfterAll
	static void close() throws Exception
	{
		ChartWindows.close(win);
	}

	@Test
	void xCursorReadsTheChannelValuesUnderIt() throws Exception
	{
		DoubleIntPair[] values = FXThread.call(() -> {
			XWidget xCursor = main.getXYCursors().getXCursors().get(0);
			double chartW = main.getDataAreaWidth();
			// The cursor is set to the middle of the data area, so it should read near record
			// RECORDS / 2, which is 10000.
			xCursor.setPosition(chartW / 2);
			return new DoubleIntPair[] { xyCursorValues.xCursorYValue("5V", "5V Current", xCursor.getPosition(), chartW),
					xyCursorValues.xCursorYValue("12V", "12V Current", xCursor.getPosition(), chartW),
					xyCursorValues.xCursorYValue("12V", "5V Current", xCursor.getPosition(), chartW) };
		});

		// halfway across the recording, to within the records of a drawn point
		assertEquals(RECORDS / 2, values[0].getP(), RECORDS / 100);
		// Channel 1 is channel 0 plus 1000 at every record, so this holds exactly wherever the
		// cursor lands.
		assertEquals(1000 + values[0].getP(), values[1].getP());
		// 12V together with 5V Current names no channel, so that read gives NaN.
		assertTrue(Double.isNaN(values[2].getP()));
	}

	@Test
	void dragZoomFindsTheRecordsUnderTheChartXs() throws Exception
	{
		// the drag's ends are read as records through the chart's map of x to record, which is filled as the whole recording is drawn
		long[] recNos = FXThread.call(() -> new long[] { main.xToRecNumber(main.getDataAreaWidth() / 4), main.xToRecNumber(main.getDataAreaWidth() * 3 / 4) });

		// A quarter of 20000 records is 5000, and three quarters is 15000, each allowed 200
		// records either way.
		assertEquals(RECORDS / 4, recNos[0], RECORDS / 100);
		assertEquals(RECORDS * 3 / 4, recNos[1], RECORDS / 100);
	}

	@Test
	void statsOfTheWholeRecordingReadAgainAreThoseOfItsRecords() throws Exception
	{
		// the main chart reads the whole recording again (as after a resize); the Stats tab shows the statistics of its reply
		StreamSourceView view = win.getChartWindowController().getMainNavigation().getStreamSourceView();
		GroupedSourceDataBufferLists shown = view.getDataBufferList();
		// refresh replaces the buffer list, so a new list reference shows that the reply of the
		// new read has arrived.
		FXThread.run(win.getChartWindowController().getMainNavigation()::refresh);
		assertTrue(FXThread.waitFor(() -> view.getDataBufferList() != shown));

		// The mean of the values 0 to 19999 is 19999 / 2, which is 9999.5.
		assertEquals((RECORDS - 1) / 2.0, ((BufferDataStatsFull) view.getDataBufferList().get(0).bufferList.get(0).bufferDataStats).getMean(), RECORDS / 100);
		// every record counts, the last one too
		assertEquals(RECORDS - 1.0, ((BufferDataStatsFull) view.getDataBufferList().get(0).bufferList.get(0).bufferDataStats).getMax());
	}

	@Test
	void yCursorPositionIsReadOnTheGroupAxis() throws Exception
	{
		double[] values = FXThread.call(() -> {
			YWidget yCursor = main.getXYCursors().getYCursors().get(0);
			// A quarter down from the top of a -2.5 to 22.5 axis is 22.5 - 25 / 4, which is 16.25.
			yCursor.setPosition(yCursor.getLastIrect().getHeight() / 4);
			return new double[] { xyCursorValues.yCursorYValue("5V", yCursor), xyCursorValues.yCursorYValue("3v3", yCursor) };
		});

		// a quarter down the 5V axis, which runs from -2.5 to 22.5 mA
		assertEquals(16.25, values[0], 1e-9);
		assertTrue(Double.isNaN(values[1]));
	}
}
