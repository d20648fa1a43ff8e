package telvaLio;

import Channels.ChannelInfoRecord;

import ElraVio.ChartColorMap;

import BrireBex.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;

import belbeVel.NiceScale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;

import properties.AppProperties;

/***************************************************************
 * Special handling class for Digital type data
 *   This class overrides almost all methods directly
 * because its drawing is very different from the other traces.
 */
public class ChYAxisDigital extends ChAxis{
	/**
	 * Scale units reserved per series in calcMinMax.
	 */
	private static final int digitalChannelHeight = 3;

	/**************************************************
	 * @param ownerName Identity of the owner; "MainChart" selects the main chart layout
	 */
	public ChYAxisDigital(String ownerName, Pane pane, boolean noLabels, ChartColorMap colorMap){
		this.ownerName = ownerName; 
		neverShowAxis = true;
		this.noLabels = noLabels;

		if(!noLabels)
			decorations();  
		else{
			// Without labels no width padding is kept.
			widthPadding = 0;
		}
	}

	public void setGroupName(String groupName){
		super.setGroupName(groupName);
	}

	/**************************************************
	 * Decorations to get the exact look desired
	 */
	private void decorations() {
	}

	/*************************************************** 
	 * Add a series to our series listing.
	 * @param series
	 */
	private void addSeriesToList(Chart2dSeries series) {
		getSeriesList().add(series);
	}    	

	public void addSeries(Chart2dSeries_double series) {
		addSeriesToList(series);
		
		createSeriesUnderlyingTypeDependencies(series.getChanelInfoRecord());
	}
	
	private void createSeriesUnderlyingTypeDependencies(ChannelInfoRecord chanelInfoRecord) {
	}
		
	public void removed() {
	}

	// Nice scale attributes
	
	private final NiceScale localNiceScale = niceScale;

	public NiceScale getLocalNiceScale() {
		return localNiceScale;
	}

	public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets){

		boolean enabled = false;

		NiceScale localNiceScale = niceScale; 
		
		/* If we are autoscaling, we must recalc
		 * the max and min, to see if scale is different than before.
		 */
		if(isAutoScale())
			calcMinMax();

		// Do this every time, in case we have "scalefactor/unit" change. 
		localNiceScale.setNiceScaleDivisor(
				getScaleDataMin(),
				getScaleDataMax());

		// Equal bounds get the smallest positive float added to the max. From a minimum of 0 this
		// gives a nonzero range.
		if(getScaleDataMin() == getScaleDataMax())
			setScaleDataMax(getScaleDataMin() + Float.MIN_VALUE);
		localNiceScale.setMinMaxPoints(
				getScaleDataMin(),
				getScaleDataMax());
		
		// Set default scale
		if(Double.isNaN(localNiceScale.getNiceMax()))
			localNiceScale.setTickSpacing(1);
		if(Double.isNaN(localNiceScale.getNiceMin()))
			localNiceScale.setNiceMin(0);

		// getAndSet below clears the redraw flag on every call. Labels go on only when that flag
		// was set or the scale data changed.
		boolean localRedrawNeeded = localNiceScale.isDataChanged();

		/* Exit at this time if no updates and no
		 * resize.
		 */
		if(!redrawLabelsNeeded.getAndSet(false) && 
				localRedrawNeeded 
				== false){
			return;
		}

		// Determine whether any trace is enabled
		if(getSeriesList().size() > 0){
			for(Chart2dSeries cs: getSeriesList()){
				enabled = enabled || cs.getChanelInfoRecord().isEnabled();
			}
		}
	}

	@Override
	public synchronized DataToChart getDataToChart() {
		return null;
	}
	
	public void drawData(GraphicsContext gc, double xOffset, double yOffset, long fastestSampleRate_nS){

		// x,y is just offset
		if(xOffset != 0 || yOffset != 0)
			return;
		double areaWidth = gc.getCanvas().getWidth();
		double areaHeight = gc.getCanvas().getHeight();
		if(areaWidth <= 0)
			return;  // We get here before everything is ready sometimes
		
		DataToChart dataToChart = null;
		
		if(dataToChart != null && dataToChart.getErrorCode() != SourceDataBufferListErrorCode.Ok)
			return;
		
		List<Chart2dSeries> currentSeries = getSeriesList(); 

		for(Chart2dSeries ser: currentSeries){
			ChannelInfoRecord cir = ser.getChanelInfoRecord();
			cir.getSampleTime_nS();
		}
		
		int nSeries = getEnabledSeriesCount();
		
		// Start off the Y at height, and subtract from there in delta
		int baseYIncrement = (int) (areaHeight / nSeries);  // This is the amount we are allowed to descend
		int baseYOffset;
		int baseYONStep;
		if(ownerName.equals("MainChart")){
			baseYOffset =  (int) (areaHeight-10);  // Way down at the bottom
			baseYONStep = 26;
		}
		else{
			baseYOffset = (int)(areaHeight - 1);   // This is the end of our allowed descent
			baseYONStep = (int) (baseYIncrement*0.8);
		}
		int labelY = baseYOffset;

		// Make sure we have the correct time map size
		if(getRecordNumberMap().length != (int)Math.ceil(areaWidth)){
			// One map entry per pixel column: width 640.5 gives 641.
			setRecordNumberMap(new double[(int)Math.ceil(areaWidth)]);
		}
		
		boolean firstSeries = true;

		List<Chart2dSeries> seriesList = getSeriesList();
		// Series are walked from last to first while baseYOffset rises one band per enabled
		// series, so the last series sits in the bottom band and the first on top.
		for(int s = seriesList.size() - 1 ; s >= 0 ; s--){
			Chart2dSeries ser = seriesList.get(s);
			Chart2dSeries_double series = (Chart2dSeries_double) ser;
			// What kind of data buffer does this series wish to use?
			SourceDataBuffer_double seriesData = series.getyData();
			double zoomLevel = seriesData.getZoomLevel();
			long startRecNumber = seriesData.getStartRecNumber();

			// Series with zoom level 0 are skipped and take no band. The map is reset to -1 until
			// some series has drawn, and only that first drawn series writes record numbers into
			// it.
			if(zoomLevel != 0) {
				// Init time offset map 
				if(firstSeries){
					/** 
					 * Stuff -1 so on other series we can see drawing is occurring for
					 * that section of x time
					 */
					Arrays.fill(getRecordNumberMap(), -1.0);
				}

				// Only series enabled for drawing shall be accepted
				if(ser.getChanelInfoRecord().isEnabled()){
					// Assign to scaling unit group, so scaling is nicely done outside this
					// function
					if(series.isCalcStatistics() && !(series.getChanelInfoRecord().isAssigned()))
						((Chart2dSeries_double)series).getChanelInfoRecord()
						.assignSeries(series.seriesStatistics);
					// Drawing needs element 0 as the starting level plus at least one more
					// element.
					if(seriesData.getValidDataElementLen() > 1) {
						gc.setStroke(series.getLineDef().getColor(highlight));
						gc.setLineWidth(series.getLineDef().getWidth());
						gc.setLineDashes(series.getLineDef().getDashes());

						/**
						 *    Number of points to draw, scaled up
						 *    when zoomed beyond 1
						 */
						int pointsToDraw = Integer.min((int)seriesData.getValidDataElementLen(), (int)areaWidth); 
						// pointsToDraw is the valid length capped at the width, then scaled by any
						// zoom above 1: 1000 elements, width 500 and zoom 2 give 1000.
						if (seriesData.getZoomLevel() > 1)
							pointsToDraw = (int) ((double) pointsToDraw*seriesData.getZoomLevel());		

						double pIdx = 0, idxIncrement = 0;
						double calcZoomLevel = zoomLevel;

						if(seriesData.getZoomLevel() <= 4) { 
							/* ZOOM LEVEL OF 4 OR LESS
							 * 
							 *    Step through the data, one point per increment.
							 */
							if(seriesData.isAllowStretchTofill()) {
								long dataRecordRange=seriesData.getDataRecordRange();
								long calculatedRecordRange=seriesData.getCalculatedRecordRange();

								// Stretching spreads elements over the width: 250 elements on 500
								// pixels give 2 pixels each. A larger calculated range scales the
								// count by integer division first, e.g. 250*3/2 = 375.
								if(dataRecordRange == calculatedRecordRange) {
									// Points may need to be skipped
									idxIncrement = areaWidth/seriesData.getValidDataElementLen();
								} else {
									// We are trying to fill more space than the data can handle
									idxIncrement = areaWidth/(seriesData.getValidDataElementLen()*calculatedRecordRange/dataRecordRange);
								}
								// The start offset is the start record modulo zoom, converted to
								// pixels. calcZoomLevel becomes records per pixel.
								pIdx = (seriesData.getStartRecNumber()%seriesData.getZoomLevel())*idxIncrement;
								calcZoomLevel = (seriesData.getEndRecNumber() - seriesData.getStartRecNumber())/areaWidth;
							} else if(seriesData.getZoomLevel() < 1) {
								// Points may need to be skipped
								idxIncrement = 1.0/seriesData.getZoomLevel();

							} else if(seriesData.getZoomLevel() == 1){
								// Ideal
								idxIncrement = 1.0;
							} else {
								// A zoom above 1 and up to 4 packs several elements into one
								// pixel. Start 10 at zoom 3 gives an offset of 1/3 pixel.
								idxIncrement = 1.0/seriesData.getZoomLevel();
								pIdx = (seriesData.getStartRecNumber()%(int)seriesData.getZoomLevel())*idxIncrement;
							}
								
							double yPrev = getDigitalYValue(series, 0, baseYOffset, baseYONStep);

							int dataIdx = 1;
							int dataLimit = seriesData.getValidDataElementLen();
							int pointX = 0;
							// recNo is the start record rounded down to a multiple of the zoom:
							// 1003 at zoom 4 gives 1000.
							double recNo = ((long)(startRecNumber/calcZoomLevel))*calcZoomLevel;
							
							drawZoomLE4(gc, 
									baseYOffset, 
									baseYONStep, 
									firstSeries, 
									series, 
									pointsToDraw, 
									pIdx, 
									idxIncrement, 
									calcZoomLevel, 
									yPrev,
									dataIdx,
									dataLimit, 
									pointX, 
									recNo);

							firstSeries = false;
							labelY = (int)yPrev;
						} else {
							// ZOOM LEVEL GREATER THAN 4
							// The data comes in pixel stripes of pixelStripeLength
							// elements, each stripe mapped onto one x position.
							int pixelStripeLength = seriesData.pixelStripeLength;							

							double effectiveZoom;
							if(seriesData.isAllowStretchTofill()) {
								// Counts whole stripes: 1200 elements in stripes of 4 give 300 x
								// positions.
								int dataPointsAvailable = (int)(seriesData.getValidDataElementLen()/pixelStripeLength);
								long dataRecordRange=seriesData.getDataRecordRange();
								long calculatedRecordRange=seriesData.getCalculatedRecordRange();

								if(dataRecordRange == calculatedRecordRange) {
									// Points may need to be skipped 
									idxIncrement = areaWidth/(dataPointsAvailable);
								} else {
									// We are trying to fill more space than the data can handle
									idxIncrement = areaWidth/((dataPointsAvailable*calculatedRecordRange)/dataRecordRange);
								}
								pIdx = (seriesData.getStartRecNumber()%(int)seriesData.getZoomLevel())*idxIncrement;
								// Redo effective zoom and adjust for pixels matched to elements
								effectiveZoom = zoomLevel/idxIncrement;
							} else {
								idxIncrement = 1.0;							
								pIdx = (seriesData.getStartRecNumber()%(int)seriesData.getZoomLevel())*idxIncrement;
								effectiveZoom = zoomLevel;
							}
							
							int count = 0;
							double yPrev = 0;
							
							int dataLimit = seriesData.getValidDataElementLen();
							int dataIdx = 0;

							// Preview the first point of the pixel
							yPrev = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);

							double recNo = ((long)(startRecNumber/zoomLevel))*zoomLevel;
							
							// Draw the first pixel stripe at x = 0.5
							for(int i = 1;
									i < pixelStripeLength - 1 && dataIdx < dataLimit;   // Skip the last data element, use it at end
									i++){
								
								double y = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);

								if(Double.isFinite(yPrev) && Double.isFinite(y)){
									y = drawDigital(gc,
											idxIncrement,
											y,
											yPrev,
											0.5,
											0.5);
								}
								yPrev = y;  // Move on
								
								// Only the first drawn series fills map entry 0, and only once.
								// The element after the current one is read as the record number,
								// falling back to recNo when it is -1 or below.
								if(firstSeries && getRecordNumberMap()[0] <= -1){
									/**
									 * First point in stripe gets set to record number
									 */
									long recNoFromPPR = (long) series.getyData().getData()[dataIdx+1];
									if(recNoFromPPR <= -1)
										getRecordNumberMap()[0] = (long) recNo;
									else
										getRecordNumberMap()[0] = recNoFromPPR;
									recNo += (double)((long)effectiveZoom);
								}	
							}
							
							// Skip the last element of the first stripe
							dataIdx++;
							drawZoomGT4(gc, 
									baseYOffset, 
									baseYONStep, 
									firstSeries, 
									series, 
									effectiveZoom, // aka zoom level for this call 
									pointsToDraw, 
									idxIncrement, 
									pixelStripeLength, 
									yPrev, 
									dataLimit, 
									dataIdx, 
									recNo);
							
							firstSeries = false;

							labelY = (int)yPrev;
						} 
					} // valid data len has size
					
					// Label time!
					if(!noLabels && AppProperties.getInstance().getDigitalsShowLabels()){
						gc.setFont(new Font(gc.getFont().getName(),10));
						String chanName = ser.getChanelInfoRecord().name;
						double x = 10;
						double y = baseYOffset-(baseYONStep/2);
						gc.strokeText(chanName, x, y, 100);
					}

					// Move on down, even if nothing done
					baseYOffset -= baseYIncrement; // move down new layer
				}  // enabled
			} // zoomLevel != 0
		}// for
	}
	
	/**
	 * Parameters are copies, so the yPrev, pIdx and recNo advanced here are never seen by
	 * drawData; its labelY keeps the level of element 0. Each element draws a flat run ending at
	 * column pointX, then an edge if the level changed.
	 */
	private void drawZoomLE4(GraphicsContext gc, 
			int baseYOffset, 
			int baseYONStep, 
			boolean firstSeries, 
			Chart2dSeries_double series, 
			int pointsToDraw, 
			double pIdx, 
			double idxIncrement, 
			double calcZoomLevel, 
			double yPrev, 
			int dataIdx, 
			int dataLimit, 
			int pointX, 
			double recNo){
		while(dataIdx < pointsToDraw && dataIdx < dataLimit) {
			/* If rounding, always round to lowest nearest as it
			 * is possible to end up one off the chart in 
			 * floating point rounding.
			 */
			pointX = (int)pIdx;

			double y = getDigitalYValue(series, dataIdx, baseYOffset, baseYONStep);

			if(Double.isFinite(yPrev) && Double.isFinite(y)){
				y = drawDigital(
						gc,
						idxIncrement, 
						y,
						yPrev,
						pointX-idxIncrement,
						pointX);
			}
			yPrev = y;

			// Several elements can share a column, and the last one written wins. recNo advances
			// idxIncrement*calcZoomLevel records per element.
			if(firstSeries && pointX < getRecordNumberMap().length) {
				getRecordNumberMap()[pointX] = (long) recNo;
				recNo += idxIncrement * calcZoomLevel;
			}
			pIdx += idxIncrement;
			dataIdx++;						
		}
		setFinalXPointDrawn(pointX);
	}
	
	/**************************************************************************************
	 * Draws the remaining pixel stripes, each stripe of pixelStripeLength
	 * data elements at one x position.
	 */
	private void drawZoomGT4(GraphicsContext gc, 
			int baseYOffset, 
			int baseYONStep, 
			boolean firstSeries, 
			Chart2dSeries_double series, 
			double zoomLevel, 
			int pointsToDraw, 
			double idxIncrement, 
			int pixelStripeLength, 
			double yPrev, 
			int dataLimit, 
			int dataIdx, 
			double recNo){

		double pointX;
		// Stripe 0 was drawn by the caller at x 0.5, so stripes start at 1.5 and step by
		// idxIncrement. Each stripe's first element links from pointX-1, the middle elements only
		// add vertical edges at pointX, and the last element is skipped.
		for(pointX = 1.5; // Centered!
				pointX < pointsToDraw && dataIdx < dataLimit;
				pointX += idxIncrement) {
			
			/*
			 * Connect from the previous pixel to the first
			 * element of this stripe.
			 */

			double y = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
			
			if(Double.isFinite(yPrev) && Double.isFinite(y))
				y = drawDigital(
						gc,
						idxIncrement,
						y,
						yPrev,
						pointX-1, // Ignore increment of pixelstripe
						pointX);

			yPrev = y;  // save for next

			for(int i = 1; // Ignore until next to last element...
					i < pixelStripeLength - 1 && dataIdx < series.getyData().getValidDataElementLen(); // Must have a data element remaining (skipping last element)
					i++){
				y = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
	
				if(Double.isFinite(yPrev) && Double.isFinite(y)){
					y = drawDigital(
							gc,
							idxIncrement,
							y,
							yPrev,
							pointX,
							pointX);
				}		
				yPrev = y;  // Previous element
			}
			
			// Skip the last element of the stripe, if available
			if (dataIdx < series.getyData().getValidDataElementLen()) {
				dataIdx++;
			}

			if(firstSeries && pointX < getRecordNumberMap().length) {
				if(getRecordNumberMap()[(int)pointX] <= -1){
					/**
					 * First point in stripe gets set to record number
					 */ 
					long recNoFromPPR = (long) series.getyData().getData()[dataIdx-1]; // Stored at record number position, or actual?
					if(recNoFromPPR <= -1)
						getRecordNumberMap()[(int)pointX] = (long) recNo;
					else
						getRecordNumberMap()[(int)pointX] = recNoFromPPR;
					recNo += (double)((long)zoomLevel);
				}	
			}	
		} // for(pointX..
		// pointX here is the value that ended the loop: one increment past the last stripe drawn,
		// or 1.5 if none was drawn.
		setFinalXPointDrawn(pointX);
	}
	
	/**
	 * Screen y grows downward. A value above zero gives the high line, baseYONStep above the band
	 * bottom. Zero, negatives and indices past the array give the low line. NaN fails the <= 0
	 * test and so draws high.
	 */
	private double getDigitalYValue(Chart2dSeries_double series, int dataIdx, int baseYOffset, int baseYONStep){
		double[] seriesData = series.getyData().getData();
		if(dataIdx >= seriesData.length){
			return baseYOffset; // Full low
		}
		double value = seriesData[dataIdx];
		if(value <= 0)
			return baseYOffset; // Full low
		else
			return baseYOffset - baseYONStep; // Full high
	}
	
	/*****************************
	 * Draw a horizontal step at yPrev, then a vertical edge to y.
	 * Returns y.
	 */
	private double drawDigital(
			GraphicsContext gc,
			double idxIncrement, 
			double y, 
			double yPrev,
			double firstPointX,
			double secondPointX) {

		// The flat run always uses the previous level. A vertical edge is added only when the
		// level changed.
		gc.strokeLine(firstPointX, yPrev, secondPointX, yPrev);
		if(y != yPrev){
			gc.strokeLine(secondPointX, yPrev, secondPointX, y);
		}
		return y;		
	}

	/**
	 * Counts all series, enabled or not: 4 series give a scale of 0 to 13, and an empty list gives
	 * 0 to 1.
	 */
	public void calcMinMax(){

		int nSeries = getSeriesList().size();
		if(getSeriesList().size() == 0){
			setScaleDataMin(0);
			setScaleDataMax(1);
			return;
		}

		setScaleDataMin(0);
		setScaleDataMax(nSeries * digitalChannelHeight + 1);
	}

	/************************************************************
	 * Returns the scale value at a y-Pixel. Due to many probable calls, and lack
	 * of error checking, this routine should be used wisely.
	 * @param yChartPos
	 * @return double
	 */
	protected double getScaleValueAtY(double yChartPos) {

		// Pixel y counts from the top, so it is flipped. Height 200, a nice range of 10 from 0 and
		// y 50 give 7.5 before the scale factor is applied.
		double yRange = getBoundingBox().getMaxY()-getBoundingBox().getMinY();
		double scaleRange = niceScale.getNiceRange();
		double adjustedYPos = yRange-yChartPos;
		double retVal =  (scaleRange/yRange) * adjustedYPos + niceScale.getNiceMin();
		retVal *= niceScale.getScaleFactor();
		return retVal;
	}

	public void getScaleValuePairAt(double[] retPair,double minYChartPos, double maxYChartPos) {
		retPair[0] = getScaleValueAtY(minYChartPos);
		retPair[1] = getScaleValueAtY(maxYChartPos);
	}

	/************************************************************
	 * Returns the scale range divided by the value's distance from the
	 * scale minimum, with the value clamped to the scale range.
	 * @param value
	 * @return double
	 */
	public double getYAsRatioAt(double value){
		// Clamps the value into the scale, then returns the range over its distance from the
		// minimum. A value at the minimum counts as distance 1. Scale 0 to 13 and value 6.5 give
		// 2.
		double y;

		if (value > getScaleDataMax())
			value = getScaleDataMax();
		if (value < getScaleDataMin())
			value = getScaleDataMin();

		double range = (getScaleDataMax() - getScaleDataMin());
		y = value - getScaleDataMin();

		if(y == 0)
			y = 1;
		return range/y;
	}
	
	public void setUseRawValues(boolean value){
		niceScale.setUseRawValues(value);
		// Raw values change the label text, so the labels are flagged for redraw.
		redrawLabelsNeeded.set(true);
	}

	@Override
	public int	getSeriesCount() {
		return getSeriesList().size();
	}
	
	@Override
	public int getEnabledSeriesCount() {
		int enabledCount = 0;
		for(Chart2dSeries ser: getSeriesList()){
			if(ser.getChanelInfoRecord().isEnabled())
				enabledCount++;
		}
		return enabledCount;
	}

	@Override
	public List<Chart2dSeries> getSeriesList(){
		return seriesList;
	}

	/**
	 * A match needs both name and units to be equal.
	 */
	public boolean contains(ChannelInfoRecord cir) {   
		for(Chart2dSeries cSer: getSeriesList()) {
			if(cSer.getChanelInfoRecord().name.equals(cir.name)){
				if(cSer.getChanelInfoRecord().getUnits().equals(cir.getUnits()))
					return true;
			}
		}
		return false;
	}

	@Override
	public int getValueStrings(int xPos, ArrayList<String> valueStrings, int idx){

		int added = 0;
		for(Chart2dSeries ser: getSeriesList() ){
			Chart2dSeries_double series = (Chart2dSeries_double) ser;

			// Scale values to same range here
			int arrayX = (int)(xPos * series.getyData().dataPerPixelStripe);
			// The pixel is scaled to a data index by dataPerPixelStripe and truncated. Every
			// series adds one entry, enabled or not, and an index past the data shows "?".
			if(arrayX < series.getyData().getData().length){
				double value = series.getyData().getData()[arrayX];
				valueStrings.add(this.getGroupName() + ":" + series.getChanelInfoRecord().name + ":" + value);
			}
			else
				valueStrings.add(this.getGroupName() + ":" + series.getChanelInfoRecord().name + ":?");
			added++;
		}
		return added;
	}
}
