package BrireBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import ElraVio.FXChart2d;

import belbeVel.Chart2dInnerRect;

import chartSeries.Chart2dSeries_double;

import java.lang.reflect.Field;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telvaLio.ChYAxis;
import telvaLio.YAxisList;

import src.com.quarch.utils.pairs.DoubleIntPair;

import testSupport.FXThread;

// The Cursors tab's values: a y cursor's position read on its group's axis scale, a channel's value under an x cursor
class XYCursorValuesTest
{
	private XYCursorValues xyCursorValues;
	private ChYAxis voltageAxis;

	@BeforeAll
	static void startFX() throws Exception
	{
		FXThread.start();
	}

	@BeforeEach
	void chartWithVoltageAxis() throws Exception
	{
		// A main chart holding only its y axes: the full chart needs a whole chart window
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		FXChart2d mainChart = (FXChart2d) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(FXChart2d.class);
		mainChart.yAxisList = new YAxisList(null);

		// The chart names its axes by lower case group
		voltageAxis = new ChYAxis("main", false, null);
		voltageAxis.setGroupName("voltage");
		voltageAxis.getLocalNiceScale().setNiceMin(0);
		voltageAxis.getLocalNiceScale().setNiceMax(12);
		mainChart.yAxisList.getyAxisList().add(voltageAxis);

		xyCursorValues = new XYCursorValues(null);
		xyCursorValues.setMainChart(mainChart);
	}

	@Test
	void yCursorPositionIsReadOnTheGroupAxis()
	{
		Chart2dInnerRect irect = new Chart2dInnerRect(500, 300, 60, false);
		YWidget yCursor = new YWidget(irect, -10, irect.getTop() - YWidget.getHalfHeight());

		yCursor.setPosition(irect.getHeight() / 4);

		assertEquals(9.0, xyCursorValues.yCursorYValue("Voltage", yCursor), 1e-9);
		assertTrue(Double.isNaN(xyCursorValues.yCursorYValue("Current", yCursor)));
	}

	@Test
	void xCursorReadsTheChannelValueUnderIt()
	{
		Chart2dSeries_double series = new Chart2dSeries_double(64);
		series.setChanelInfoRecord(new ChannelInfoRecord("12V", "12V", "V", "V", "Voltage", true, ChannelSourceType.MAINSTREAM, false, 4));
		// 8 values, two per drawn point: 4 points across the chart
		series.getyData().pixelStripeLength = 2;
		for (int i = 0; i < 8; i++)
		{
			series.getyData().setValue(i, i * 10.0);
		}
		voltageAxis.addSeries(series);

		DoubleIntPair atThreeQuarters = xyCursorValues.xCursorYValue("Voltage", "12V", 300, 400);

		assertEquals(60.0, atThreeQuarters.getP());
		assertEquals(0, atThreeQuarters.getQ());
		assertTrue(Double.isNaN(xyCursorValues.xCursorYValue("Voltage", "5V", 300, 400).getP()));
	}
}
