package telvaLio;

import Channels.ChannelInfoRecord;

import BrireBex.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import belbeVel.ChFont;
import belbeVel.ChLine;
import belbeVel.NiceScale;
import belbeVel.NiceScaleValues;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.BoundingBox;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import src.com.quarch.utils.DebugUtil;

public class ChAxis {

	private double scaleDataMin;
	private double scaleDataMax;
	protected int widthPadding = 10;

	
	private volatile BoundingBox boundingBox;
	private static final double defaultZ = 0.0;
	private static final double defaultDepth =  1.0;


	
	private String groupName;	// need to change this to a set for overlap axes
	
	protected boolean highlight = false;
	
	private ChLine lineDef = new ChLine(Color.WHITESMOKE, Color.WHITESMOKE.invert());
	
	protected ChFont prefFontDef = new ChFont(8, 10, "Monospaced", Color.WHITE, Color.WHITE.invert());
	protected ChFont largeFontDef = new ChFont(8, 12, "Monospaced", Color.WHITE, Color.WHITE.invert());
	protected ChFont xLargeFontDef = new ChFont(8, 14, "Monospaced", Color.WHITE, Color.WHITE.invert());

	
	protected boolean noLabels;
	protected boolean isRHS;	/* set if this axis will be right hand side */
	private boolean autoScale = true;	/* if true we will set the scale to show all data, else we will only change it when asked */

	/* this stores the final x point drawn from trace draw */
	protected double finalXPointDrawn;
	
	/**
	 * This is used to indicate that the Y labels must be redrawn.<br> 
	 * value of 'true' will cause redraw<br>
	 * 
	 */
	public final AtomicBoolean redrawLabelsNeeded = new AtomicBoolean(true);
	
	// this is used to force an axis to never show
	protected boolean neverShowAxis = false;

	/**
	 * Must stay declared above savedNiceScale, as is preCalcScaleValues above
	 * savedPreScaledValues, because field initializers run in textual order. The saved fields
	 * capture the objects present at construction, and lockScale never mutates those objects.
	 */
	protected volatile NiceScale niceScale = new NiceScale(this);

	/** this will hold the niceScale while we have a locked axes.  It is done this way to<br>
	 * allow the existing dynamic nature of the scaling to work while still being able to <br> 
	 * lock the scale.
	 */
	private final NiceScale savedNiceScale = getNiceScale();
	
	/**
	 * Copy-on-write lets hasAnySeriesToShow iterate while series are added on another thread,
	 * without a ConcurrentModificationException.
	 */
	protected final List<Chart2dSeries> seriesList = new CopyOnWriteArrayList<>();	// generic series def, children will store the data types store for each series
	
	private double[] recordNumberMap = new double[1024];
	
	 /**
     * The pre-calculated values for nicescale storage.
     * 
     * There is likely work that can be done to make these local and not global
     * 
     */
    private NiceScaleValues preCalcScaleValues = new NiceScaleValues(this);
    
	/** this will hold the preCalcScaleValues while we have a locked axes.  It is done this way to<br>
	 * allow the existing dynamic nature of the scaling to work while still being able to <br> 
	 * lock the scale.
	 */
	private final NiceScaleValues savedPreScaledValues =  getPreCalcScaleValues();
	
	protected String ownerName;
	
	/**
	 * Returns true at the first series that is both enabled and non-empty. Only the false path,
	 * which includes an empty list, resets previoueEnabledCount to 0.
	 */
	public boolean hasAnySeriesToShow() {
		for (Chart2dSeries sl : seriesList) {
			if (sl.getChanelInfoRecord().isEnabled() && !sl.isEmpty()) {
				return true;
			}
		}
		previoueEnabledCount = 0;
		return false;
	};
	
	public ChAxis() {
		super();
		
		
	}


	protected int previoueEnabledCount = 0;

	/**
	 * A shown axis is w plus widthPadding wide, so w=40 gives 50. A hidden or label-less axis gets
	 * zero width but keeps its height.
	 */
	public void setBoundsLeft(double x, double y, double w, double h) {
		if (noLabels || neverShowAxis) {
			// then don't allocate real estate for a axes that does not exist
			setBoundingBox(new BoundingBox(x, y, defaultZ, 0, h, defaultDepth));
		} else {
			setBoundingBox(new BoundingBox(x, y, defaultZ, w + widthPadding, h, defaultDepth));
		}
	}

	/**
	 * Here x is the right edge, and the box is moved left so it ends there: x=800 and w=40 give
	 * minX 750. The shift also applies when the axis is hidden, so the zero-width box sits at 750.
	 */
	public void setBoundsRight(double x, double y, double w, double h) {
		x -= (w + widthPadding);
		
		if (noLabels || neverShowAxis) {
			// then don't allocate real estate for a axes that does not exist
			setBoundingBox(new BoundingBox(x, y, defaultZ, 0, h, defaultDepth));
		} else {
			setBoundingBox(new BoundingBox(x, y, defaultZ, w + widthPadding, h, defaultDepth));
		}
	}
	
	/**
	 * Uses the same width rule as setBoundsLeft, including the zero width for a hidden axis.
	 */
	public void setBoundsBottom(double x, double y, double w, double h) {
		
		if (noLabels || neverShowAxis) {
			// then don't allocate real estate for a axes that does not exist
			setBoundingBox(new BoundingBox(x, y, defaultZ, 0, h, defaultDepth));
		} else {
			setBoundingBox(new BoundingBox(x, y, defaultZ, w + widthPadding, h, defaultDepth));
		}
	}


	public void drawData(GraphicsContext gc, double originXpx, double originYpx, long fastestSampleRate_nS) {
	}


	public void draw(GraphicsContext gc, GraphicsContext gc2, double originXpx, double originYpx) {
	}


	public void calcMinMax() {
	}

	public boolean isHighlight() {
		return highlight;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets) {
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @param groupName the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * @return the lineDef
	 */
	public ChLine getLineDef() {
		return lineDef;
	}

	/**
	 * @param lineDef the lineDef to set
	 */
	public void setLineDef(ChLine lineDef) {
		this.lineDef = lineDef;
	}


	/**
	 * @return the boundingBox
	 */
	public BoundingBox getBoundingBox() {
		return boundingBox;
	}



	/**
	 * @param boundingBox the boundingBox to set
	 */
	public void setBoundingBox(BoundingBox boundingBox) {
		// Null is stored as given. With dev debug on, the call stack is printed so the caller can
		// be found. handleMouseOverYAxes checks for null.
		this.boundingBox = boundingBox;
		
		if (boundingBox == null && DebugUtil.isEnableDevDebug()) {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			System.out.println("**** setBoundingBox passed NULL value ****");
			for (StackTraceElement ste : trace) {
				System.out.println(ste.getFileName() + " " + ste.getClassName() + " " + ste.getMethodName() + " " + ste.getLineNumber());
			}
		}
	}
	
	/**
	 * @return the isRHS
	 */
	public boolean isRHS() {
		return isRHS;
	}

	/**
	 * @param isRHS the isRHS to set
	 */
	public void setRHS(boolean isRHS) {
		this.isRHS = isRHS;
	}

	/**
	 * @return the autoScale
	 */
	protected boolean isAutoScale() {
		return autoScale;
	}

	/**
	 * @param autoScale the autoScale to set
	 */
	protected void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
	}
	
	public void lockAxesScaleFromChartPos(double minYChartPos, double maxYChartPos) {

		// The chart positions are converted to data values before locking. Any exception is
		// swallowed and printed only in dev debug. If the second conversion throws, the new min
		// stays set but the scale is not locked.
		try {

			setScaleDataMin(getScaleValueAtY(minYChartPos));
			setScaleDataMax(getScaleValueAtY(maxYChartPos));

			lockScale();
		} catch (Exception e) {
			if(DebugUtil.isEnableDevDebug())
				e.printStackTrace();
		}
	}

	public void lockAxesScaleFromLimits(double minYLimit, double maxYLimit) {

		setScaleDataMin(minYLimit);
		setScaleDataMax(maxYLimit);

		lockScale();

	}

	/**
	 * Callers must set scaleDataMin and scaleDataMax first, because the overrides below read them.
	 */
	private void lockScale() {
		setAutoScale(false);
		
		// Works on copies so the saved originals stay untouched and releaseAxesScale can restore
		// them.
		setPreCalcScaleValues(new NiceScaleValues(getPreCalcScaleValues()));
		getPreCalcScaleValues().overrideValues(getScaleDataMin(), getScaleDataMax());
		
		setNiceScale(new NiceScale(getNiceScale()));
		// Raw values with nice rounding off make the axis show exactly the requested limits, not
		// widened round numbers.
		getNiceScale().setUseRawValues(true);
		getNiceScale().setEnableNice(false);
		getNiceScale().setMinMaxPoints(getScaleDataMin(), getScaleDataMax());
		
		redrawLabelsNeeded.set(true);
	}



	/**
	 * release the hold on the axes scale and use normally calculated values
	 */
	public void releaseAxesScale() {
		setAutoScale(true);
		restoreSavedData();
		
		redrawLabelsNeeded.set(true);
	}

	/**
	 * Reinstates the objects captured at construction, discarding the copies made by lockScale.
	 */
	private void restoreSavedData() {
		setPreCalcScaleValues(savedPreScaledValues);
		setNiceScale(savedNiceScale);
	}


	/**
	 * @return number of attached series
	 */
	public int getSeriesCount() {
		return 0;
	}


	public int getEnabledSeriesCount() {
		return 0;
		// TODO: modify the getEnabledSeriesCount so that it only counts once for 
		// overlay axis
	}


	public void setMaxHold(boolean maxHold) {
		// All this is really done in the data series at the moment
		
	}


	public void setForceMinZero(boolean force) {
		// All this is really done in the data series at the moment	
	}


	public List<Chart2dSeries> getSeriesList() {
		return null;
	}


	protected double getScaleValueAtY(double yChartPos) {
		return 0;
	}


	public void getScaleValuePairAt(double[] chartYPos, double currentLabelValue, double dataMax2) {
		
	}


	public void setUseRawValues(boolean b) {
		
	}


	public void removed() {
		
		
	}


	public int getFinalXPointDrawn() {
		// The cast truncates toward zero, so 12.9 becomes 12.
		return (int) finalXPointDrawn;
	}


	public void setFinalXPointDrawn(double finalXPointDrawn) {
		this.finalXPointDrawn = finalXPointDrawn;
	}
	

	public boolean contains(ChannelInfoRecord cir) {
		return false;
	}

	public void addSeries(Chart2dSeries_double ser) {
		
		
	}


	public NiceScale getLocalNiceScale() {
		return null;
	}


	public boolean handleMouseOverYAxes(double x, double y) {
		boolean mHighLight = false;
		
		if (getBoundingBox() == null) return false;
		
		// MinX and both Y edges are inclusive, but maxX is exclusive. A point on the shared edge
		// of two side-by-side axes therefore matches only the right-hand one.
		if (y >= getBoundingBox().getMinY() &&
			y <= (getBoundingBox().getMaxY()) &&
			x >= (getBoundingBox().getMinX()) &&
			x < (getBoundingBox().getMaxX()))
		{
			mHighLight = true;
		}
		
		// Returns true only when the highlight state flips, so callers repaint on transitions and
		// not on every mouse move.
		if (highlight != mHighLight) {
			highlight = mHighLight;
			return true;
		} else return false;
	}

	public synchronized DataToChart getDataToChart() {
		return null;
	}


	public double getYAsRatioAt(double b) {
		return 0.0;

	}

	/**
	 * @return the scaleDataMin
	 */
	public double getScaleDataMin() {
		return scaleDataMin;
	}

	/**
	 * @param scaleDataMin the scaleDataMin to set
	 */
	public void setScaleDataMin(double scaleDataMin) {
		this.scaleDataMin = scaleDataMin;
	}
	
	/**
	 * Only set if holdValue is false or if newMin is less than the current scaleDataMin
	 * @param newMin
	 * @param holdValue
	 */
	public void setScaleDataMin(double newMin, boolean holdValue) {
		// With holdValue true, the min can only move down. A NaN newMin fails the comparison and
		// is ignored.
		if (!holdValue || newMin < getScaleDataMin()) {
			setScaleDataMin(newMin);
		}
	}

	/**
	 * @return the scaleDataMax
	 */
	public double getScaleDataMax() {
		return scaleDataMax;
	}

	/**
	 * @param scaleDataMax the scaleDataMax to set
	 */
	public void setScaleDataMax(double scaleDataMax) {
		this.scaleDataMax = scaleDataMax;
	}
	
	/**
	 * Only set if holdValue is false or if newMax is greater than the current scaleDataMax
	 * @param newMax
	 * @param holdValue
	 */
	public void setScaleDataMax(double newMax, boolean holdValue) {
		// With holdValue true, the max can only move up. A NaN newMax is ignored.
		if (!holdValue || newMax > getScaleDataMax()) {
			setScaleDataMax(newMax);
		}
	}


	public int getValueStrings(int i, ArrayList<String> valueStrings, int idx) {
		return 0;
	}


	/**
	 * @return the niceScale
	 */
	protected NiceScale getNiceScale() {
		return niceScale;
	}


	/**
	 * @param niceScale the niceScale to set
	 */
	protected void setNiceScale(NiceScale niceScale) {
		
		// Null is rejected only when dev debug is on. Otherwise the else branch stores it.
		if (niceScale == null && DebugUtil.isEnableDevDebug()) {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			System.out.println("**** setNiceScale passed NULL value ****");
			for (StackTraceElement ste : trace) {
				System.out.println(ste.getFileName() + " " + ste.getClassName() + " " + ste.getMethodName() + " " + ste.getLineNumber());
			}
		} else 
			this.niceScale = niceScale;
	}


	protected NiceScaleValues reviseScaleValuesForDrawing() {
		
		return null;
	}


	public double[] getRecordNumberMap() {
		return recordNumberMap;
	}


	public void setRecordNumberMap(double[] recordNumberMap) {
		this.recordNumberMap = recordNumberMap;
	}


	@Override
	public String toString() {
		// Always reported as 1.0.
		double scaleFactor = 1.0;
		return "[" + ownerName + "] " + groupName + " " +
		noLabels  + " " + scaleDataMin  + " " + scaleDataMax  + " " + scaleFactor + " " + super.toString();
	}


	/**
	 * @return the preCalcScaleValues
	 */
	protected NiceScaleValues getPreCalcScaleValues() {
		return preCalcScaleValues;
	}


	/**
	 * @param preCalcScaleValues the preCalcScaleValues to set
	 */
	protected void setPreCalcScaleValues(NiceScaleValues preCalcScaleValues) {
		this.preCalcScaleValues = preCalcScaleValues;
	}
}
