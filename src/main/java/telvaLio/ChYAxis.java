package telvaLio;

import Channels.ChannelInfoRecord;

import ElraVio.ChartColorMap;

import BrireBex.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import dataSource.BufferDataStatsMinMax;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;

import belbeVel.NiceScale;
import belbeVel.NiceScaleValues;
import belbeVel.QFontMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.geometry.BoundingBox;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import properties.AppProperties;

import src.com.quarch.utils.Utilities;

/**
 * ChYAxis
 * Class to represent Y axes on a chart
 */
public class ChYAxis extends ChAxis {
    private boolean forceMinZero = false;
    private boolean maxHold = true;
    private final ChartColorMap chartColorMap;

    private final Button btnRange = new Button();
    private final Button btnScroll = new Button();

    private boolean forceDataRemap = false;

    private DataToChart dataToChart = null;

    ExecutorService es = Executors.newCachedThreadPool();
    AtomicInteger mapDataThreadCount = new AtomicInteger(0);

    private final DataToChart workingDataToChart = new DataToChart();

    final boolean useThreading = false;

    Chart2dSeries highestBaseUnitsSeries = null;


    /**
     * Creator
     * Create y axes group for chart
     * @param ownerName name of owning plot
     * @param noLabels true if drawing but no labels to be drawn
     * @param colorMap color map
     */
    public ChYAxis(String ownerName, boolean noLabels, ChartColorMap colorMap) {
        this.ownerName = ownerName;
        this.noLabels = noLabels;
        chartColorMap = colorMap;
        if (noLabels){
            // Without labels there is no padding, so text may use the full box width.
            widthPadding=0;
        }
    }

    @Override
    public void setGroupName(String groupName) {
        super.setGroupName(groupName);
    }

    /**
     * addSeries
     * Add series to this group, without checking
     * @param series series
     */
    @Override
    public void addSeries(Chart2dSeries_double series) {
        getSeriesList().add(series);
    }

    @Override
    public void removed() {
        btnRange.setVisible(false);
        btnScroll.setVisible(false);
    }

    /**
     * reviseScaleValuesForDrawing
     * Revise y scale values used for drawing chart- check for changed data and adjust (calc) min and maxes
     * NB Return value is required to contain valid data spread
     *
     * @return newly revised scale values
     */
    @Override
    protected NiceScaleValues reviseScaleValuesForDrawing() {
        // If number of enabled series have changed - recalculate data range
        int currentEnabledCount = getEnabledCount();
        // A change in the number of enabled series discards the previous data min/max, so the
        // range is rebuilt from scratch instead of being held from series no longer shown.
        if (currentEnabledCount != previoueEnabledCount) {
            previoueEnabledCount = currentEnabledCount;
            getPreCalcScaleValues().resetDataMinMax();
        }
        doReviseScaleValuesForDrawing();
        // Set internals for drawing
        return getPreCalcScaleValues();
    }

    /**
     * getEnabledCount
     * CaLculate the number of enabled series in this axis
     *
     * @return number of enabled series
     */
    private int getEnabledCount() {
        int retVal = 0;
        for (Chart2dSeries ser : getSeriesList()) {
            ChannelInfoRecord cir = ser.getChanelInfoRecord();
            if (cir.isEnabled()) {
                ++retVal;
            }
        }
        return retVal;
    }

    @Override
    public NiceScale getLocalNiceScale() {
        return getNiceScale();
    }

    /**
     * doReviseScaleValuesForDrawing
     * Recalculate the nice scale from the current data min/max
     */
    private void doReviseScaleValuesForDrawing() {
        NiceScale niceScale = getNiceScale();
        NiceScaleValues preCalcScaleValues = getPreCalcScaleValues();

        if (isAutoScale()) {
            calcMinMax();
        }

        double scaleDataMinToSet = getScaleDataMin();
        double scaleDataMaxToSet = getScaleDataMax();

        // A zero-height range is widened by getMinimumMaxValue, e.g. min = max = 5 becomes 5 to 6.
        // The widened max is also written back to the axis.
        if (scaleDataMinToSet == scaleDataMaxToSet) {
            // No range - add the minimum max value to make a range
            scaleDataMaxToSet = scaleDataMinToSet + getMinimumMaxValue();
            setScaleDataMax(scaleDataMaxToSet);
        }

        preCalcScaleValues.myNiceScale = niceScale;
        // Do nice scale for y data
        niceScale.setNiceScaleDivisor(scaleDataMinToSet, scaleDataMaxToSet);
        preCalcScaleValues.setDataBufferMinConditional(scaleDataMinToSet);
        preCalcScaleValues.setDataBufferMaxConditional(scaleDataMaxToSet);
        niceScale.reviseScaleValuesForDrawing(preCalcScaleValues);
        niceScale.setMinMaxPoints(preCalcScaleValues);

        // NaN guards keep later label and position arithmetic finite: tick spacing falls back to 1
        // and the nice minimum to 0.
        if (Double.isNaN(niceScale.getNiceMax())) {
            niceScale.setTickSpacing(1.0D);
        }
        if (Double.isNaN(niceScale.getNiceMin())) {
            niceScale.setNiceMin(0.0);
        }
    }

    /**
     * drawLabels
     * Draws the y axes labels onto a QCanvas, making sure to keep them contained in the bounding box
     *
     * @param gc      graphics Context to draw to
     * @param yWidgets list of y widget slider locations
     */
    @Override
    public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets) {

        // Set the fast location values - eliminates need to look twice
        NiceScaleValues calcedScaledValues = getPreCalcScaleValues();
        final int charHeight = 11;
        final int charGroupHeight = 13;
        boolean enabled = false;

        NiceScale doDrawNiceScale = getLocalNiceScale();
        doDrawNiceScale.copyFrom(getNiceScale());
        doDrawNiceScale.copyFrom(calcedScaledValues);

        // Check for invalid values - bomb out
        if (!Double.isFinite(calcedScaledValues.getTickSpace())) {
            return;
        }

        redrawLabelsNeeded.getAndSet(false);

        // Get a list of the series in this axes
        List<Chart2dSeries> serList = getSeriesList();

        // Check are any enabled
        if (serList.size() > 0) {

            for (Chart2dSeries cs : serList) {
                ChannelInfoRecord cir = cs.getChanelInfoRecord();

                if (cir.isEnabled()) {
                    enabled = true;
                }
            }
        }

        // With no enabled series or no bounding box, nothing is drawn, not even the background,
        // although the redraw flag is already cleared.
        if (!enabled || getBoundingBox() == null) {
            return;
        }

        doDrawNiceScale.setDataChanged(false);

        // Set default drawing font
        setDefaultFont(gc);

        gc.setStroke(getLineDef().getColor(highlight));
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.CENTER);

        // Get the bounding box for the y axes
        double bbheight = getBoundingBox().getHeight();
        double bbMaxX = getBoundingBox().getMaxX();
        double areaLeft = getBoundingBox().getMinX();

        // Draw background
        gc.setFill(chartColorMap.get("background").getNormalColor());
        gc.fillRect(areaLeft, 0.0, bbMaxX-areaLeft+1, gc.getCanvas().getHeight());

        if (!noLabels) {

            // Draw the y axes line
            drawYAxisLines(gc);

            // Divide the space into grid line blocks
            double gridDevisionHeight = bbheight / doDrawNiceScale.getMaxTicks();

            // Get the tick intervals on the y axes
            double tickSpacing = doDrawNiceScale.getTickSpacing();

            // Get the starting value for y axes
            double yScaleValue = doDrawNiceScale.getNiceMin();

            // Get the number of decimal places to show (to help alignment) taking into account scaling and ticks
            int decimals = getNiceScale().decimals();
            String labelFormat = "%." + decimals + "f";

            // Iterating down (upside down? - Y axes zero is at top in canvas)
            for (int i = doDrawNiceScale.getMaxTicks(); i >= 0; --i) {

                // Lower => higher index =>: yscaleValue Tells us what value we are at in real terms
                // Y value helps us with canvas, and the label is what we draw (String)
                double yCoord = getBoundingBox().getMinY() + i * gridDevisionHeight;

                String str;
                try {
                    String format = String.format(labelFormat, yScaleValue);
                    str = String.format("%7s", format);
                    // Right-padding to 7 characters makes a rounded small negative appear as "
                    // -0.000" when 3 decimals are used; it is shown as zero instead.
                    if (str.equals(" -0.000")) {
                        str = "  0.000";
                    }
                    if (str.equals("  0.000")) {
                        drawText(gc, bbMaxX, yCoord, str);
                    } else {
                        drawText(gc, bbMaxX, yCoord, str);
                    }
                } catch (Exception e) {
                    // catch string format library error
                    return;
                }

                yScaleValue += tickSpacing;
            }

            // Draw the y axes name
            double yCoord = getBoundingBox().getMinY() - charGroupHeight;
            // Requires a non-empty group name; only the first character is upper-cased, e.g.
            // "current" becomes "Current".
            String outName = getGroupName().substring(0, 1).toUpperCase() + getGroupName().substring(1);
            drawText(gc, bbMaxX, yCoord, outName);

            // Draw range buttons
            if (gridDevisionHeight > 25) {
                btnRange.setTranslateX(getBoundingBox().getMinX() + 27);
                btnRange.setLayoutY(getBoundingBox().getMinY() + gridDevisionHeight * 5D + 10);
                btnRange.toFront();

                btnScroll.setTranslateX(getBoundingBox().getMinX() + 27);
                btnScroll.setLayoutY(getBoundingBox().getMinY() + gridDevisionHeight * 5D + 37);
                btnScroll.toFront();
            }

            // Draw the units string for this y axes
            if (serList.size() > 0) {
                double widthPerSeriesText = getBoundingBox().getWidth();
                // Relies on highestBaseUnitsSeries having been set by calcMinMax.
                String axisUnits = highestBaseUnitsSeries.getChanelInfoRecord().getUnitsStringFor(doDrawNiceScale.getScaleFactor());

                // Integer division of maxTicks, plus half a block, centres the text, e.g. 5 ticks
                // give 2 * h + h / 2 = 2.5 blocks down.
                yCoord = getBoundingBox().getMinY() + (doDrawNiceScale.getMaxTicks() / 2) * gridDevisionHeight + (gridDevisionHeight / 2);
                gc.setFont(Font.font(largeFontDef.fontFamily, FontWeight.SEMI_BOLD, FontPosture.REGULAR, xLargeFontDef.getMaxSize()));

                gc.setStroke(getLineDef().getColor(highlight));
                gc.setTextAlign(TextAlignment.CENTER);
                gc.setTextBaseline(VPos.CENTER);

                gc.strokeText(axisUnits, bbMaxX - widthPerSeriesText/2d, yCoord, widthPerSeriesText);
            }

            // Deal with widgets in this axes
            dealWithWidgets(gc, yWidgets, charHeight, bbheight, bbMaxX, labelFormat);
        }
    }


    private void drawText(GraphicsContext gc, double bbMaxX, double yCoord, String str) {
        final int rightPadAxesTest = 5;
        // The max-width argument makes strokeText shrink the text to fit the box less padding; the
        // right edge stays 5 px clear of the axis line.
        gc.strokeText(str, bbMaxX - rightPadAxesTest, yCoord, getBoundingBox().getWidth() - widthPadding);
    }

    private void setDefaultFont(GraphicsContext gc) {
        int appFontSize = (int) properties.AppProperties.getInstance().getAppFonts().getFont("Y Axes").getSize();
        gc.setFont(Font.font(prefFontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR, appFontSize));
    }

    private void sethighlightFont(GraphicsContext gc) {
        gc.setFont(Font.font(prefFontDef.fontFamily, FontWeight.EXTRA_BOLD, FontPosture.REGULAR, prefFontDef.size + 2.0));
    }

    private void dealWithWidgets(GraphicsContext gc, List<YWidget> yWidgets, int charHeight, double bbheight,
                                 double bbMaxX, String labelFormat) {
        setDefaultFont(gc);

        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.CENTER);

        // measure text
        Font gcFont = gc.getFont();
        gc.setStroke(Color.WHITESMOKE);
        double txtHeight = QFontMetrics.getLineHeight(gcFont) - 1;
        // Widget label background colour
        gc.setFill(Color.DARKGRAY.darker().darker());
        double widthAdjust = 6;

        // Requires at least two widgets. A translate of 0 means the widget is inactive, and its
        // value stays at the nice maximum.
        double w1Translate = yWidgets.get(0).getTranslateY();
        double w2Translate = yWidgets.get(1).getTranslateY();
        NiceScale localNiceScale = getLocalNiceScale();
        double w1Value = localNiceScale.getNiceMax();
        double w2Value = localNiceScale.getNiceMax();

        boolean yWidgetActive = false;

        if (w1Translate != 0) {
            // Calc widget y position
            double widgetRatio = (bbheight / w1Translate);
            double range = localNiceScale.getNiceMax() - localNiceScale.getNiceMin();
            w1Value = localNiceScale.getNiceMax() - (range / widgetRatio);
            yWidgetActive = true;

            // Draw the widget
            String str = String.format("%7s", String.format(labelFormat, w1Value));
            double txtWidth = QFontMetrics.computeStringWidth(gcFont, str) + widthAdjust;
            double wYPos = getBoundingBox().getMinY() + w1Translate;

            gc.fillRoundRect(bbMaxX - (txtWidth), wYPos - (txtHeight / 2), txtWidth, txtHeight, txtHeight, txtHeight);
            drawText(gc, bbMaxX, wYPos, str);
        }

        if (w2Translate != 0) {
            // Calc widget y position
            double widgetRatio = (bbheight / w2Translate);
            double range = localNiceScale.getNiceMax() - localNiceScale.getNiceMin();
            w2Value = localNiceScale.getNiceMax() - (range / widgetRatio);
            yWidgetActive = true;
            // Draw the widget
            String str = String.format("%7s", String.format(labelFormat, w2Value));
            double txtWidth = QFontMetrics.computeStringWidth(gcFont, str) + widthAdjust;
            double wYPos = getBoundingBox().getMinY() + w2Translate;
            gc.fillRoundRect(bbMaxX - (txtWidth), wYPos - (txtHeight / 2), txtWidth, txtHeight, txtHeight, txtHeight);
            drawText(gc, bbMaxX, wYPos, str);
        }

        if (yWidgetActive) {
            double diff;
            double wYPos;

            // The delta is always non-negative. Its label sits charHeight px above the widget with
            // the smaller value.
            if (w1Value < w2Value) {
                diff = w2Value - w1Value;
                wYPos = getBoundingBox().getMinY() + w1Translate - charHeight;
            } else {
                diff = w1Value - w2Value;
                wYPos = getBoundingBox().getMinY() + w2Translate - charHeight;
            }

            String str = "Δ" + String.format("%7s", String.format(labelFormat, diff));
            double txtWidth = QFontMetrics.computeStringWidth(gcFont, str) + widthAdjust;

            gc.fillRoundRect(bbMaxX - (txtWidth), wYPos - (txtHeight / 2), txtWidth, txtHeight, txtHeight, txtHeight);

            drawText(gc, bbMaxX, wYPos, str);
        }
    }


    private void drawYAxisLines(GraphicsContext gc) {
        double bbMaxY = getBoundingBox().getMaxY();
        // Draws 5 px ticks at the top and bottom, joined by the vertical axis line at the right
        // edge of the box.
        gc.strokeLine(getBoundingBox().getMaxX() - 5, getBoundingBox().getMinY(), getBoundingBox().getMaxX(), getBoundingBox().getMinY());
        gc.strokeLine(getBoundingBox().getMaxX() - 5, bbMaxY, getBoundingBox().getMaxX(), bbMaxY);
        gc.strokeLine(getBoundingBox().getMaxX(), bbMaxY, getBoundingBox().getMaxX(), getBoundingBox().getMinY());
    }

    /**
     * Synchronized because mapping may run on executor threads that read this value.
     */
    @Override
    public synchronized DataToChart getDataToChart() {
        return dataToChart;
    }
    private synchronized void setDataToChart(DataToChart value){
        dataToChart = value;
    }

    /**
     * Draw the lines for this group
     *
     * @param gc                canvas graphics context
     * @param xOffset           pixel x offset into data to draw
     * @param yOffset           pixel y offset into data to draw
     * @param fastestSampleRate_nS fastest sample rate of the chart, in nS
     */
    @Override
    public void drawData(GraphicsContext gc, double xOffset, double yOffset, long fastestSampleRate_nS) {
        int pointsToDraw;

        // Offsets are not supported - nothing is drawn
        if (xOffset != 0.0 || yOffset != 0.0) {
            return;
        }

        double areaWidth = gc.getCanvas().getWidth();
        double areaHeight = gc.getCanvas().getHeight();

        if (areaWidth <= 0) {
            return;
        }

        // Check if the data is in error state (overload, disconnected, etc)
        if ((dataToChart != null) && (dataToChart.getErrorCode() != SourceDataBufferListErrorCode.Ok)) {
            return;
        }

        // The same working instance is reinitialised on every draw and published through the
        // synchronized setter before any mapping reads it.
        workingDataToChart.initialise(getLocalNiceScale(), areaWidth, areaHeight);
        setDataToChart(workingDataToChart);

        // Map the data to the requested chart scaling
        mapDataToScale();

        // Re-initialise map array if size differs
        if (getRecordNumberMap().length != (int) Math.ceil(areaWidth)) {
            setRecordNumberMap(new double[(int) Math.ceil(areaWidth)]);
        }

        // Set vars ready for first time through
        boolean firstSeries = true;

        for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double series = (Chart2dSeries_double) ser;
            SourceDataBuffer_double seriesData = series.getyData();
            double zoomLevel = seriesData.getZoomLevel();
            long startRecNumber = seriesData.getStartRecNumber();

            // A zoom level of 0 means the series is not drawn.
            if (zoomLevel == 0.0) {
                continue;
            }
            if (firstSeries) {
                // -99 marks a column with no record number. Later checks treat any value of -1 or
                // less as unset. The map is cleared again for each series until one of them is
                // actually drawn.
                Arrays.fill(getRecordNumberMap(), -99);
            }

            if (!ser.getChanelInfoRecord().isEnabled()) {
                continue;
            }
            // Statistics are assigned only once, while the channel is not yet assigned.
            if (series.isCalcStatistics() && !series.getChanelInfoRecord().isAssigned()) {
                series.getChanelInfoRecord().assignSeries(series.seriesStatistics);
            }

            // Check that there are at least two points to join
            if (seriesData.getValidDataElementLen() > 1) {
                gc.setStroke(series.getLineDef().getColor(highlight));
                gc.setLineWidth(series.getLineDef().getWidth());
                gc.setLineDashes(series.getLineDef().getDashes());
                // Capped at the canvas width in samples, then widened by the zoom level, e.g. 800
                // px at zoom 2 allows 1600 samples.
                pointsToDraw = Integer.min(seriesData.getValidDataElementLen(), (int) areaWidth);

                if (zoomLevel > 1) {
                    pointsToDraw = (int) (pointsToDraw * zoomLevel);
                }
                // Up to zoom 4, each sample is joined point to point. Above 4, data comes in
                // min/max strips, each drawn as a vertical line within one pixel column.
                if (zoomLevel <= 4) {
                    double pIdx = 0;
                    double idxIncrement;
                    double calcZoomLevel = zoomLevel;
                    if (seriesData.isAllowStretchTofill()) {
                        long dataRecordRange = seriesData.getDataRecordRange();
                        long calculatedRecordRange = seriesData.getCalculatedRecordRange();
                        if (dataRecordRange == calculatedRecordRange) {
                            // Stretch-to-fill spreads the valid samples across the whole width,
                            // e.g. 400 samples on an 800 px canvas step 2 px each. If the
                            // calculated range differs from the data range, the sample count is
                            // scaled by their ratio first. For example, 400 samples with a data
                            // range of 1000 and a calculated range of 2000 give 800 / 800 = 1 px.
                            idxIncrement = areaWidth / seriesData.getValidDataElementLen();
                        } else {
                            idxIncrement = areaWidth / (seriesData.getValidDataElementLen() * calculatedRecordRange / dataRecordRange);
                        }
                        // Offsets the first point by the start record's remainder modulo the zoom,
                        // so the drawing stays aligned as the start record moves.
                        pIdx = startRecNumber % zoomLevel * idxIncrement;
                        calcZoomLevel = (seriesData.getEndRecNumber() - seriesData.getStartRecNumber()) / areaWidth;
                    } else if (zoomLevel < 1) {
                        idxIncrement = 1 / zoomLevel;
                    } else if (zoomLevel == 1) {
                        idxIncrement = 1;
                    } else {
                        idxIncrement = 1 / zoomLevel;
                        // Calculate pIdx for pixel start drawing position, based on record start adjusted for zoom factor
                        pIdx = ((int) (startRecNumber % (int) zoomLevel)) * idxIncrement;
                    }

                    // Get first value in series, and add as first map pixel column value
                    double yPrev = series.getMappedData(0);
                    int dataIdx = 1;
                    int dataLimit = seriesData.getValidDataElementLen();
                    int pointX = 0;
                    // Rounds the start record down to a whole multiple of the zoom level, e.g.
                    // start 1003 with zoom 4 gives 250 * 4 = 1000, so record numbers line up with
                    // zoom steps.
                    double recNo = (long) (startRecNumber / calcZoomLevel) * calcZoomLevel;

                    drawZoomLE4(gc, firstSeries, series, pointsToDraw, pIdx, idxIncrement, calcZoomLevel, yPrev, dataIdx, dataLimit, pointX, recNo);
                    // First series done
                    firstSeries = false;
                } else {
                    double idxIncrement = 0d;
                    int pixelStripeLength = seriesData.pixelStripeLength;
                    if (seriesData.isAllowStretchTofill()) {
                        // Each pixel strip spans pixelStripeLength elements, e.g. 3000 valid
                        // elements with strips of 3 give 1000 strips to spread across the width.
                        int dataPointsAvailable = seriesData.getValidDataElementLen() / pixelStripeLength;
                        long dataRecordRange = seriesData.getDataRecordRange();
                        long calculatedRecordRange = seriesData.getCalculatedRecordRange();
                        if (dataRecordRange == calculatedRecordRange) {
                            idxIncrement = Math.floor(areaWidth) / dataPointsAvailable;
                        } else {
                            idxIncrement = Math.floor(areaWidth) / (dataPointsAvailable * calculatedRecordRange / dataRecordRange);
                        }
                    } else {
                        idxIncrement = 1d;

                    }

                    // Do zoom display (ZoomLevel more or less than 1 but treated same) We min/max each zoom strip so strips are same width
                    double yPrev = 0.0;
                    double yNew;
                    int i;

                    int dataLimit = seriesData.getValidDataElementLen();
                    int dataIdx = 0;
                    yPrev = series.getMappedData(dataIdx++);
                    double recNo = (long) (startRecNumber / zoomLevel) * zoomLevel;
                    // Draws the interior samples of the first strip as a vertical line in column
                    // 0.5, skipping any non-finite pair.
                    for (i = 1; i < pixelStripeLength - 1 && (dataIdx < dataLimit); i++) {
                        // Do middle point of zoom strip first (if exists) - just calculate it and draw line from previous
                        yNew = series.getMappedData(dataIdx++);
                        // Check Y points for range check
                        if (Double.isFinite(yPrev) && Double.isFinite(yNew)) {
                            gc.strokeLine(0.5, yPrev, 0.5, yNew);
                        }
                        yPrev = yNew;
                        if (firstSeries) {
                            // Save PPR for first set of data (if only one set) in map array - data index position from here from pinpoint
                            if (getRecordNumberMap()[0] <= -1) {
                                // The element after the current index is read as a record number;
                                // a negative value falls back to the computed recNo. This happens
                                // only while column 0 of the map is still unset.
                                long recNoFromPPR = (long) series.getyData().getData()[dataIdx+1];
                                if (recNoFromPPR <= -1) {
                                    getRecordNumberMap()[0] = (long) recNo;
                                } else {
                                    getRecordNumberMap()[0] = recNoFromPPR;
                                }
                                recNo += (long)zoomLevel;
                            }
                        }
                    }
                    // Step past the last element of the first zoom strip
                    dataIdx++;

                    drawZoomGT4(gc, firstSeries, series, zoomLevel, pointsToDraw, idxIncrement, pixelStripeLength, yPrev, dataLimit, dataIdx, recNo);
                    firstSeries = false;
                }
            }
        }
    }

    /**
     * mapDataToScale
     * Map each enabled series' data to the current chart scaling
     */
    private void mapDataToScale() {
        mapDataThreadCount.set(0);

        for (Chart2dSeries ser : getSeriesList()) {
            ChannelInfoRecord cir = ser.getChanelInfoRecord();
            if (cir.isEnabled()) {
                if (((Chart2dSeries_double) ser).yData.getDataToChart() != null) {
                    // A forced remap rebuilds the data of buffers that own their own DataToChart
                    // before it is taken; the flag is cleared once all series are done.
                    if (forceDataRemap) {
                        ((Chart2dSeries_double) ser).yData.getDataToChart().initialise(dataToChart);
                        ((Chart2dSeries_double) ser).yData.getDataToChart().createMappedData(((Chart2dSeries_double) ser).yData.getData(), ((Chart2dSeries_double) ser).yData.getData().length, false, SourceDataBufferListErrorCode.Ok, ser.getChartUnitsMultiplier());
                    }
                    ((Chart2dSeries_double) ser).mappedData = ((Chart2dSeries_double) ser).yData.getDataToChart().getMappedData();
                } else {
                    if (useThreading) {
                        Chart2dSeries ser2 = ser;
                        // The counter is raised before submitting, so the wait below cannot end
                        // before the task starts.
                        mapDataThreadCount.incrementAndGet();
                        es.execute(() -> createMappedDataInThread(ser2));
                    } else {
                        ((Chart2dSeries_double) ser).createMappedData(dataToChart, ser.getChartUnitsMultiplier());
                    }
                }
            }
        }

        if (useThreading) {
            //noinspection StatementWithEmptyBody
            while (mapDataThreadCount.get() > 0) ;
        }
        // When complete clear flag
        forceDataRemap = false;
    }

    /**
     * drawZoomLE4
     * Draw data for zoom levels up to four
     */
    private void drawZoomLE4(GraphicsContext gc, boolean firstSeries, Chart2dSeries_double series, int pointsToDraw,
                             double pIdx, double idxIncrement, double calcZoomLevel, double yPrev, int dataIdx,
                             int dataLimit, int pointX, double recNo) {
        for (; (dataIdx < pointsToDraw) && (dataIdx < dataLimit); dataIdx++) {
            pointX = (int) pIdx;
            // Calculate the values for next point
            double y = series.getMappedData(dataIdx);
            // Check Y points for range check
            if (Double.isFinite(yPrev) && Double.isFinite(y)) {
                // Joins the previous sample, one increment to the left, to this one. Any
                // non-finite y is left as a gap rather than drawn.
                gc.strokeLine(pointX - idxIncrement, yPrev, pointX, y);
            }
            yPrev = y;
            // Save PPR for first set of data (if only one set) in map array - data index position from here from pinpoint
            if (firstSeries) {
                if (pointX < getRecordNumberMap().length) {
                    // Stores the record number for this pixel column. recNo then advances by
                    // idxIncrement * zoom records, e.g. 0.5 px at zoom 2 advances it by 1 record
                    // per sample.
                    getRecordNumberMap()[(int) (pointX)] = (long) (recNo);
                    recNo += (idxIncrement) * calcZoomLevel;
                }
            }
            pIdx += idxIncrement;
        }
        // Records how far this series reached across the canvas.
        setFinalXPointDrawn(pointX);
    }

    /**
     * drawZoomGT4
     * Draw zoom data if greater than four
     */
    private void drawZoomGT4(GraphicsContext gc, boolean firstSeries, Chart2dSeries_double series, double zoomLevel,
                             int pointsToDraw, double idxIncrement, int pixelStripeLength, double yPrev, int dataLimit, int dataIdx, double recNo) {
        // Starts at 1.5 because the first strip was already drawn as a vertical line at x = 0.5.
        double pointX = 1.5;
        double y;
        long recordNum = -1;
        long recordNumPrev = -1;

        for (; (pointX < pointsToDraw) && (dataIdx < dataLimit); pointX += idxIncrement) {
            // Calculate the values for next point
            y = series.getMappedData(dataIdx++);
            // Check Y points for range check
            if (Double.isFinite(yPrev) && Double.isFinite(y)) {
                gc.strokeLine(pointX - 1, yPrev, pointX, y);
            }
            yPrev = y;

            for (int i = 1; i < (pixelStripeLength - 1) && (dataIdx < series.getyData().getValidDataElementLen()); i++) {
                // Do middle point of zoom strip first (if exists) - just calculate it and draw line from previous
                y = series.getMappedData(dataIdx++);
                // Check Y points for range check
                if (Double.isFinite(yPrev) && Double.isFinite(y)) {
                    gc.strokeLine(pointX, yPrev, pointX, y);
                }
                yPrev = y;
            }
            // Step past the last element of the zoom strip
            if (dataIdx < series.getyData().getValidDataElementLen()) {
                dataIdx++;
            }

            // Save PPR for first set of data (if only one set) in map array - data index position from here from pinpoint
            if (firstSeries) {
                // Only columns still unmapped (-1 or less) take a record number; when fractional
                // increments land on the same column, the first strip written keeps it.
                if (pointX < getRecordNumberMap().length && getRecordNumberMap()[(int) pointX] <= -1) {
                    // After stepping past a strip, its last element is read as a record number; a
                    // value of -1 or less falls back to the computed recNo.
                    long recNoFromPPR = (long) series.getyData().getData()[dataIdx-1];
                    if (recNoFromPPR <= -1) {
                        recordNum = (long) recNo;
                    } else {
                        recordNum = recNoFromPPR;
                    }
                    // Only a record number above the previous column's is stored, so the map stays
                    // increasing from left to right.
                    if (recordNum > recordNumPrev) {
                        getRecordNumberMap()[(int) pointX] = recordNum;
                    }
                    recNo += zoomLevel;
                }
                recordNumPrev = recordNum;
            }
        }
        setFinalXPointDrawn(pointX);
    }

    @Override
    public void calcMinMax() {
        List<Chart2dSeries> chart2dSeries = getSeriesList();
        if (chart2dSeries.isEmpty()) {
            // Defaults
            setScaleDataMin(0.0);
            setScaleDataMax(1.0);
            return;
        }

        // Find highest index of all
        int highestInitialUnitsIdx = -1;
        highestBaseUnitsSeries = null;
        for (Chart2dSeries cs : chart2dSeries) {
            ChannelInfoRecord cir = cs.getChanelInfoRecord();
            if (cir.isEnabled()) {
                int initialUnitsModifierIdx = cir.getScalableUnits().getInitialUnitsModifierIdx();
                if (initialUnitsModifierIdx > highestInitialUnitsIdx) {
                    highestInitialUnitsIdx = initialUnitsModifierIdx;
                    highestBaseUnitsSeries = cs;
                }
            }
        }

        // Set the multiplier for each series
        for (Chart2dSeries cs : chart2dSeries) {
            ChannelInfoRecord cir = cs.getChanelInfoRecord();
            if (cir.isEnabled()) {
                int chanUniitsModifierIndex = cir.getScalableUnits().getInitialUnitsModifierIdx();
                // The exponent is this channel's units index minus the highest index, so it is
                // never positive. For example, index 1 against a highest of 2 gives 1000^-1 =
                // 0.001.
                double multiplier = chanUniitsModifierIndex - highestInitialUnitsIdx;
                multiplier = Math.pow(1000.0, multiplier);
                cs.setChartUnitsMultiplier(multiplier);
            }
        }

        // Find the min and max for the chart based on scaled data
        double seriesMin = Double.MAX_VALUE;
        double seriesMax = -Double.MAX_VALUE;

        for (Chart2dSeries loopSeries : chart2dSeries) {
            if (loopSeries.getChanelInfoRecord().isEnabled()) {
                loopSeries.calcYMinMax();
                BufferDataStatsMinMax minMax = loopSeries.getModifiedMinMax();
                seriesMin = Math.min(seriesMin, minMax.min);
                seriesMax = Math.max(seriesMax, minMax.getMax());
            }
        }

        // Applied after the scan, so a forced zero replaces any negative data minimum as well.
        if (isForceMinZero()) {
            seriesMin = 0;
        }

        setScaleDataMax(seriesMax, isMaxHold());
        setScaleDataMin(seriesMin, isMaxHold());
    }

    /**
     * getScaleValueAtY
     * Converts a supplied chart canvas Y position into a value within the min/max scale for the axes
     *
     * @param yChartPos y position to convert
     * @return scale value at y position
     */
    @Override
    protected double getScaleValueAtY(double yChartPos) {

        double retVal;

        BoundingBox boundingBox = getBoundingBox();

        // Get y range and data min/max
        double yRange = boundingBox.getMaxY() - boundingBox.getMinY();

        NiceScale niceScale = getNiceScale();
        // Scale span is tick spacing times tick count, e.g. 2 * 5 = 10.
        double scaleRange = niceScale.getTickSpacing() * niceScale.getMaxTicks();

        // Invert yChart coord
        double adjustedYPos = yRange - yChartPos;

        // Convert Y chart coordinate to nice values
        retVal = (scaleRange / yRange * adjustedYPos) + niceScale.getNiceMin();
        retVal *= niceScale.getScaleFactor();

        return retVal;
    }

    @Override
    public void getScaleValuePairAt(double[] retPair, double minYChartPos, double maxYChartPos) {
        retPair[0] = getScaleValueAtY(minYChartPos);
        retPair[1] = getScaleValueAtY(maxYChartPos);
    }

    /**
     * getValueAsRatioAt
     * Gets the position (ratio, 0 - 1) of the value within the current y scaling
     *
     * @param value value to get ratio for
     * @return retVal ratio
     */
    public double getValueAsRatioAt(double value) {
        return Utilities.parametric_t(getScaleDataMin(), getScaleDataMax(), value, true);
    }


    @Override
    public double getYAsRatioAt(double value) {
        double t = getValueAsRatioAt(value);
        // Inverted because canvas y increases downward.
        return 1.0 - t;
    }

    @Override
    public void setUseRawValues(boolean value) {
        getNiceScale().setUseRawValues(value);
        redrawLabelsNeeded.set(true);
    }

    @Override
    public int getSeriesCount() {
        return getSeriesList().size();
    }

    @Override
    public List<Chart2dSeries> getSeriesList() {
        return seriesList;
    }

    public double getMinimumMaxValue() {
        return 1.0D;
    }

    public boolean isForceMinZero() {
        return forceMinZero;
    }

    @Override
    public void setForceMinZero(boolean forceMinZero) {
        this.forceMinZero = forceMinZero;
    }

    public boolean isMaxHold() {
        return maxHold;
    }

    @Override
    public void setMaxHold(boolean maxHold) {
        this.maxHold = maxHold;
    }


    /**
     * Determine if any data series in this y axis contains a particular name/type
     *
     * @param cir name/ target axis channel info
     * @return true if this axis contains the same type of axis as target, e.g. Force 'N'
     */
    @Override
    public boolean contains(ChannelInfoRecord cir) {
        for (Chart2dSeries cSer : getSeriesList()) {
            // Both the name and the units must match.
            if (cSer.getChanelInfoRecord().name.equals(cir.name) &&
                    cSer.getChanelInfoRecord().getUnits().equals(cir.getUnits())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getValueStrings(int xPos, ArrayList<String> valueStrings, int idx) {
        int added = 0;
        for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double series = (Chart2dSeries_double) ser;
            // Index of the first element of this pixel's strip, e.g. x 10 with strips of 3 gives
            // element 30. An index past the end gives "?", but every series still counts as added.
            int arrayX = xPos * series.getyData().pixelStripeLength;
            // Check array bounds
            if (arrayX < series.getyData().getData().length) {
                // Get scaled value at xPos into data array
                double value = series.getyData().getData()[arrayX];
                valueStrings.add(getGroupName() + ":" + series.getChanelInfoRecord().name + ":" + value);

            } else {
                valueStrings.add(getGroupName() + ":" + series.getChanelInfoRecord().name + ":?");
            }
            added++;
        }
        return added;
    }

    private void createMappedDataInThread(Chart2dSeries ser) {
        ((Chart2dSeries_double) ser).createMappedData(dataToChart, ser.getChartUnitsMultiplier());
        // Pairs with the increment in mapDataToScale; it must run after mapping completes for the
        // wait to be correct.
        mapDataThreadCount.decrementAndGet();
    }
}
