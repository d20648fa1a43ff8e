package BrireBex;

import ElraVio.FXChart2d;

import application.ChartWindowController;

import belbeVel.NiceScale;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import dataSource.SourceDataBuffer_double;

import java.util.List;

import telvaLio.ChAxis;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.pairs.DoubleIntPair;

/**
 * Calculates the values shown in the Cursors tab: the channel values under the x cursors
 * and the group axis values at the y cursors.
 */
public class XYCursorValues {

	private final ChartWindowController chartWindowController;

	private FXChart2d mainChart = null;


	public XYCursorValues(ChartWindowController chartWindowController) {
		this.chartWindowController = chartWindowController;
	}

	public FXChart2d getMainChart() {
		if (mainChart == null && chartWindowController != null) {
			// The chart is looked up lazily and only kept once it exists; a null result is tried
			// again on the next call.
			mainChart = chartWindowController.getMainChart2dCanvas();
		}
		return mainChart;
	}

	public void setMainChart(FXChart2d mainChart) {
		this.mainChart = mainChart;
	}

	/**
	 * Value of a channel at an x cursor position.
	 *
	 * @param group   channel group, e.g. "Voltage"
	 * @param channel channel name
	 * @param xPos    x cursor position in the chart data area
	 * @param chartW  width of the chart data area
	 * @return p - the channel value at xPos (NaN when not found); q - the series' colour index in its axis (-1 when not found)
	 */
	public DoubleIntPair xCursorYValue(String group, String channel, double xPos, double chartW) {
		// The same NaN / -1 pair is returned for every miss: no axis, no matching channel, no data
		// or no whole stripe.
		DoubleIntPair retVal = new DoubleIntPair(Double.NaN, -1);

		ChAxis axis = getAxis(group);
		// A width of 0 or less would make the position ratio below infinite or negative.
		if (axis == null || chartW <= 0) {
			return retVal;
		}

		List<Chart2dSeries> seriesList = axis.getSeriesList();
		for (int i = 0; i < seriesList.size(); i++) {
			Chart2dSeries series = seriesList.get(i);
			if (!(series instanceof Chart2dSeries_double) || !series.getChanelInfoRecord().getName().equals(channel)) {
				continue;
			}

			SourceDataBuffer_double yData = ((Chart2dSeries_double) series).getyData();
			if (yData == null || yData.getData() == null) {
				return retVal;
			}

			// Data are held as stripes of pixelStripeLength values per drawn point
			int dataLen = Math.min(yData.getValidDataElementLen(), yData.getData().length);
			// A stripe length of 0 or less counts as 1, so the division below never divides by
			// zero.
			int stripe = Math.max(1, yData.pixelStripeLength);
			// points counts whole stripes. dataLen is the smaller of the valid length and the
			// array length, so point * stripe always falls inside the array. Leftover values
			// beyond the last full stripe are never read.
			int points = dataLen / stripe;
			if (points <= 0) {
				return retVal;
			}

			// This maps the cursor's share of the width onto a point. For example xPos 150, chartW
			// 300 and 100 points give point 50. A cursor at or beyond chartW is clamped to the
			// last point, and a negative one to point 0.
			int point = Utilities.clamp((int) (xPos / chartW * points), 0, points - 1);

			retVal.setP(yData.getValueAsDouble(point * stripe));
			// q is the index in the axis' whole series list, so series of other types are counted
			// too.
			retVal.setQ(i);
			return retVal;
		}

		return retVal;
	}

	/**
	 * Value of a group's y axis at a y cursor position.
	 *
	 * @param group   channel group, e.g. "Voltage"
	 * @param yCursor the y cursor
	 * @return the axis value at the cursor, NaN when the group has no axis
	 */
	public double yCursorYValue(String group, YWidget yCursor) {
		ChAxis axis = getAxis(group);
		if (axis == null) {
			return Double.NaN;
		}

		NiceScale localNiceScale = axis.getLocalNiceScale();
		double height = yCursor.getLastIrect().getHeight();
		if (localNiceScale == null || height <= 0) {
			return Double.NaN;
		}

		double range = localNiceScale.getNiceMax() - localNiceScale.getNiceMin();
		// Position 0 is the top of the area and gives niceMax. For example niceMax 10, niceMin 0,
		// height 200 and position 50 give 10 - 10 * 50 / 200 = 7.5.
		return localNiceScale.getNiceMax() - (range * yCursor.getPosition() / height);
	}

	private ChAxis getAxis(String group) {
		FXChart2d chart = getMainChart();
		if (chart == null || group == null) {
			return null;
		}
		// The chart names its axes by lower case group
		return chart.yAxisList.getAxisForGroup(group.toLowerCase());
	}

}
