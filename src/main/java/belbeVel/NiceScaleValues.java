package belbeVel;

import telvaLio.ChAxis;

/*
 * Holds pre-calculated nice scale values together with the min/max of the
 * data buffer and of the whole data set.
 *
 * Not thread-safe; use from a single thread.
 */
public class NiceScaleValues {
	private double scaleFactor;
	private double range;
	private double tickSpace;
	/**
	 * The buffer pair is cleared by resetDataMinMax. The data set pair is never reset here, so it
	 * keeps the extremes of every value accepted.
	 */
	private final MinMaxDouble niceMinMax = new MinMaxDouble();
	private final MinMaxDouble dataBufferMinMax = new MinMaxDouble();
	private final MinMaxDouble dataSetMinMax = new MinMaxDouble();
	/**
	 * Written by NiceScale.reviseScaleValuesForDrawing.
	 */
	public double sharedDataMin;		//Data access driven by the parent NiceScale.
	public double sharedDataMax;		//Data access driven by the parent NiceScale.
	public double sharedRatio;			//Data access driven by the parent NiceScale.
	public NiceScale myNiceScale; 		//back link to the parent NiceScale.
	private ChAxis parentAxis;



	public NiceScaleValues(ChAxis parentAxis) {
		this.parentAxis = parentAxis;
		resetDataMinMax();
	}
	
	/**
	 * Copy constructor
	 * @param preCalcScaleValues
	 */
	public NiceScaleValues(NiceScaleValues preCalcScaleValues) {
		// The shared fields and myNiceScale are not copied and keep their defaults. The min/max
		// pairs are copied into this object's own instances.
		copyFrom(this, preCalcScaleValues);
	}
	
	private void copyFrom(NiceScaleValues dst, NiceScaleValues src) {
		dst.parentAxis = src.parentAxis;
		dst.dataBufferMinMax.copyFrom(src.dataBufferMinMax);
		dst.dataSetMinMax.copyFrom(src.dataSetMinMax);
		dst.niceMinMax.copyFrom(src.niceMinMax);
		dst.range = src.range;
		dst.scaleFactor = src.scaleFactor;
		dst.tickSpace = src.tickSpace;
	}

	/**
	 * @return the dataMin
	 */
	public double getDataBufferMin() {
		return dataBufferMinMax.getMin();
	}



	/**
	 * Set the minimum value in the data buffer.
	 * Also set the minimum value in the data set.
	 * @param dataMin The minimum value in the data buffer.
	 */
	public void setDataBufferMinConditional(double dataMin) {
		// NaN and infinities are dropped, so they never reach either the buffer or the data set
		// extremes.
		if (!Double.isFinite(dataMin)) {
			return; // Ignore invalid values
		}
		
		if (dataMin < dataBufferMinMax.getMin()) {
			dataBufferMinMax.setMin(dataMin);
		}
		
		dataBufferMinMax.setMinConditional(dataMin);
		dataSetMinMax.setMinConditional(dataMin);
	}


	/**
	 * @return the dataMax
	 */
	public double getDataBufferMax() {
		return dataBufferMinMax.getMax();
	}


	/**
	 * Set the maximum value in the data buffer.
	 * Also set the maximum value in the data set.
	 * @param dataMax The maximum value in the data buffer.
	 */
	public void setDataBufferMaxConditional(double dataMax) {
		if (!Double.isFinite(dataMax)) {
			return; // Ignore invalid values
		}
		dataBufferMinMax.setMaxConditional(dataMax);
		dataSetMinMax.setMaxConditional(dataMax);
	}


	public double getDataSetMin() {
		return dataSetMinMax.getMin();
	}


	public double getDataSetMax() {
		return dataSetMinMax.getMax();
	}
	


	/**
	 * Only the buffer extremes are cleared; the data set extremes remain.
	 */
	public void resetDataMinMax() {
		dataBufferMinMax.reset();
	}


	/**
	 * @return the nMin
	 */
	public double getnMin() {
		return niceMinMax.getMin();
	}



	/**
	 * @param nMin the nMin to set
	 */
	public void setnMin(double nMin) {
		niceMinMax.setMin(nMin);
	}



	/**
	 * @return the nMax
	 */
	public double getnMax() {
		return niceMinMax.getMax();
	}



	/**
	 * @param nMax the nMax to set
	 */
	public void setnMax(double nMax) {
		niceMinMax.setMax(nMax);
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
		this.scaleFactor = scaleFactor;
	}




	/**
	 * @return the range
	 */
	public double getRange() {
		return range;
	}




	/**
	 * @param range the range to set
	 */
	public void setRange(double range) {
		this.range = range;
	}




	/**
	 * @return the tickSpace
	 */
	public double getTickSpace() {
		return tickSpace;
	}




	/**
	 * @param tickSpace the tickSpace to set
	 */
	public void setTickSpace(double tickSpace) {
		this.tickSpace = tickSpace;
	}
	
	/**
	 * The buffer is narrowed to these values, but the data set extremes can only widen. A
	 * non-finite argument leaves that side of the buffer in its reset state.
	 */
	public void overrideValues(double scaleDataMin, double scaleDataMax) {
		resetDataMinMax();
		setDataBufferMinConditional(scaleDataMin);
		setDataBufferMaxConditional(scaleDataMax);
	}
}
