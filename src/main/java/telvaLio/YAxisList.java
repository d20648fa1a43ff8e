/*
 * Keeps the chart's Y axes in display order and passes chart-wide operations to each of them:
 * scale locking and release, raw-value mode, forced zero minimum, value readout and label drawing.
 * Axes whose group is registered as ignored go into a separate list that none of these operations
 * touch. Group names are compared case-insensitively for ignoring and for moving the power axis
 * last, but must match exactly for scale data and lookups. Sample-time helpers work out how far
 * one axis's records stretch relative to the fastest-sampled axis.
 */
package telvaLio;

import ElraVio.ChartColorMap;

import BrireBex.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import belbeVel.AxisInfoList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.IntegerProperty;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.HBox;

import src.com.quarch.utils.pairs.DoubleDoublePair;

public class YAxisList {
	/**
	 * Visible axes in drawing order. Copy-on-write, so a loop over the list iterates a snapshot
	 * even while axes are added or the list is cleared.
	 */
	private List<ChAxis> yAxisList = new CopyOnWriteArrayList<ChAxis>();
	private List<ChAxis> yAxisIgnoreList = new CopyOnWriteArrayList<ChAxis>();
	/**
	 * Ignored group names, always stored lower-case.
	 */
	private List<String> ignoreGroup = new ArrayList<>();
	private HBox keyHBar;
	/**
	 * Raised only while clearList empties the axis list; nothing in this class reads it.
	 */
	public AtomicBoolean locked = new AtomicBoolean(false);
	private ChartColorMap chartColorMap;
	// the power axis is moved to the end of the list (far right)
	private final boolean PLACE_POWER_AXIS_TO_FAR_RIGHT=true;

	public YAxisList(ChartColorMap colorMap) {

		chartColorMap = colorMap;
	}

	public void addAxis(ChAxis yAxis, boolean noLabels, IntegerProperty fullRedrawNeededProperty) {
		
		// The ignore check runs only at add time, so an ignore group registered later leaves axes
		// that were already added in the visible list.
		if (isIgnore(yAxis.getGroupName())) {
			yAxisIgnoreList.add(yAxis);
		} else {
			getyAxisList().add(yAxis);
		}
		
		// The search runs after every add, so the first axis whose group is "power" in any case
		// stays last. For example, adding A, Power and B gives A, B, Power after the third add.
		if(PLACE_POWER_AXIS_TO_FAR_RIGHT) {
			int powerAxisIndex=-1;
			ChAxis powerAxis=null;
			for(int i=0 ; i< yAxisList.size(); i++) {
				ChAxis axis=yAxisList.get(i);
				if(axis.getGroupName().toLowerCase().equals("power")) {
					powerAxisIndex=i;
					powerAxis=axis;
					break;
				}
			}

			//remove power axis and add back at the end if found
			if(powerAxisIndex!=-1) {
				yAxisList.remove(powerAxisIndex);
				yAxisList.add(powerAxis);
			}
		}

	}
	
	public void clearList() {
		locked.set(true);
		// Only the visible axes are cleared; ignored axes and ignore groups remain.
		getyAxisList().clear();
		locked.set(false);
	}

	@Deprecated
	public void addSeriesAndKeyTo(ChAxis yAxis, Chart2dSeries_double ser, boolean initialEnabledState) {
		yAxis.addSeries(ser);
	}

	public void addIgnoreGroup(String group) {
		// Lower-cases the name before the duplicate check, so "Power" and "POWER" are stored once.
		if (!ignoreGroup.contains(group.toLowerCase()))
			ignoreGroup.add(group.toLowerCase());
	}

	public boolean isIgnore(String group) {
		return ignoreGroup.contains(group.toLowerCase());
	}

	public void lockAxesScaleFromChartPos(double minYChartPos, double maxYChartPos) {
		for (ChAxis yAxis : getyAxisList()) {
			yAxis.lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
		}
		
	}
	
	public void setUseRawValues(boolean rawValues) {
		for (ChAxis yAxis : getyAxisList()) {
			yAxis.setUseRawValues(rawValues);
			yAxis.previoueEnabledCount=0;
		}

	}
	
	public void setYScaleMinMax(List<ChAxisNamedDoublePair> scaleData) {

		for (ChAxisNamedDoublePair ndp: scaleData) {
			//get the axes for this group
			
			for (ChAxis yAxis : getyAxisList()) {
				// Exact, case-sensitive match. Only the first axis in that group receives the
				// limits, and entries with no matching axis are skipped.
				if(ndp.groupName.equals(yAxis.getGroupName())) {
					yAxis.lockAxesScaleFromLimits(ndp.dataPair[0],ndp.dataPair[1]);
					break;
				}
			}
			
		}
	}

	/**
	 * Reusable two-element arrays, one per axis position. getScaleValuePairsAt grows this list and
	 * never shrinks it.
	 */
	private List<double[]> dataPairArrayList = new ArrayList<>();

	
	public List<ChAxisNamedDoublePair> getScaleValuePairsAt(double minYChartPos, double maxYChartPos) {
		ArrayList<ChAxisNamedDoublePair> retVal = new ArrayList<>();
		// The array at index i is refilled on every call and handed again to the pair for the i-th
		// axis.
		while (dataPairArrayList.size() < getyAxisList().size()) {
			dataPairArrayList.add(new double[2]);
		}

		int i = 0;
		for (ChAxis yAxis : getyAxisList()) {
			yAxis.getScaleValuePairAt(dataPairArrayList.get(i), minYChartPos, maxYChartPos);
			retVal.add(new ChAxisNamedDoublePair(yAxis.getGroupName(), dataPairArrayList.get(i++)));
		}

		return retVal;
	}

	public void releaseAxesScale() {
		for (ChAxis yAxis : getyAxisList()) {
			yAxis.releaseAxesScale();
		}
		
	}

	/**
	 * Returns the time per count of the first series on the first axis that has any series, or
	 * Long.MIN_VALUE when no axis has one. The cast expects that series to be a
	 * Chart2dSeries_double.
	 */
	public long getTimePerCount_nS() {
		long retVal = Long.MIN_VALUE;
		// get time per count of any axis
		// all axes should be same time
		for (ChAxis yAxis : getyAxisList()) {
			for (Chart2dSeries ser : yAxis.getSeriesList()) {
				retVal = ((Chart2dSeries_double) ser).yData.getTimePerCount_nS();
				return retVal;

			}
		}
		return retVal;
	}
	
	/**
	 * Same lookup, limited to the given axis.
	 */
	public long getTimePerCount_nS_ForYAxis(ChAxis yAxis) {
		long retVal = Long.MIN_VALUE;
		// get time per count of any axis
		// all axes should be same time

			for (Chart2dSeries ser : yAxis.getSeriesList()) {
				retVal = ((Chart2dSeries_double) ser).yData.getTimePerCount_nS();
				return retVal;

			}

		return retVal;
	}

	public void setForceMinZero(boolean force) {
		for (ChAxis yAxis : getyAxisList()) {
			yAxis.setForceMinZero(force);
		}
		
	}

	/**
	 * Largest series count on any axis, 0 when the list is empty.
	 */
	public int getMaxSeriesCount() {
		int retVal = 0;
		for (ChAxis yAxis : getyAxisList()) {
			retVal = Math.max(retVal, yAxis.getSeriesCount());
		}
		return retVal;		
	}

	/**
	 * Clears the forced zero minimum on every axis, then locks every axis to the given
	 * chart-position band.
	 */
	public void scrollZoomInYByYPosition(double minYChartPos, double maxYChartPos) {
		setForceMinZero(false);
		lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
		
	}

	/**
	 * Returns the first axis whose group matches exactly, or null.
	 */
	public ChAxis getAxisForGroup(String groupName) {
		for (ChAxis yAxis : getyAxisList()) {
			if (yAxis.getGroupName().equals(groupName)) {
				return yAxis;
			}
		}
		
		return null;
	}

	public List<ChAxis> getyAxisList() {
		return yAxisList;
	}

	public double[] getRecordNumberMapForYAxis(ChAxis yAxis) {
		return yAxis.getRecordNumberMap();
	}

	/**
	 * Checks hasAnySeriesToShow, unlike getFirstYAxisWithData, which accepts any non-empty series.
	 */
	public ChAxis getFirstYAxis() {

		for (ChAxis yAxis : getyAxisList()) {
			if (yAxis.hasAnySeriesToShow()) {
				return yAxis;
			}
		}
		return null;
	}

	// shortest positive sample time of the non-empty series on the axis, 0 if none
	private static long getAxisShortestSampleTime(ChAxis yAxis) {
		if (yAxis != null && yAxis.getSeriesList() != null) {
			return yAxis.getSeriesList().stream()
					.filter(ser -> !ser.isEmpty() && ser.getChanelInfoRecord().getSampleTime_nS() > 0)
					.mapToLong(ser -> ser.getChanelInfoRecord().getSampleTime_nS()).min().orElse(0);
		}
		return 0;
	}

	private long getShortestSampleTime() {
		return yAxisList.stream().filter(yAxis -> yAxis != null && yAxis.getSeriesList() != null)
				.mapToLong(YAxisList::getAxisShortestSampleTime).min().orElse(0);
	}

	/**
	 * Ratio of this axis's shortest sample time to the shortest across all axes. For example, 10
	 * ms here against 1 ms overall gives 10.0. Returns 1 when either time is 0 or the two are
	 * equal.
	 */
	public double getRecordConversionFactor(ChAxis yAxis) {
		long shortestTime_nS = getShortestSampleTime();
		long thisShortestTime_nS = getAxisShortestSampleTime(yAxis);

		if (thisShortestTime_nS > 0 && shortestTime_nS > 0) {
			if (shortestTime_nS != thisShortestTime_nS) {
				double retVal = (double) (thisShortestTime_nS) / (double) (shortestTime_nS);
				return retVal;
			}
		}
		return 1.;
	}


	/**
	 * First axis with at least one non-empty series, whether or not that series is shown.
	 */
	public Optional<ChAxis> getFirstYAxisWithData() {
		Optional<ChAxis> axis =  getyAxisList()
		.stream()
		.filter(b->b.getSeriesList()
				.stream()
				.anyMatch(c-> !c.isEmpty() )).findFirst();
		
		return axis;
	}



	/**
	 * Empties valueStrings, then lets each shown axis append its strings at idx. idx advances by
	 * the count each axis returns, so the next axis continues where the previous one stopped. Each
	 * axis receives xPos + 1.
	 */
	public void getValueList(int xPos, ArrayList<String> valueStrings) {

		valueStrings.clear();
		int idx = 0;
		for (ChAxis yAxis : getyAxisList()) {
			if (yAxis.hasAnySeriesToShow()) {
				idx += yAxis.getValueStrings(xPos + 1, valueStrings, idx);
			}
		}
	}

	public void drawLabels(GraphicsContext gc, List<YWidget> yCursors) {
		
		// Two passes. First every axis gets one entry in list order: its revised scale, or null
		// when it shows nothing. The scales are then harmonized together, and only after that are
		// the labels drawn.
		AxisInfoList axisInfoList = new AxisInfoList();

		// revise the scale values of the shown axes, null for the others
		for (ChAxis yAxis : getyAxisList()) {
			if (yAxis.hasAnySeriesToShow()) {
				axisInfoList.add(yAxis.reviseScaleValuesForDrawing());
			} else {
				axisInfoList.add(null);
			}
		}
		
		//harmonize it...
		axisInfoList.harmonizeScales();

		for (ChAxis yAxis : getyAxisList()) {
			if (yAxis.hasAnySeriesToShow()) {
				yAxis.drawLabels(gc, yCursors);
			}
		}
	}

	/**
	 * Widest nice range over the shown axes. For example, axes spanning 0..10 and -5..5 give (-5,
	 * 10).
	 */
	public DoubleDoublePair getNiceMinMax() {
		double yChartAxisNiceMin =  Double.MAX_VALUE;
		double yChartAxisNiceMax =  -Double.MAX_VALUE;
		boolean minSet=false;
		boolean maxSet=false;
		
		for(ChAxis mainCYAxis : yAxisList) {
			//axis scale kept up to date in revise scale values for drawing which is called from drawLabels
			if(mainCYAxis.hasAnySeriesToShow()) {
				if(mainCYAxis.getLocalNiceScale().getNiceMin() < yChartAxisNiceMin) {
					yChartAxisNiceMin = mainCYAxis.getLocalNiceScale().getNiceMin();
					minSet=true;
				}
				if(mainCYAxis.getLocalNiceScale().getNiceMax() > yChartAxisNiceMax) {
					yChartAxisNiceMax = mainCYAxis.getLocalNiceScale().getNiceMax();
					maxSet=true;
				}
			}
		}
		
		// With no shown axis both bounds stay unset and come back as NaN.
		if(!minSet) {
			yChartAxisNiceMin=Double.NaN;
		}
		
		if(!maxSet) {
			yChartAxisNiceMax=Double.NaN;
		}

		return new DoubleDoublePair(yChartAxisNiceMin, yChartAxisNiceMax);
	}

}
