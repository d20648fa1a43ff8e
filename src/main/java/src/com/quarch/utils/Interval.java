package src.com.quarch.utils;

/**
 * a numerical interval [min:max] with a tolerance used for comparisons
 */
public class Interval {
	/**
	 * The type names how the other interval relates to this one. ENCLOSING means the other
	 * contains this one; INSIDE means the other lies within it.
	 */
	public enum OverlapType {
    ENCLOSING, INSIDE, OUTSIDE, EXACT_MATCH, OVERLAPPING, TOUCHING
  }

  private double min;
	private double max;
  private double tolerance = 1e-3;
  private OverlapType overlapType;

  /**
   * empty ctor
   */
  public Interval() {
  	this( 0.0, 0.0, 1e-3 );
  }

  /**
   * ctor that accepts min and max
	 * 
   * @param min
   * @param max
	 * @throws IllegalArgumentException if max < min
   */
  public Interval( double min, double max ) throws IllegalArgumentException {
  	this( min, max, 1e-3 );
  }

  /**
   * ctor that accepts min, max, and a numerical tolerance
	 * 
   * @param min
   * @param max
   * @param tolerance
	 * @throws IllegalArgumentException if max < min
   */
  public Interval( double min, double max, double tolerance ) throws IllegalArgumentException {
  	// NaN fails every comparison, so NaN ends pass this check; regionOfOverlap relies on that for
  	// OUTSIDE results. setMin and setMax never repeat the check.
  	if ( max < min ) throw new IllegalArgumentException( "max < min for [min:max]=[" + min + ":" + max + "]" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
  	this.min = min;
  	this.max = max;
  	this.tolerance = tolerance;
  }
  
	/**
	 * @return the min
	 */
	public double getMin() {
		return min;
	}

	/**
	 * @param min the min to set
	 */
	public void setMin(double min) {
		this.min = min;
	}

	/**
	 * @return the max
	 */
	public double getMax() {
		return max;
	}

	/**
	 * @param max the max to set
	 */
	public void setMax(double max) {
		this.max = max;
	}

  /**
   * @return the tolerance
   */
  public double getTolerance() {
    return tolerance;
  }

  /**
   * @param tolerance the tolerance to set
   */
  public void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }
  
	/**
	 * @return the overlapType
	 */
	public OverlapType getOverlapType() {
		// This is null except on intervals returned by regionOfOverlap.
		return overlapType;
	}

  /**
   * getter
   * 
   * @return
   */
  public double length() {
  	// OUTSIDE overlaps have NaN ends, so their length is NaN.
  	if ( !this.isValid() ) return Double.NaN;
    return this.max - this.min;
  }

  /**
   * @return true if the interval is narrower than the tolerance
   */
  public boolean isThinStrip() {
  	// Math.abs makes an inverted interval, set through the setters, count as well.
  	if ( Math.abs(this.max - this.min) < this.tolerance ) return true;
  	return false;
  }


  /**
   * is this a valid Interval
   * 
   * @return
   */
  public boolean isValid() {
    if ( Double.isNaN(this.min) || Double.isNaN(this.max)) return false;
  	return true;
  }

  /**
   * @param other
   * @return true if both ends match within the tolerance
   */
  public boolean isSame( Interval other ) {
  	// Only this interval's tolerance is used, so a.isSame(b) can differ from b.isSame(a) when
  	// their tolerances differ.
  	if ( ( Math.abs( this.min - other.min ) < this.tolerance ) && ( Math.abs( this.max - other.max ) < tolerance ) ) return true;
  	return false;
  }

  /**
   * @param other
   * @return the overlapping region, with its overlapType set
   */
  public Interval regionOfOverlap( Interval other ) {
    double i1min = this.min;
    double i1max = this.max;
    double i2min = other.min;
    double i2max = other.max;
    
   /**
     * note: the tolerance term is needed for numerical instability, eg 0.1+0.2 does not equal 0.3
     */
    double overlapMin = 0.0;
    double overlapMax = 0.0;
    OverlapType overlapType;
    // Order matters. An exact match also meets the ENCLOSING test, so it must be checked first.
    // With this = [0,10]: [2,5] is INSIDE giving [2,5], [8,15] is OVERLAPPING giving [8,10], and
    // [10,12] is TOUCHING giving [10,10].
    if ( Utilities.eq(i1min, i2min, this.tolerance) && Utilities.eq(i1max, i2max, this.tolerance)) {
      overlapMin = i1min;
      overlapMax = i1max;
      overlapType = OverlapType.EXACT_MATCH;
    }
    else if ( Utilities.lteq( i2min, i1min, this.tolerance) && Utilities.gteq( i2max, i1max, this.tolerance)  ) {
      overlapMin = i1min;
      overlapMax = i1max;
      overlapType = OverlapType.ENCLOSING;
    }
    else if ( Utilities.gteq( i2min, i1min, this.tolerance) && Utilities.lteq( i2max, i1max, this.tolerance)  ) {
      overlapMin = i2min;
      overlapMax = i2max;
      overlapType = OverlapType.INSIDE;
    }
    else if ( (i2min < i1min) && (i2max > i1min) && (i2max < i1max)) {
      overlapMin = i1min;
      overlapMax = i2max;
      overlapType = OverlapType.OVERLAPPING;
    }
    else if ( (i2min > i1min) && (i2min < i1max) && (i2max > i1max)) {
      overlapMin = i2min;
      overlapMax = i1max;
      overlapType = OverlapType.OVERLAPPING;
    }
    else if ( Utilities.eq(i2max, i1min, this.tolerance) ) {
      overlapMin = i1min;
      overlapMax = i1min;
      overlapType = OverlapType.TOUCHING;
    }
    else if ( Utilities.eq(i2min, i1max, this.tolerance) ) {
      overlapMin = i1max;
      overlapMax = i1max;
      overlapType = OverlapType.TOUCHING;
    }
    else if ( (i2min < i1min) && (Utilities.lteq( i2max, i1min, this.tolerance )) ) {
    	// NaN ends make isValid() false for a result with no overlap.
    	overlapMin = Double.NaN;
    	overlapMax = Double.NaN;
      overlapType = OverlapType.OUTSIDE;
    }
    else if ( Utilities.gteq( i2min, i1max, this.tolerance ) && (i2max > i1max) ) {
    	overlapMin = Double.NaN;
    	overlapMax = Double.NaN;
      overlapType = OverlapType.OUTSIDE;
    }
    else {
    	overlapMin = Double.NaN;
    	overlapMax = Double.NaN;
      overlapType = OverlapType.OUTSIDE;
    }
    Interval overlap = new Interval( overlapMin, overlapMax, this.tolerance );
    // The field is set directly because Interval has no public setter for it.
    overlap.overlapType = overlapType;
    return overlap;
  }
  
	/**
	 * is other interval to the left of this interval ?
	 * @param other
	 * @return
	 */
	public boolean isToLeft( Interval other ) {
    double i1min = this.min;
    double i2min = other.min;
    double i2max = other.max;
    
   /**
     * note: the tolerance term is needed for numerical instability, eg 0.1+0.2 does not equal 0.3
     */
    if ( (i2min < i1min) && ( Utilities.lteq( i2max, i1min, this.tolerance ) ) ) {
    	return true;
    }
    
    if ((i2min < i1min) && (Utilities.gteq( i2max, i1min, this.tolerance ))) {
    	return true;
    }
    
    return false;
	}
	
	/**
	 * is other interval to the right of this interval ?
	 * @param other
	 * @return
	 */
	public boolean isToRight( Interval other ) {
    double i1max = this.max;
    double i2min = other.min;
    double i2max = other.max;
    
   /**
     * note: the tolerance term is needed for numerical instability, eg 0.1+0.2 does not equal 0.3
     */
    if ( Utilities.gteq( i2min, i1max, this.tolerance ) && (i2max > i1max) ) {
    	return true;
    }
    
    // Together with the branch above, this returns true whenever the other ends past this.max,
    // wherever it starts relative to this.max.
    if ( Utilities.lteq( i2min, i1max, this.tolerance ) && (i2max > i1max) ) {
    	return true;
    }
    
    return false;
	}
	
	/**
	 * takes a point in this Interval, and returns the corresponding (mapped) point in another Interval
	 * uses linear scaling
	 * 
	 * @param thisPoint
	 * @param otherInterval
	 * @return
	 */
	public double mappedPoint(double thisPoint, Interval otherInterval) {
		// Points at or beyond an end clamp to the matching end of the other interval.
		if ( (thisPoint < this.min) || (Math.abs( thisPoint - this.min) < this.tolerance) ) {
			return otherInterval.min;
		}
		if ( (thisPoint > this.max) || (Math.abs(thisPoint - this.max) < this.tolerance) ){
			return otherInterval.max;
		}
		
    double lo = this.min;
    double hi = this.max;
    double point = thisPoint;
    
    double otherMin = otherInterval.min;
    double otherMax = otherInterval.max;
    double mapped;
    if ( Math.abs(point - lo) < this.tolerance ) {
    	mapped = otherInterval.min;
    }
    else if ( Math.abs(point - hi) < this.tolerance ) {
    	mapped = otherInterval.max;
    }
    else if ( Math.abs(hi - lo) < this.tolerance ) {
    	mapped = otherInterval.min;
    }
    else if ( Math.abs(otherMax - otherMin) < this.tolerance ) {
    	mapped = otherInterval.min;
    }
    else {
    	// For example, 2.5 in [0,10] maps to 125 in [100,200].
    	mapped = otherMin + ((point - lo) / (hi - lo) * (otherMax - otherMin));
    }
    return mapped;
	}
	
  /**
   * override toString()
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
		return "Interval [min=" + min + ", max=" + max + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}


}
