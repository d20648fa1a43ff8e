/*
 * Tracks a running minimum and maximum. reset sets min to Double.MAX_VALUE and max to
 * -Double.MAX_VALUE, so the first conditional update on each side always wins.
 */
package belbeVel;

public class MinMaxDouble {

	private double min;
	private double max;

	public MinMaxDouble() {
		reset();
	}
	
	public void reset() {
		resetMin();
		resetMax();
	}
	
	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void set(double min, double max){
		setMin(min);
		setMax(max);
	}
	
	public void setConditional(double min, double max){
			setMinConditional(min);
			setMaxConditional(max);
	}
	
	/**
	 * Right after a reset this returns -Double.MAX_VALUE - Double.MAX_VALUE, which overflows to
	 * negative infinity.
	 */
	public double getRange() {
		return getMax() - getMin();	
	}

	/**
	 * A max of Double.MAX_VALUE is mapped to -Double.MAX_VALUE, so it can never raise the stored
	 * maximum.
	 */
	public void setMaxConditional( double max){
		if( max == Double.MAX_VALUE)
			max = -Double.MAX_VALUE;
		if( getMax() < max)
			setMax(max);
	}
	
	public void setMinConditional( double min){
		if( getMin() > min)
			setMin(min);
	}
	
	public void resetMax(){
		setMax(-Double.MAX_VALUE);
	}
	
	public void resetMin(){
		setMin(Double.MAX_VALUE);
	}
	
	public void copyFrom(MinMaxDouble dataBufferMinMax) {
		copyFrom( this, dataBufferMinMax);		
	}	

	private void copyFrom(MinMaxDouble dst, MinMaxDouble src) {
		dst.max = src.max;
		dst.min = src.min;		
	}
}
