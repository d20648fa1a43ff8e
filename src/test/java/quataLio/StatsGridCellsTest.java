package quataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import application.ChartWindow;
import application.Globals;

import dataSource.SyntheticRecording;

import externalInterface.cmdparser.QPSCommandHandler;

import quataLio.betweenTimes.BetweenTimesCellDataBaseComparator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import src.com.quarch.utils.UnitsFormatRecord;

import testSupport.ChartWindows;
import testSupport.FXThread;

// The stats grid's cells: how a column sorts them and how a cell shows its value; and its rows over a recording (records of 4uS,
// 5V Current holds i for record i): a row read on to a later end, a user channel created after the first reads and its logged values, and Between Times... rows
class StatsGridCellsTest
{
	private static final int RECORDS = 20000;

	@TempDir
	static File tmp;

	private static ChartWindow win;
	private static StatsGridController grid;

	@BeforeAll
	static void openRecording() throws Exception
	{
		FXThread.start();
		// Clearing the annotations leaves only the Recording Start row, which spans the whole
		// recording.
		new Annotations().getObservableAnnotationList().clear();
		// The menu item is made on the FX thread; firing it below opens the grid.
		FXThread.run(() -> Globals.mnuStatsGridWin = new MenuItem());
		win = ChartWindows.open(SyntheticRecording.write(tmp, "rec", RECORDS));

		// Windows > Statistics Grid
		FXThread.run(Globals.mnuStatsGridWin::fire);
		// orElseThrow fails the setup if firing the item opened no window titled Statistics Grid.
		grid = FXThread.call(() -> ((QuataLio) FXThread.window("Statistics Grid").orElseThrow()).getController());
	}

	@AfterAll
	static void close() throws Exception
	{
		// The global menu item is cleared so later tests do not see it.
		Globals.mnuStatsGridWin = null;
		ChartWindows.close(win);
		FXThread.run(() -> new Annotations().getObservableAnnotationList().clear());
	}

	// the grid's row of the region with the given text (on the FX thread)
	@SuppressWarnings("unchecked")
	private static Map<String, CellDataBase> row(String region)
	{
		// The rows of #tvMainGrid are maps keyed by column; a row is matched by its annotation
		// summary text.
		return ((TableView<Map<String, CellDataBase>>) FXThread.window("Statistics Grid").orElseThrow().getScene().lookup("#tvMainGrid")).getItems().stream()
				.filter(row -> ((RegionCellData) row.get("Region")).getAnnotationSummary().equals(region)).findFirst().orElseThrow();
	}

	// waits until the row shows a value near the given one in the column with the key
	private static boolean shows(String region, String key, double value) throws Exception
	{
		return FXThread.waitFor(() -> {
			CellDataBase cell = row(region).get(key);
			// '?' is the text of a cell not yet set or invalidated; a tolerance of 1 allows for
			// rounding.
			return cell != null && !cell.getFormattedValueString().equals("?") && Math.abs(cell.getValue() - value) <= 1.0;
		});
	}

	@Test
	void userChannelCreatedAfterTheFirstReadsJoinsTheRowsReadAgain() throws Exception
	{
		// With no annotation, Recording Start spans records 0 to 19999.
		assertTrue(shows("Recording Start", "5V:5V Current:Max", RECORDS - 1));
		// The annotation at record 10000 ends the first row, so its Max drops to 9999.
		Annotation half = new Annotation(AnnotationTypes.ANNOTATION, RECORDS / 2, -1, "half");
		FXThread.run(() -> new Annotations().getObservableAnnotationList().add(half));
		assertTrue(shows("Recording Start", "5V:5V Current:Max", RECORDS / 2 - 1));

		// $create channel on the opened recording: the channel joins the source's list, and $log finds it there
		assertEquals("OK", new QPSCommandHandler().execute("$create channel Temp User C yes").response.get(0));
		// This waits for the new channel's column to appear in the row.
		assertTrue(FXThread.waitFor(() -> row("Recording Start").containsKey("User:Temp:Min")));
		assertEquals("OK", new QPSCommandHandler().execute("$log Temp User e0D00:00:00.01 0").response.get(0));
		// each value logged goes into the channel's file after those before, past its header
		assertEquals("OK", new QPSCommandHandler().execute("$log Temp User e0D00:00:00.02 1").response.get(0));
		assertEquals("OK", new QPSCommandHandler().execute("$log Temp User e0D00:00:00.03 2").response.get(0));
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(tmp, "rec/data001/data001_000_000000000"))))
		{
			// The 16-byte header is skipped; each value is then an 8-byte long followed by an
			// 8-byte double.
			in.skipBytes(16);
			for (double value : new double[] { 0, 1, 2 })
			{
				in.readLong();
				assertEquals(value, in.readDouble());
			}
		}

		// with the annotation deleted the first row is read again to the end, now with the user channel
		FXThread.run(() -> half.setDeleted(true));
		// The mean of 0 to 19999 is 9999.5.
		assertTrue(shows("Recording Start", "5V:5V Current:Mean", (RECORDS - 1) / 2.0));
		// The Min of the logged values 0, 1 and 2 is 0.
		assertTrue(shows("Recording Start", "User:Temp:Min", 0));
	}

	// a row whose end moves on, as a live recording's end does, takes in only the records past those it holds
	@Test
	void rowReadOnToALaterEndHoldsTheStatsOfItsWholeRange() throws Exception
	{
		// At record 5000 the row's Max is 4999.
		Annotation quarter = new Annotation(AnnotationTypes.ANNOTATION, RECORDS / 4, -1, "quarter");
		FXThread.run(() -> new Annotations().getObservableAnnotationList().add(quarter));
		assertTrue(shows("Recording Start", "5V:5V Current:Max", RECORDS / 4 - 1));
		FXThread.run(() -> quarter.setDeleted(true));
		// The mean is 9999.5 only if the stats of records 0 to 4999 already held are combined with
		// those of the records read on.
		assertTrue(shows("Recording Start", "5V:5V Current:Mean", (RECORDS - 1) / 2.0));
	}

	@Test
	void betweenTimesRowsEndWhereTypedAndShowTheirValuesAfterRefresh() throws Exception
	{
		// Between Times...: 0 - 40mS and 20 - 40mS in nS, then Edit > Refresh
		FXThread.run(() -> grid.getStatsGridBetweenTimes().show());
		// 40 mS is 40000000 nS, which at 4uS a record is record 10000; 20 mS is record 5000.
		for (String[] range : new String[][] { { "0", "40000000", "first" }, { "20000000", "40000000", "second" } })
		{
			FXThread.run(() -> {
				Scene dialog = FXThread.window("Statistics Range Selection").orElseThrow().getScene();
				((TextField) dialog.lookup("#tfStartTime")).setText(range[0]);
				((TextField) dialog.lookup("#tfEndTime")).setText(range[1]);
				((TextField) dialog.lookup("#tfText")).setText(range[2]);
				((Button) dialog.lookup("#btnAdd")).fire();
			});
		}
		FXThread.run(() -> {
			grid.getStatsGridBetweenTimes().hide();
			grid.fullRefresh();
		});

		// 5V Current holds i, so the first row's Max is its end record
		assertEquals(RECORDS / 2, FXThread.call(() -> ((RegionCellData) row("first").get("Region")).getRangeEndRecordNumber()), 1);
		assertTrue(shows("first", "5V:5V Current:Max", RECORDS / 2));
		// The second row starts at record 5000, so its Min is 5000.
		assertTrue(shows("second", "5V:5V Current:Min", RECORDS / 4));
	}

	private static ValueCellData cell(double value)
	{
		ValueCellData vcd = new ValueCellData();
		vcd.setValue(value);
		return vcd;
	}

	@Test
	void columnSortsByValueWithUserTimeRangesLast()
	{
		ValueCellData userRange = cell(0.5);
		userRange.setIsUserTimeRange(true);
		ValueCellData high = cell(3.0);
		ValueCellData low = cell(-1.0);
		ValueCellData mid = cell(2.0);

		List<CellDataBase> cells = new ArrayList<>(Arrays.asList(userRange, high, low, mid));
		cells.sort(new BetweenTimesCellDataBaseComparator());

		// The user time range sorts after every value, whatever its own value (0.5 here).
		assertEquals(Arrays.asList(low, mid, high, userRange), cells);
	}

	@Test
	void cellShowsPlaceholderUntilSetAndAfterInvalidation()
	{
		// With a factor of 1e-3, the value 1.25 shows as 1250.000 mV.
		UnitsFormatRecord milliVolts = new UnitsFormatRecord("mV", 1e-3, "####0.000");
		ValueCellData vcd = new ValueCellData();

		assertEquals("?", vcd.getValueString(milliVolts));

		vcd.setValue(1.25);
		assertEquals("1250.000", vcd.getValueString(milliVolts));

		// Invalidating the cell brings back the placeholder.
		vcd.invalidateData();
		assertEquals("?", vcd.getValueString(milliVolts));
	}
}
