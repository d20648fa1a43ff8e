/*
 * Describes a straight segment between two (record number, value) points inside a SparseStatsBin,
 * whose tolerance governs value comparisons. split adds a new point: it replaces an end value,
 * leaves the segment alone when the point lies on the line, or cuts the segment in two. The
 * summary methods treat the two endpoints as the only samples. equals, hashCode and compare look
 * only at record numbers.
 */
package src.com.quarch.utils.stats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import src.com.quarch.utils.Utilities;

public class SparseBinInterval implements Comparator<SparseBinInterval> {
	private SparseStatsBin sparseStatsBin;
	private long minRecNo;
	private long maxRecNo;
	private double minValue;
	private double maxValue;
	
	
	/**
	 * Defaults: both record numbers -1 and both values 0.0.
	 */
	public SparseBinInterval(SparseStatsBin sparseStatsBin) {
		this(sparseStatsBin, -1, -1, 0.0, 0.0);		
	}
	
	public SparseBinInterval(SparseStatsBin sparseStatsBin,
							 long minRecNo, long maxRecNo,
							 double minValue, double maxValue) {
		this.sparseStatsBin = sparseStatsBin;
		this.minRecNo = minRecNo;
		this.maxRecNo = maxRecNo;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	/**
	 * Shares the same SparseStatsBin reference as the source.
	 */
	public SparseBinInterval(SparseBinInterval object) {
		this.sparseStatsBin = object.sparseStatsBin;
		this.minRecNo = object.minRecNo;
		this.maxRecNo = object.maxRecNo;
		this.minValue = object.minValue;
		this.maxValue = object.maxValue;
	}
	
	public long getMinRecNo() {
		return minRecNo;
	}

	public void setMinRecNo(long minRecNo) {
		this.minRecNo = minRecNo;
	}

	public long getMaxRecNo() {
		return maxRecNo;
	}

	public void setMaxRecNo(long maxRecNo) {
		this.maxRecNo = maxRecNo;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Both end record numbers count as inside.
	 */
	public boolean inInterval(long recNo) {
		if (recNo >= minRecNo && recNo <= maxRecNo) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True when value lies within the bin's tolerance of the segment's line at recNo.
	 */
	public boolean isOn(long recNo, double value) {
		double recVal = valueBetween(recNo);
		if (Math.abs(recVal-value) < sparseStatsBin.getTolerance()) {
			return true;
		}
		
		return false;
	}

	
	/**
	 * Linear interpolation: ends at 10 and 20 with values 0 and 5 give 0 + (4/10)*5 = 2.0 at recNo
	 * 14.
	 */
	private double valueBetween(long recNo) {
		double term1 = (recNo-minRecNo)/(double)(maxRecNo-minRecNo);
		double term2 = maxValue-minValue;
		double recVal = minValue + term1 * term2;
		
		return recVal;
	}
	
	/**
	 * A point outside the range and a point on the line both return an empty list, so an empty
	 * result alone does not tell them apart. Ends are checked before isOn, so valueBetween only
	 * runs for interior record numbers.
	 */
	public List<SparseBinInterval> split(long recNo, double recValue) {
		List<SparseBinInterval> subIntervals = new ArrayList<SparseBinInterval>();
		
		if (recNo < minRecNo || recNo > maxRecNo) {
			return subIntervals;
		}
		
		if (recNo == minRecNo || recNo == maxRecNo) {
			// a value at an end replaces that end's value
			SparseBinInterval updated = new SparseBinInterval(this);
			if (recNo == minRecNo) updated.minValue = recValue;
			if (recNo == maxRecNo) updated.maxValue = recValue;
			subIntervals.add(updated);
			return subIntervals;
		}
		
		boolean isOn = isOn(recNo, recValue);
		if (isOn) {
			return subIntervals;
		}
		
		// The two halves share the new point as an end.
		SparseBinInterval left = new SparseBinInterval(sparseStatsBin, minRecNo, recNo, minValue, recValue);
		SparseBinInterval right = new SparseBinInterval(sparseStatsBin, recNo, maxRecNo, recValue, maxValue);
		subIntervals.add(left);
		subIntervals.add(right);

		return subIntervals;
	}
	
	/**
	 * Record numbers must match exactly; values match through Utilities.eq with the bin's
	 * tolerance.
	 */
	public boolean isSame(SparseBinInterval other) {
		if (minRecNo != other.minRecNo) {
			return false;
		}
		if (maxRecNo != other.maxRecNo) {
			return false;
		}
		if (!Utilities.eq(minValue, other.minValue, sparseStatsBin.getTolerance())) {
			return false;
		}
		if (!Utilities.eq(maxValue, other.maxValue, sparseStatsBin.getTolerance())) {
			return false;
		}

		return true;
	}
	
	
	/**
	 * Counts the two endpoints as the samples; the integral is fixed at 0.0.
	 */
	public int count()  { return 2; }
	
	public double min()  { return Math.min(minValue, maxValue); }
	
	public double max()  { return Math.max(minValue, maxValue); }
	
	public double mean() { return (minValue+maxValue)/2.0; }
					
	public double rms()  { return Math.sqrt(sumSqs()/2.0); }
	
	public double sum() { return minValue+maxValue; }
	
	public double sumSqs() { return minValue*minValue + maxValue*maxValue; }
	
	public double integral() { return 0.0; }
	
	/**
	 * Built from record numbers only, matching equals; two intervals over the same range but with
	 * different values are equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(maxRecNo, minRecNo);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SparseBinInterval other = (SparseBinInterval) obj;
		return (maxRecNo == other.maxRecNo) && (minRecNo == other.minRecNo);
	}

	/**
	 * Orders by start only, so intervals that share minRecNo compare as 0 even when their ends
	 * differ and equals is false.
	 */
	@Override
	public int compare(SparseBinInterval interval1, SparseBinInterval interval2) {
		return Long.compare(interval1.minRecNo, interval2.minRecNo);
	}
		
}
