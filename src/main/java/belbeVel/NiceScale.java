package belbeVel;

import telvaLio.ChAxis;

import java.util.concurrent.atomic.AtomicBoolean;

import properties.AppProperties;

/**
 * Calculates "nice" axis scale values (min, max, tick spacing and scale factor).
 */

public class NiceScale {
	/**
	 * setMinMaxPoints stores these divided by the scale factor. reviseScaleValuesForDrawing stores
	 * the raw buffer values instead.
	 */
	private double minPoint;
	private double maxPoint;
	private int maxTicks = ScaleConstants.DEFAULT_MAX_TICKS;
	private double tickSpacing;
	private double range;
	private double niceMin;
	private double niceMax;
	private double scaleFactor = 1D;
	/**
	 * Set to true whenever setMinMaxPoints sees a new min or max. Nothing in this class sets it
	 * back to false, so callers must clear it.
	 */
	private final AtomicBoolean dataChanged = new AtomicBoolean(false);
	private boolean useRawValues = false;
	private boolean enableNice = true;
	private ChAxis parentAxis;						//This object belongs to this parent axis.

	public NiceScale(ChAxis parentAxis) {
		this.parentAxis = parentAxis;
	}


	public NiceScale(NiceScale ns) {
		copyFrom(ns);
	}

	/**
	 * The parent axis reference is shared, not cloned. maxTicks is assigned directly because it
	 * has no setter.
	 */
	private void copyFrom(NiceScale dst, NiceScale src) {
		dst.parentAxis = src.parentAxis;
		dst.setMinPoint(src.getMinPoint());
		dst.setMaxPoint(src.getMaxPoint());
		dst.maxTicks = src.maxTicks;
		dst.setTickSpacing(src.getTickSpacing());
		dst.setRange(src.getRange());
		dst.setNiceMin(src.getNiceMin());
		dst.setNiceMax(src.getNiceMax());
		dst.setScaleFactor(src.getScaleFactor());
		dst.dataChanged.set(src.dataChanged.get());
		dst.setUseRawValues(src.isUseRawValues());
		dst.setEnableNice(src.isEnableNice());
	}

	public void copyFrom(NiceScale src) {
		copyFrom(this, src);
	}


	/**
	 * Only the numeric scale values are taken. Parent axis, maxTicks and the flags are left as
	 * they were. The data set min and max are stored without dividing by the scale factor, unlike
	 * setMinMaxPoints.
	 */
	private void copyFrom(NiceScale dst, NiceScaleValues src) {
		dst.setMinPoint(src.getDataSetMin());
		dst.setMaxPoint(src.getDataSetMax());
		dst.setTickSpacing(src.getTickSpace());
		dst.setRange(src.getRange());
		dst.setNiceMin(src.getnMin());
		dst.setNiceMax(src.getnMax());
		dst.setScaleFactor(src.getScaleFactor());
	}

	public void copyFrom(NiceScaleValues src) {
		copyFrom(this, src);
	}



	/**
	 * Leaves the scale factor and the min/max points unchanged.
	 */
	private void setScaleValues(NiceScaleValues scaleValues) {
		setRange(scaleValues.getRange());
		setTickSpacing(scaleValues.getTickSpace());
		setNiceMin(scaleValues.getnMin());
		setNiceMax(scaleValues.getnMax());
	}


	/**
	 * The result goes into the shared fields of scaleValues. With raw values on, expandRange is
	 * false, so they receive initialMin and initialMax unchanged.
	 */
	private void reviseScaleValuesForDrawing(NiceScaleValues scaleValues, double initialMin, double initialMax) {
		ScaleValuesForDrawResult result = getRevisedScaleValuesForDrawingResult(initialMin, initialMax, !isUseRawValues());
		scaleValues.sharedDataMin = result.revisedMin;
		scaleValues.sharedDataMax = result.revisedMax;
	}



	/**
	 * Add 2.5% headroom to the data here. If both values have the same sign,
	 * the range is first extended to include zero.
	 * @param initialMin
	 * @param initialMax
	 * @param expandRange if false, the values are returned unchanged
	 * @return the revised min and max
	 */
	static ScaleValuesForDrawResult getRevisedScaleValuesForDrawingResult(double initialMin, double initialMax, boolean expandRange) {
		// Example: 20..100 is all positive, so min becomes 0. Range 100 gives 2.5 headroom, so the
		// result is -2.5..102.5. Mixed signs -10..30 keep their ends: range 40 gives 1, so
		// -11..31.
		double revisedMax = initialMax;
		double revisedMin = initialMin;
		// Include zero in the range.
		if (expandRange) {
			if ((revisedMax < 0) && (revisedMin < 0)) {
				revisedMax = 0;
			}
			else if ((revisedMax > 0) && (revisedMin > 0)) {
				revisedMin = 0;
			}

			// Now add 2.5% headroom to the axis.
			double range = revisedMax - revisedMin;
			double expansion = range * ScaleConstants.HEADROOM_FACTOR_DECIMAL;
			revisedMin -= expansion;
			revisedMax += expansion;
		}

		return new ScaleValuesForDrawResult(revisedMin, revisedMax);
	}

	static class ScaleValuesForDrawResult{
		double revisedMin;
		double revisedMax;
		double ratio;

		public ScaleValuesForDrawResult(double revisedMin, double revisedMax) {
			this.revisedMin = revisedMin;
			this.revisedMax = revisedMax;

		}

	}

	public void reviseScaleValuesForDrawing(NiceScaleValues scaleValues) {
		setMinPoint(scaleValues.getDataBufferMin());
		setMaxPoint(scaleValues.getDataBufferMax());

		// With equal min and max the shared fields keep their previous values.
		if (getMinPoint() != getMaxPoint()) {
			reviseScaleValuesForDrawing(scaleValues, getMinPoint(), getMaxPoint());
		}
	}


	/**
	 * Returns a "nice" number approximately equal to input, in steps of 0.5 of its order of magnitude.
	 *
	 * @param input         The value you wish to make nice
	 * @param chooseSmaller True to take the next smaller step, or false to take the ceiling
	 * @return A "nice" number
	 */
	public double generateNiceNumber(double input, boolean chooseSmaller) {
		return generateNiceNumber(input, chooseSmaller, isUseRawValues());
	}

	/**
	 * Returns a "nice" number approximately equal to input, in steps of 0.5 of its order of magnitude.
	 *
	 * @param input         The value you wish to make nice
	 * @param chooseSmaller True to take the next smaller step, or false to take the ceiling
	 * @param useRawValues  If true, input is returned unchanged
	 * @return A "nice" number
	 */
	public static double generateNiceNumber(double input, boolean chooseSmaller, boolean useRawValues) {
		if (useRawValues) {
			return input;
		}
		// The sign is removed here and put back at the end. For negative input, chooseSmaller
		// therefore gives the value nearer zero.
		boolean negative = input < 0;

		input = Math.abs(input);

		// Exponent of input, is a logarithm
		double exponent = Math.floor(Math.log10(input));
		// Fractional part of input, between 1 and 10
		double fraction = input / Math.pow(10, exponent);

		double niceFraction;

		//Round the fraction off to a "nice" step of 0.5
		if (chooseSmaller)
		{
			// A fraction already on a step still drops one step, e.g. 2.0 becomes 1.5, but 1.0
			// stays 1. Above 9.5 it goes up to 10. Example: 472 has fraction 4.72, giving 450 here
			// and 500 in the other branch.
			if (fraction <= 1.5)
				niceFraction = 1;
			else if (fraction <= 2.0)
				niceFraction = 1.5;
			else if (fraction <= 2.5)
				niceFraction = 2.0;
			else if (fraction <= 3.0)
				niceFraction = 2.5;
			else if (fraction <= 3.5)
				niceFraction = 3.0;
			else if (fraction <= 4.0)
				niceFraction = 3.5;
			else if (fraction <= 4.5)
				niceFraction = 4.0;
			else if (fraction <= 5.0)
				niceFraction = 4.5;
			else if (fraction <= 5.5)
				niceFraction = 5.0;
			else if (fraction <= 6.0)
				niceFraction = 5.5;
			else if (fraction <= 6.5)
				niceFraction = 6.0;
			else if (fraction <= 7.0)
				niceFraction = 6.5;
			else if (fraction <= 7.5)
				niceFraction = 7.0;
			else if (fraction <= 8.0)
				niceFraction = 7.5;
			else if (fraction <= 8.5)
				niceFraction = 8.0;
			else if (fraction <= 9.0)
				niceFraction = 8.5;
			else if (fraction <= 9.5)
				niceFraction = 9.0;
			else
				niceFraction = 10;
		} else {
			// A fraction already on a step is kept, e.g. 3.5 stays 3.5.
			if (fraction <= 1.0)
				niceFraction = 1;
			else if (fraction <= 1.5)
				niceFraction = 1.5;
			else if (fraction <= 2.0)
				niceFraction = 2.0;
			else if (fraction <= 2.5)
				niceFraction = 2.5;
			else if (fraction <= 3.0)
				niceFraction = 3.0;
			else if (fraction <= 3.5)
				niceFraction = 3.5;
			else if (fraction <= 4.0)
				niceFraction = 4.0;
			else if (fraction <= 4.5)
				niceFraction = 4.5;
			else if (fraction <= 5.0)
				niceFraction = 5.0;
			else if (fraction <= 5.5)
				niceFraction = 5.5;
			else if (fraction <= 6.0)
				niceFraction = 6.0;
			else if (fraction <= 6.5)
				niceFraction = 6.5;
			else if (fraction <= 7.0)
				niceFraction = 7.0;
			else if (fraction <= 7.5)
				niceFraction = 7.5;
			else if (fraction <= 8.0)
				niceFraction = 8.0;
			else if (fraction <= 8.5)
				niceFraction = 8.5;
			else if (fraction <= 9.0)
				niceFraction = 9.0;
			else if (fraction <= 9.5)
				niceFraction = 9.5;
			else
				niceFraction = 10;
		}
		double retVal = niceFraction * Math.pow(10, exponent);
		if (negative)
			return -retVal;
		else
			return retVal;
	}



	/**
	 * Divides by the scale factor current at call time, so setNiceScaleDivisor must run first for
	 * the new factor to apply.
	 */
	public void setMinMaxPoints(double lMinPoint, double lMaxPoint) {
		double newMinPoint = lMinPoint / getScaleFactor();
		double newMaxPoint = lMaxPoint / getScaleFactor();
		if ((getMinPoint() != newMinPoint) || (getMaxPoint() != newMaxPoint))
			setDataChanged(true);
		setMinPoint(newMinPoint);
		setMaxPoint(newMaxPoint);
	}

	/**
	 * Divides by the scale factor of preCalcScaleValues but does not copy that factor into this
	 * object.
	 */
	public void setMinMaxPoints(NiceScaleValues preCalcScaleValues) {
		double _scaleFactor = preCalcScaleValues.getScaleFactor();
		double newMinPoint = preCalcScaleValues.getDataSetMin() / _scaleFactor;
		double newMaxPoint = preCalcScaleValues.getDataSetMax() / _scaleFactor;
		if ((getMinPoint() != newMinPoint) || (getMaxPoint() != newMaxPoint))
			setDataChanged(true);
		setMinPoint(newMinPoint);
		setMaxPoint(newMaxPoint);
		setScaleValues(preCalcScaleValues);
	}

	public int decimals() {
		// Precision comes from global application properties, so every axis gets the same value.
		return AppProperties.getInstance().getyAxisPrecision();
	}

	/**
	 * @return the maxTicks. The default value is 10.
	 */
	public int getMaxTicks() {
		return maxTicks;
	}

	/**
	 * @return the niceMin
	 */
	public double getNiceMin() {
		return niceMin;
	}

	/**
	 * @param niceMin the niceMin to set
	 */
	public void setNiceMin(double niceMin) {
		this.niceMin = niceMin;
	}

	/**
	 * @return the niceMax
	 */
	public double getNiceMax() {
		return niceMax;
	}

	/**
	 * @param max the niceMax to set
	 */
	public void setNiceMax(double max) {
		this.niceMax = max;
	}


	public double getNiceRange() {
		return getRange();
	}


	/**
	 * @return the tickSpacing
	 */
	public double getTickSpacing() {
		return tickSpacing;
	}


	/**
	 * @param tickSpacing the tickSpacing to set
	 */
	public void setTickSpacing(double tickSpacing) {
		// Keeps spacing strictly positive: zero or negative becomes 1e-15. NaN fails the
		// comparison and is stored as is.
		if (tickSpacing < 1.0e-15)
			tickSpacing = 1.0e-15;
		this.tickSpacing = tickSpacing;
	}


	public double setNiceScaleDivisor(double min, double max) {
		double scaleFactor = calculateOrderOfMagnitudeScaleFactor(min, max);

		if (getScaleFactor() != scaleFactor) {
			setScaleFactor(scaleFactor);
		}
		return scaleFactor;
	}

	/**
	 * Example: min -4500, max 300 gives largest magnitude 4500, so the factor is 1000. A NaN input
	 * gives 1.
	 */
	public static double calculateOrderOfMagnitudeScaleFactor(double min, double max) {
		double dataMax = Math.max(Math.abs(min), Math.abs(max));
		double scaleFactor;
		if (dataMax >= 1e12) {
			scaleFactor = 1e12; // trillion
		} else if (dataMax >= 1e9) {
			scaleFactor = 1e9;  // billion
		} else if (dataMax >= 1e6) {
			scaleFactor = 1e6;  // million
		} else if (dataMax >= 1000) {
			scaleFactor = 1000; // thousands
		} else {
			scaleFactor = 1;
		}
		return scaleFactor;
	}


	//property utility routine.
	public boolean isUseRawValues() {
		return useRawValues;
	}

	public void setUseRawValues(boolean rawValues) {
		if (useRawValues != rawValues) {
			useRawValues = rawValues;
		}
	}

	//property utility routine.
	public boolean isDataChanged() {
		return dataChanged.get();
	}

	public void setDataChanged(boolean value) {
		dataChanged.set(value);
	}


	/**
	 * @return the scaleFactor
	 */
	public double getScaleFactor() {
		return scaleFactor;
	}


	/**
	 * @param scaleFactor the scaleFactor to set
	 */
	public void setScaleFactor(double scaleFactor) {
		if (this.scaleFactor != scaleFactor) {
			this.scaleFactor = scaleFactor;
		}
	}


	public boolean isEnableNice() {
		return enableNice;
	}

	/**
	 * @param enableNice
	 */
	public void setEnableNice(boolean enableNice) {
		this.enableNice = enableNice;
	}

	/**
	 * @return the minPoint
	 */
	private double getMinPoint() {
		return minPoint;
	}

	/**
	 * @param minPoint the minPoint to set
	 */
	private void setMinPoint(double minPoint) {
		this.minPoint = minPoint;
	}

	/**
	 * @return the maxPoint
	 */
	private double getMaxPoint() {
		return maxPoint;
	}

	/**
	 * @param maxPoint the maxPoint to set
	 */
	private void setMaxPoint(double maxPoint) {
		this.maxPoint = maxPoint;
	}

	/**
	 * @return the range
	 */
	private double getRange() {
		return range;
	}

	/**
	 * @param range the range to set
	 */
	private void setRange(double range) {
		this.range = range;
	}



}
