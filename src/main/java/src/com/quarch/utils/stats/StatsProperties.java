/*
 * Holds summary statistics of a series of doubles (count, min, max, mean, rms, sum, sum of
 * squares, integral) and merges such summaries. Values come from a raw array fed through
 * MovingStats, from LineProperties, from another instance, or straight from the public fields. The
 * two combine methods pool summaries: they add counts, sums, squares and integrals, weight means
 * by count, and take rms from the pooled squares. An empty summary has count 0, NaN min and max,
 * and zeros elsewhere, and the instance combine treats a NaN min or max as missing.
 */
package src.com.quarch.utils.stats;

import java.util.List;

import src.com.quarch.utils.MovingStats;

public class StatsProperties {
	
	public long count;
	public double  min, max, mean, rms;
	public double  sum, sumSqs;
	/**
	 * Sample interval passed to MovingStats; only the array constructors set it, and clear,
	 * combine, isSame and toString leave it alone.
	 */
	public double  dt;
	public double integral;
	
	/**
	 * Builds the empty form; dt stays 0.0.
	 */
	public StatsProperties() {
		count = 0L;
		min = Double.NaN;
		max = Double.NaN;
		mean = 0.0;
		rms = 0.0;
		sum = 0.0;
		sumSqs = 0.0;
		integral = 0.0;		
	}
	
	public StatsProperties(long count, double min, double max, double mean, double rms, double sum, double sumSqs, double integral) {
		this.count = count;
		this.min = min;
		this.max = max;
		this.mean = mean;
		this.rms = rms;
		this.sum = sum;
		this.sumSqs = sumSqs;
		this.integral = integral;
	}
	
	// In case there are no values, then generate without exceptions
	public StatsProperties(double[] values, double dt) {
		// Uses the whole array; a null array throws NullPointerException here.
		this(values, values.length, dt);
	}
	
	/**
	 * Only the first numValues entries are read, so a larger buffer can be passed; a numValues
	 * above values.length throws ArrayIndexOutOfBoundsException.
	 */
	public StatsProperties(double[] values, int numValues, double dt) {
		this.dt = dt;
		
		// Zero values yield the empty form directly, without asking MovingStats for results over
		// nothing.
		if(numValues == 0) {
			this.count = 0L;
			this.min = Double.NaN;
			this.max = Double.NaN;
			this.mean = 0.0;
			this.rms = 0.0;
			this.sum = 0.0;
			this.sumSqs = 0.0;
			this.integral = 0.0;
		} else {
			MovingStats movingStats = new MovingStats(dt, true);
			
			for(int i=0; i<numValues; i++) {
				double value = values[i];
				movingStats.addValue(value);
			}
			
			this.count = movingStats.count();
			this.min = movingStats.min();
			this.max = movingStats.max();
			this.mean = movingStats.mean();
			this.rms = movingStats.rms();
			this.sum = movingStats.sum();
			this.sumSqs = movingStats.sumSqs();
			this.integral = movingStats.integral();	
		}	
	}
	
	/**
	 * Copies the eight statistics but not dt, which stays 0.0.
	 */
	public StatsProperties(LineProperties lineProperties) {
		this.count = lineProperties.count;
		this.min = lineProperties.min;
		this.max = lineProperties.max;
		this.mean = lineProperties.mean;
		this.rms = lineProperties.rms;
		this.sum = lineProperties.sum;
		this.sumSqs = lineProperties.sumSqs;
		this.integral = lineProperties.integral;		
	}
	
	/**
	 * Copies the eight statistics but not dt, which stays 0.0.
	 */
	public StatsProperties(StatsProperties statsProperties) {
		this.count = statsProperties.count;
		this.min = statsProperties.min;
		this.max = statsProperties.max;
		this.mean = statsProperties.mean;
		this.rms = statsProperties.rms;
		this.sum = statsProperties.sum;
		this.sumSqs = statsProperties.sumSqs;
		this.integral = statsProperties.integral;		
	}
	
	public void clear() {
		count = 0L;
		min = Double.NaN;
		max = Double.NaN;
		mean = 0.0;
		rms = 0.0;
		sum = 0.0;
		sumSqs = 0.0;
		integral = 0.0;						
	}
	
	/**
	 * Pools a list into a new instance. For counts 2 and 3 with means 1 and 6, the mean is
	 * (2*1+3*6)/5 = 4; sumSqs of 2 and 18 give an rms of sqrt(20/5) = 2.
	 */
	public static StatsProperties combine(List<StatsProperties> statsPropertiesList) {
		// An empty list yields the empty form rather than dividing by a zero count.
		if( statsPropertiesList.isEmpty() ) {
			return new StatsProperties();
		}
		// A total count of 0 makes the later mean and rms divisions 0/0, so both come out NaN.
		long    countCombined = 0L;
		// Starting at the largest finite extremes lets the first real value win; a NaN min or max
		// never passes the comparisons below, so if every entry has NaN bounds they stay at these
		// starting values.
		double  minCombined = Double.MAX_VALUE;
		double  maxCombined = -Double.MAX_VALUE;
		double  meanCombined = 0.0;
		double  rmsCombined = 0.0;
		double  sumCombined = 0.0;
		double  sumSqsCombined = 0.0;
		double  integralCombined = 0.0;		
		for(int i=0; i<statsPropertiesList.size(); i++) {
			StatsProperties statsProperties = statsPropertiesList.get(i);
			// add up all of the counts - we need this to have right before calculating the means
			countCombined += statsProperties.count;
			// take min value
			if( statsProperties.min < minCombined ) {
				minCombined = statsProperties.min;
			}
			// take max value
			if( statsProperties.max > maxCombined ) {
				maxCombined = statsProperties.max;
			}
			// take weighted mean for combination
			meanCombined += (double)statsProperties.count * statsProperties.mean;
			// sum them up
			sumCombined += statsProperties.sum;
			// sum up the sums of squares
			sumSqsCombined += statsProperties.sumSqs;
			// sum up integrals
			integralCombined += statsProperties.integral;
		}
		// but divide by the total count to get the true weighted mean
		meanCombined /= countCombined;
		
		// calculate the root mean square value
		rmsCombined = (double)Math.sqrt(sumSqsCombined / countCombined);
		
		// Fill in a StatsProperties object with these values
		StatsProperties statsProperties = new StatsProperties();
		statsProperties.count = countCombined;
		statsProperties.min = minCombined;
		statsProperties.max = maxCombined;
		statsProperties.mean = meanCombined;
		statsProperties.rms = rmsCombined;
		statsProperties.sum = sumCombined;
		statsProperties.sumSqs = sumSqsCombined;
		statsProperties.integral = integralCombined;	
		return statsProperties;
	}
	
	public boolean isEmpty() {
		// Compares with a fresh empty instance at tolerance 1E-3, so count must be 0 and the sums
		// near zero; min and max never cause a mismatch, because a difference involving NaN fails
		// the > test in isSame.
		boolean result = isSame(new StatsProperties(), 1E-3);
		return result;
	}
	
	/**
	 * Merges another summary into this one in place; the argument is only read.
	 */
	public void combine(StatsProperties statsProperties) {
		// The old count is kept because mean and rms below need each side's own weight after count
		// has already grown.
		long   countOriginal = count;
		count += statsProperties.count;
		// A NaN on either side is treated as missing and the other bound is taken; if both are NaN
		// the result stays NaN.
		min = Double.isNaN(min) ? statsProperties.min : Double.isNaN(statsProperties.min) ? min : Math.min(min, statsProperties.min);
		max = Double.isNaN(max) ? statsProperties.max : Double.isNaN(statsProperties.max) ? max : Math.max(max, statsProperties.max);
		// For example, 2 values at mean 1 plus 3 at mean 6 give 20/5 = 4; two zero counts give
		// 0/0, which is NaN.
		mean = ((double)countOriginal * mean + (double)statsProperties.count * statsProperties.mean) / ((double)countOriginal + (double)statsProperties.count);
		// Uses the pooled sums of squares before sumSqs itself is updated, hence the explicit
		// addition.
		rms = (double)Math.sqrt( (sumSqs + statsProperties.sumSqs) /  ((double)countOriginal +(double) statsProperties.count));
		sum += statsProperties.sum;
		sumSqs += statsProperties.sumSqs;
		integral += statsProperties.integral;		
	}
	
	/**
	 * count must match exactly and each double must lie within tolerance in absolute terms; a NaN
	 * field on either side never fails its check.
	 */
	public boolean isSame(StatsProperties statsProperties, double tolerance) {
		if(count != statsProperties.count) return false;
		if( Math.abs(min - statsProperties.min) > tolerance) {
			return false;
		}
		if( Math.abs(max - statsProperties.max) > tolerance) {
			return false;
		}
		if( Math.abs(mean - statsProperties.mean) > tolerance) {
			return false;
		}
		if( Math.abs(rms - statsProperties.rms) > tolerance) {
			return false;
		}
		if( Math.abs(sum - statsProperties.sum) > tolerance) {
			return false;
		}		
		if( Math.abs(sumSqs - statsProperties.sumSqs) > tolerance) {
			return false;
		}
		if( Math.abs(integral - statsProperties.integral) > tolerance) {
			return false;
		}		
		return true;
	}
	
	@Override
	public String toString() {
		// dt is not part of the text.
		String text = "StatsProperties [count=" + count + ", min=" + min + ", max=" + max + ", mean=" + mean + ", rms=" + rms
				+ ", sum=" + sum + ", sumSqs=" + sumSqs + ", integral=" + integral + "]";
		return text;
	}
	
}
