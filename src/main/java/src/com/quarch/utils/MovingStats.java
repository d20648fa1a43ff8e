package src.com.quarch.utils;

/**
 * running statistics of double values
 * collect the Number of Points
 * collect the Integral() of Points using dt as the step
 * collect the min(), max(), and mean() of Points
 */
public class MovingStats {
	
	/**
	 * class Integral, nested inside MovingStats
	 * use the trapezium rule
	 * to integrate the added values
	 */
	class Integral {
		/**
		 * This is an inner class: it reads prevValue, currValue and dt from the MovingStats
		 * instance that created it.
		 */
		private double integral;
		private boolean filterOutNegativeValues = false;

   /**
    * default ctor
    */
  	public Integral() {
  		this.integral = 0.0;
  	}
  	
    /**
     * copy ctor
     */
   	public Integral( Integral object ) {
   		// The copy binds to whichever MovingStats constructs it, not to the one that owns the
   		// source.
   		this.integral = object.integral;
   		this.filterOutNegativeValues = object.filterOutNegativeValues;
   	}

 		public double getIntegral() {
 			return integral;
 		}

	  /**
	   * @return the filterOutNegativeValues
	   */
	  public boolean isFilterOutNegativeValues() {
		  return filterOutNegativeValues;
	  }

	  /**
	   * setter to filter out negative values
	   * 
	   * @param filterOutNegativeValues the filterOutNegativeValues to set
	   */
	  public void setFilterOutNegativeValues(boolean filterOutNegativeValues) {
		  this.filterOutNegativeValues = filterOutNegativeValues;
	  }

	  /**
   	 * method to integrate a new Value, and addValue it to the Integral
   	 * 
   	 * @param value
   	 */
		public void addValue(double value) {
      // The outer addValue updates prevValue and currValue first, so currValue equals value here.
      // The first value has a NaN prevValue and adds no area.
      if (Double.isFinite(prevValue) && Double.isFinite(currValue)) {
      	
      	/**
      	 * add the trapezium rule area between prevValue and value
      	 */
      	double dArea = dArea(prevValue, value);
      	
      	integral += dArea;
      }
    }

		/**
		 * trapezium rule dI = dt * ( min(v0, v1) + 0.5 * |v1 - v0| )
		 * 
		 * @param from
		 * @param to
		 * @return
		 */
  	private double dArea(double from, double to) {
  		double fromVal = from;
  		double toVal = to;
  		// When filtering, negative values count as zero area.
  		if (filterOutNegativeValues) {
  			if (fromVal < 0.0) fromVal = 0.0;
  			if (toVal < 0.0) toVal = 0.0;
  		}
  		
			double dArea;
			// Each branch equals dt*(from+to)/2. For example, dt=0.5 from 2 to 4 gives 1.0 + 0.5 =
			// 1.5.
			if (fromVal < toVal) {
				dArea = dt * fromVal;  /** up triangle profile */
				dArea += (0.5 * dt * ( toVal - fromVal));
			}
			else if (fromVal > toVal) {
				dArea = dt * toVal;  /** down triangle profile */
				dArea += ( 0.5 * dt * ( fromVal - toVal) );
			}
			else {
				dArea = dt * fromVal;  /** rectangle profile */
			}
			return dArea;
		}
		
     /**
     * combine 2 Integrals
     * @param integral
     */
  	public void combine( Integral integral ) {
   		// Areas are just added together; no area is counted for the gap between the two series.
   		this.integral += integral.integral;
   	}

	}

	private long count;
	private double min;
	private double max;
	/**
	 * min and max hold NaN until the first value arrives.
	 */
	private double sum;
	private double sumSqs;
 
  private double prevValue;
  private double currValue;

  private boolean calculateIntegral;
  private Integral integral;
	private double dt;

  /**
   * empty ctor
   */
  public MovingStats() {
  	this.count = 0;
  	this.min = Double.NaN;
  	this.max = Double.NaN;
  	this.sum = 0.0;
  	this.sumSqs = 0.0;

    this.prevValue = Double.NaN;
    this.currValue = Double.NaN;

  	this.calculateIntegral = false;
  	this.integral = null;
  	this.dt = 0.0;
  }

  /**
   * @param value
   */
  public MovingStats( double value ) {
  	this.count = 1;
  	this.min = value;
  	this.max = value;
  	this.sum = value;
  	this.sumSqs = value * value;

    this.prevValue = Double.NaN;
    // currValue is seeded, but no integral is kept by this constructor.
    this.currValue = value;

  	this.calculateIntegral = false;
  	this.integral = null;
  	this.dt = 0.0;
  }

  /**
   * ctor to calculate the integral using the trapezium rule
   * @param dt
   * @param filterOutNegativeValues
   */
  public MovingStats( double dt, boolean filterOutNegativeValues ) {
  	this.count = 0;
  	this.min = Double.NaN;
  	this.max = Double.NaN;
  	this.sum = 0.0;
  	this.sumSqs = 0.0;

    this.prevValue = Double.NaN;
    this.currValue = Double.NaN;

  	// Only this constructor creates an Integral. integral() dereferences it, so other instances
  	// throw NullPointerException there unless setIntegral was called.
  	this.calculateIntegral = true;
    this.integral = new Integral();
    this.integral.setFilterOutNegativeValues( filterOutNegativeValues );
    this.dt = dt;
  }

  /**
   * copy ctor
   */
 	public MovingStats( MovingStats object ) {
  	this.count = object.count;
  	this.min = object.min;
  	this.max = object.max;
  	this.sum = object.sum;
  	this.sumSqs = object.sumSqs;

    this.prevValue = object.prevValue;
    this.currValue = object.currValue;

  	this.calculateIntegral = object.calculateIntegral;
    this.integral = (object.integral == null) ? null : new Integral(object.integral);
    this.dt = object.dt;
 	}


	/**
   * method to add a new Value
   * and update the min, max, sum members
   * 
   * @param value
   */
	public void addValue(double value) {
    // A non-finite value is dropped entirely. It is not counted, and prev/curr stay as they were,
    // so the next trapezium spans the gap.
    if ( !Double.isFinite(value) ) return;
    
    this.prevValue = this.currValue; 
    this.currValue = value; 
	
    this.count++;

    // The NaN check lets the first value set both min and max.
    if ( Double.isNaN(this.min) ) {
    	this.min = value;
		}
    else if ( value < this.min ) {
    	this.min = value;
    }
		
		if ( Double.isNaN(this.max) ) {
    	this.max = value;
    }
    else if ( value > this.max ) {
    	this.max = value;
    }
		this.sum += value;
		this.sumSqs += value * value;
		
  	/**
  	 * if applicable, to integrate values, then call its addValue()
  	 */
		if ( this.calculateIntegral ) this.integral.addValue(value);
	}

	/**
	 * initialisor
	 */
	public void clear() {
  	this.count = 0;
  	this.min = Double.NaN;
  	this.max = Double.NaN;
  	this.sum = 0.0;
  	this.sumSqs = 0.0;

    this.prevValue = Double.NaN;
    this.currValue = Double.NaN;

  	// Only the area is reset; dt, the filter flag and calculateIntegral are kept.
  	if ( this.calculateIntegral ) {
    	this.integral.integral = 0.0;
  	}
	}
	
	/**
   * getter
   * 
	 * @return
	 */
	public long count() {
		return this.count;
	}
	
	/**
   * getter
   * 
	 * @return
	 */
	public double min() {
		return this.min;
	}
	
	/**
   * getter
   * 
	 * @return
	 */
	public double max() {
		return this.max;
	}
	
	/**
	 * getter
   * 
	 * @return
	 */
	public double mean() {
		// The mean is NaN when empty, whereas rms() returns 0.0.
		if ( count == 0 ) return Double.NaN;
		return (sum / count);
	}
	
	/**
	 * getter
   * 
	 * @return
	 */
	public double rms() {
		if ( count == 0 ) return 0.0;
		// For example, the values 3 and 4 give sqrt(25/2) ≈ 3.536.
		double rms = Math.sqrt(sumSqs/count);
		return rms;
	}
	/**
   * getter
   * 
	 * @return
	 */
	public double sum() {
		return this.sum;
	}
	
	/**
   * getter
   * 
	 * @return
	 */
	public double sumSqs() {
		return this.sumSqs;
	}
	
	/**
   * getter
   * 
	 * @return
	 */
	public double integral() {
		return this.integral.getIntegral();
	}
	
	/**
	 * combine another MovingStats
	 * 
	 * @param movingStats
	 */
	public void combine( MovingStats movingStats ) {
  	this.count += movingStats.count;
		// NaN marks an empty side, so that side's min and max are ignored.
		this.min = Double.isNaN( this.min ) ? movingStats.min : Double.isNaN( movingStats.min ) ? this.min : Math.min( this.min, movingStats.min );
		this.max = Double.isNaN( this.max ) ? movingStats.max : Double.isNaN( movingStats.max ) ? this.max : Math.max( this.max, movingStats.max );
		this.sum += movingStats.sum;
		this.sumSqs += movingStats.sumSqs;
    
		// Later trapezia continue from the other's last values, as if its values came after this
		// one's.
		this.prevValue = movingStats.prevValue;
    this.currValue = movingStats.currValue;

    // If either side has no Integral, this one's area stays unchanged.
    if ( this.integral != null && movingStats.integral != null ) {
      this.integral.combine(movingStats.integral);
    }
	}
	
	/**
	 * setter
	 * @param count
	 */
	public void setCount( long count ) {
  	// The setters do not keep the fields consistent: changing count alone changes mean() and
  	// rms().
  	this.count = count;
	}
	
	public void countIncrement(int n) {
  	this.count += n;
	}
	
	public void countDecrement(int n) {
  	this.count -= n;
	}
	
	/**
	 * setter
	 * @param min
	 */
	public void setMin(double min) {
		this.min = min;
	}
	
	/**
	 * setter
	 * @param max
	 */
	public void setMax(double max) {
		this.max = max;
	}
	
	/**
	 * setter
	 * @param sum
	 */
	public void setSum( double sum ) {
		this.sum = sum;
	}
	
	/**
	 * setter
	 * @param sumSqs
	 */
	public void setSumSqs( double sumSqs ) {
		this.sumSqs = sumSqs;
	}
	
	/**
	 * setter
	 * @param calculateIntegral
	 */
	public void setCalculateIntegral( boolean calculateIntegral ) {
  	// Turning this on without setIntegral leaves integral null, and addValue then throws
  	// NullPointerException.
  	this.calculateIntegral = calculateIntegral;
	}
	
	/**
	 * setter
	 * @param integral
	 */
	public void setIntegral( Integral integral ) {
  	// The given Integral reads prevValue and dt from the MovingStats that created it, not from
  	// this one.
  	this.integral = integral;
	}
  /**
   * setter
   * @param dt
   */
	public void setDt( double dt ) {
  	this.dt = dt;
	}
	
}
