package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ElraVio.FXChart2d;

import csvUtils.CSVOptions;

import dataSource.SyntheticRecording;

import externalInterface.cmdparser.QPSCommandHandler;

import gartaLin.GartaLinControls;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.ButtonBase;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testSupport.ChartWindows;
import testSupport.FXThread;

// A recording opened in the chart window is drawn whole on the main chart and the timeline; zoom and pan move the main chart;
// the scripting interface's CSV export and snapshot write their files
class ChartWindowTest
{
	private static final int RECORDS = 20000;

	private static ChartWindow win;
	@TempDir
	static File dir;

	@BeforeAll
	static void openRecording() throws Exception
	{
		FXThread.start();

		String recording = SyntheticRecording.write(dir, "rec", RECORDS);

		win = ChartWindows.open(recording);
	}

	@AfterAll
	static void close() throws Exception
	{
		ChartWindows.close(win);
	}

	@Test
	void drawsTheRecordingAndZoomsAndPans() throws Exception
	{
		ChartWindowController cwc = win.getChartWindowController();
		FXChart2d main = cwc.getMainChart2dCanvas();
		FXChart2d timeline = cwc.getTimelineCanvas();
		GartaLinControls navigation = cwc.getMainNavigation();

		// whole recording on both charts
		assertTrue(FXThread.waitFor(() -> main.firstDataDrawn && main.getMaxXRecNo() >= RECORDS - 2 && timeline.getMaxXRecNo() >= RECORDS - 2));
		assertEquals(0, main.getMinXRecNo());
		// The dataset end is the record count, 20000, one past the last record number, 19999.
		assertEquals(RECORDS, cwc.getDatasetEndRecNo().get());

		// zoom to a record range
		FXThread.run(() -> navigation.setChartRecRange(5000, 7000));
		// The main chart's ends are allowed 100 records either way of the range that was asked
		// for.
		assertTrue(FXThread.waitFor(() -> Math.abs(main.getMinXRecNo() - 5000) < 100 && Math.abs(main.getMaxXRecNo() - 7000) < 100));

		// pan right by part of the range, keeping its width
		FXThread.run(navigation::doScrollBarPanRight);
		// After the pan the start has moved past 5100 and the width is still 2000 records, to
		// within 200.
		assertTrue(FXThread.waitFor(() -> main.getMinXRecNo() > 5100 && Math.abs((main.getMaxXRecNo() - main.getMinXRecNo()) - 2000) < 200));
	}

	// a range set on the timeline (as Between Times does) leaves its highlight marked as dragged; after a width change the highlight
	// stays over the main chart's range, and "[ ]" shows all and the highlight follows the main chart again
	@Test
	void afterATimeRangeTheTimelineHighlightFollowsTheMainChartThroughAWidthChangeAndShowAll() throws Exception
	{
		ChartWindowController cwc = win.getChartWindowController();
		FXChart2d main = cwc.getMainChart2dCanvas();
		FXChart2d timeline = cwc.getTimelineCanvas();
		assertTrue(FXThread.waitFor(() -> main.firstDataDrawn && timeline.getMaxXRecNo() >= RECORDS - 2));

		// 20 ms to 40 ms is records 5000 to 10000, so each record is 4 µs.
		assertEquals("OK", new QPSCommandHandler().execute("$chart reposition 20mS 40mS").response.get(0));
		assertTrue(FXThread.waitFor(() -> Math.abs(main.getMinXRecNo() - 5000) < 100 && Math.abs(main.getMaxXRecNo() - 10000) < 100));

		// Narrowing the window shrinks the timeline; the highlight must stay within 3 pixels of
		// the main chart's range.
		FXThread.run(() -> Globals.primaryStage.setWidth(700));
		assertTrue(FXThread.waitFor(() -> timeline.getWidth() < 700
				&& Math.abs(timeline.highlightArea_getStartEndPoints()[0].getX() - timeline.xFromRecNumber(main.getMinXRecNo())) < 3
				&& Math.abs(timeline.highlightArea_getStartEndPoints()[1].getX() - timeline.xFromRecNumber(main.getMaxXRecNo())) < 3));
		FXThread.run(() -> Globals.primaryStage.setWidth(1200));

		// This clicks the navigation bar's "[ ]" button, which shows the whole recording.
		FXThread.run(() -> main.getTbNavigation().getItems().stream().filter(item -> "[ ]".equals(((ButtonBase) item).getText())).forEach(item -> ((ButtonBase) item).fire()));
		assertTrue(FXThread.waitFor(() -> main.getMinXRecNo() == 0 && main.getMaxXRecNo() >= RECORDS - 2
				&& timeline.highlightArea_getRecordRange()[0] < 100 && timeline.highlightArea_getRecordRange()[1] > RECORDS - 100));
	}

	@Test
	void scriptedCsvExportWritesTheRecordedValues() throws Exception
	{
		CSVOptions csvOptions = new CSVOptions();
		csvOptions.csvFile = new File(dir, "all.csv");
		csvOptions.forceOneFile = true;

		assertEquals("OK", win.getChartWindowController().exportAllToCSV(csvOptions, true));

		List<String> lines = Files.readAllLines(csvOptions.csvFile.toPath());
		// The file has one header line and then one line for each record.
		assertEquals(RECORDS + 1, lines.size());
		// Record 19999 at 4 µs a record is 79996 µs, written in ns as 79996000; the channels then
		// hold 19999 and 1000 + 19999.
		assertEquals("79996000,19999,20999", lines.get(RECORDS));
	}

	@Test
	void snapshotCommandWritesAnImage() throws Exception
	{
		File snapDir = new File(dir, "snap");
		snapDir.mkdirs();
		String[] result = new String[1];

		FXThread.run(() -> result[0] = ChartWindowController.commandTakeSnapshot(new String[] { "chart", "timeline" }, snapDir.getPath()));

		assertEquals("OK", result[0]);
		File[] images = snapDir.listFiles();
		// Chart and timeline are written together into a single image.
		assertEquals(1, images.length);
		assertTrue(images[0].getName().startsWith("chartSnapShot") && images[0].length() > 0);
	}
}
