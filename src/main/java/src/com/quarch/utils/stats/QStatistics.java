/*
 * Wraps a MovingStats accumulator and forwards single reads, writes and updates to it. Static
 * helpers pool either two instances or a set of them: counts, sums, sums of squares and integrals
 * add up, min and max take the extreme, mean is weighted by count, and rms comes from pooled sums
 * of squares over pooled counts. combine merges another instance's accumulator into this one.
 */
package src.com.quarch.utils.stats;

import java.util.Iterator;
import java.util.Set;

import src.com.quarch.utils.MovingStats;

public class QStatistics {
	/**
	 * Each instance method delegates to this accumulator; subclasses can reach it directly.
	 */
	protected MovingStats stats;
	
	public QStatistics() {
		stats = new MovingStats();
	}
	
	public QStatistics(double value) {
		stats = new MovingStats(value);
	}
	
	public QStatistics(double dt, boolean filterOutNegativeValues) {
		stats = new MovingStats(dt, filterOutNegativeValues);
	}
	
	/**
	 * Builds the accumulator through the MovingStats(MovingStats) constructor, passing the other
	 * object's accumulator.
	 */
	public QStatistics(QStatistics object) {
		stats = new MovingStats(object.stats);
	}
	
	public void addValue(double value) {
		stats.addValue(value);
	}
	
	public void addValues(double[] values) {
		addValues(values, values.length);
	}
	
	/**
	 * Reads only the first numValues entries, so a partly filled array can be passed.
	 */
	public void addValues(final double[] values, int numValues) {
		for (int i = 0; i < numValues; i++) {
			addValue(values[i]);
		}
	}
	
	/**
	 * Returns the held accumulator itself, so a caller that changes it changes this object;
	 * ChannelTimeline sets bin min and max this way.
	 */
	public MovingStats getStats() {
		return stats;
	}

	public void clear() {
		stats.clear();
	}
	
	public long count()  { return stats.count(); }
	
	public double min()  { return stats.min(); }
	
	public double max()  { return stats.max(); }
	
	public double mean() { return stats.mean(); }
					
	public double rms()  {	return stats.rms(); }
	
	public double sum() { return stats.sum(); }
	
	public double sumSqs() { return stats.sumSqs(); }
	
	public double integral() { return stats.integral(); }
	
	public void setCount(long count) { stats.setCount(count); }				
	
	public void countIncrement(final int n) { stats.countIncrement(n); }

	public void countDecrement(final int n) { stats.countDecrement(n); }

	public void setMin(final double min) { stats.setMin(min); }
	
	public void setMax(final double max) { stats.setMax(max); }
	
	public void setSum(final double sum) { stats.setSum(sum); }
	
	public void setSumSqs(final double sumSqs) { stats.setSumSqs(sumSqs); }
	
	public static long count(QStatistics stats1, QStatistics stats2) {
		return stats1.count() + stats2.count();
	}
	
	public static double min(QStatistics stats1, QStatistics stats2) {
		double stats1Min = stats1.min();
		double stats2Min = stats2.min();
					
		return Math.min(stats1Min, stats2Min);
	}
	
	public static double max(QStatistics stats1, QStatistics stats2) {
		double stats1Max = stats1.max();
		double stats2Max = stats2.max();
					
		return Math.max(stats1Max, stats2Max);
	}
	
	/**
	 * Weighted by count: counts 2 and 3 with means 1 and 6 give (2*1 + 3*6)/5 = 4. A total count
	 * of zero returns 0.0 instead of dividing.
	 */
	public static double mean(QStatistics stats1, QStatistics stats2) {
		double stats1Mean = stats1.mean();
		double stats1Count = stats1.count();
		
		double stats2Mean = stats2.mean();
		double stats2Count = stats2.count();
				
		if (stats1.count() + stats2.count() == 0) {
			return 0.0;
		}
		
		double mean = (stats1Count * stats1Mean + stats2Count * stats2Mean) /
						(stats1Count + stats2Count);
		
		return mean;
	}
	
	/**
	 * Pools sums of squares instead of averaging the two rms values: sumSqs 8 and 12 over counts 2
	 * and 3 give sqrt(20/5) = 2. A total count of zero returns 0.0.
	 */
	public static double rms(QStatistics stats1, QStatistics stats2) {
		double stats1SumSqs = stats1.sumSqs();
		double stats1Count = stats1.count();
		
		double stats2SumSqs = stats2.sumSqs();
		double stats2Count = stats2.count();
				
		if (stats1.count() + stats2.count() == 0) {
			return 0.0;
		}
		
		double rms = Math.sqrt((stats1SumSqs + stats2SumSqs) /
						(stats1Count + stats2Count));
		
		return rms;
	}
	
	public static double sum(QStatistics stats1, QStatistics stats2) {
		double stats1Sum = stats1.sum();
		double stats2Sum = stats2.sum();
					
		return stats1Sum + stats2Sum;
	}
	
	public static double sumSqs(QStatistics stats1, QStatistics stats2) {
		double stats1SumSqs = stats1.sumSqs();
		double stats2SumSqs = stats2.sumSqs();
					
		return stats1SumSqs + stats2SumSqs;
	}
	
	public static double integral(QStatistics stats1, QStatistics stats2) {
		double stats1Int = stats1.integral();
		double stats2Int= stats2.integral();
					
		return stats1Int + stats2Int;
	}

	/**
	 * No empty check is needed, since an empty set sums to 0.
	 */
	public static long count(Set<QStatistics> stats) {
		long count = 0;
				
		Iterator<QStatistics> it = stats.iterator();
		while (it.hasNext()) {
			QStatistics statistics = it.next();
			count += statistics.count();
		}		
					
		return count;
	}
	
	/**
	 * An empty set gives NaN; Double.MAX_VALUE seeds the search so that any member min below it
	 * replaces it.
	 */
	public static double min(Set<QStatistics> stats) {
		if (stats.isEmpty()) {
			return Double.NaN;
		}
		
		double min = Double.MAX_VALUE;

		Iterator<QStatistics> it = stats.iterator();
		while (it.hasNext()) {
			QStatistics statistics = it.next();
			if (statistics.min() < min) {
				min = statistics.min();
			}
		}		
					
		return min;
	}
	
	public static double max(Set<QStatistics> stats) {
		if (stats.isEmpty()) {
			return Double.NaN;
		}
		
		double max = -Double.MAX_VALUE;

		Iterator<QStatistics> it = stats.iterator();
		while (it.hasNext()) {
			QStatistics statistics = it.next();
			if (statistics.max() > max) {
				max = statistics.max();
			}
		}		
					
		return max;
	}
	
	/**
	 * An empty set returns 0.0; a non-empty set whose total count is zero divides 0.0 by 0.0,
	 * which is NaN.
	 */
	public static double mean(Set<QStatistics> stats) {
		if (stats.isEmpty()) {
			return 0.0;
		}
		
		double mean = 0.0;
		double nTotal = 0;
				
		Iterator<QStatistics> it = stats.iterator();
		while (it.hasNext()) {
			QStatistics statistics = it.next();
			double m = statistics.mean();
			double n = statistics.count();
			mean += n * m;
			nTotal += n;
		}		
		
		mean /= nTotal;
			
		return mean;
	}
				
	
	/**
	 * Same pooling as the two-argument rms, across all members; an empty set returns 0.0.
	 */
	public static double rms(Set<QStatistics> stats) {
		if (stats.isEmpty()) {
			return 0.0;
		}
		
		double sumSqs = 0.0;
		double nTotal = 0;
				
		Iterator<QStatistics> it = stats.iterator();
		while (it.hasNext()) {
			QStatistics statistics = it.next();
			double statSumSqs = statistics.sumSqs();
			double n = statistics.count();
			sumSqs += statSumSqs;
			nTotal += n;
		}		
		
		double rms = Math.sqrt( sumSqs / nTotal);
			
		return rms;
	}
	
	/**
	 * An empty set returns 0.0, the same value the loop would give.
	 */
	public static double sum(Set<QStatistics> stats) {
		if (stats.isEmpty()) {
			return 0.0;
		}
		
		double sum = 0.0;
		
		Iterator<QStatistics> it = stats.iterator();
		while (it.hasNext()) {
			QStatistics statistics = it.next();
			sum += statistics.sum();
		}		
					
		return sum;
	}
	
	public static double sumSqs(Set<QStatistics> stats) {
		if (stats.isEmpty()) {
			return 0.0;
		}
		
		double sumSqs = 0.0;
		
		Iterator<QStatistics> it = stats.iterator();
		while (it.hasNext()) {
			QStatistics statistics = it.next();
			sumSqs += statistics.sumSqs();
		}		
					
		return sumSqs;
	}
	
	public static double integral(Set<QStatistics> stats) {
		if (stats.isEmpty()) {
			return 0.0;
		}
		
		double integral = 0.0;
		
		Iterator<QStatistics> it = stats.iterator();
		while (it.hasNext()) {
			QStatistics statistics = it.next();
			integral += statistics.integral();
		}		
					
		return integral;
	}
	
	/**
	 * The merge is done by MovingStats.combine on the two accumulators.
	 */
	public void combine(QStatistics qStatistics) {
		stats.combine(qStatistics.stats);
	}
	
}
