package quataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import quataLio.betweenTimes.BetweenTimesCellDataBaseComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import src.com.quarch.utils.UnitsFormatRecord;

// The stats grid's cells: how a column sorts them and how a cell shows its value
class StatsGridCellsTest
{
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

		assertEquals(Arrays.asList(low, mid, high, userRange), cells);
	}

	@Test
	void cellShowsPlaceholderUntilSetAndAfterInvalidation()
	{
		UnitsFormatRecord milliVolts = new UnitsFormatRecord("mV", 1e-3, "####0.000");
		ValueCellData vcd = new ValueCellData();

		assertEquals("?", vcd.getValueString(milliVolts));

		vcd.setValue(1.25);
		assertEquals("1250.000", vcd.getValueString(milliVolts));

		vcd.invalidateData();
		assertEquals("?", vcd.getValueString(milliVolts));
	}
}
