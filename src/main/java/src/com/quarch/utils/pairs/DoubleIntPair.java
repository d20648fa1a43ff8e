/*
 * Holds a mutable double and int pair. Equality and hash use both values, but ordering uses only
 * p.
 */
package src.com.quarch.utils.pairs;

import java.util.Comparator;

public class DoubleIntPair implements Comparable<DoubleIntPair>, Comparator<DoubleIntPair> {
	// Pair of double:int values.
	private double p;
	private int q;
	
	public DoubleIntPair() {
		this(0.0,0);
	}
	
	public DoubleIntPair(double p, int q) {
		this.p = p;
		this.q = q;
	}
	
	public DoubleIntPair(DoubleIntPair object) {
		this(object.p, object.q);
	}
	
	public double getP() {
		return p;
	}
	
	public void setP(double p) {
		this.p = p;
	}
	
	public int getQ() {
		return q;
	}
	
	public void setQ(int q) {
		this.q = q;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(p);
		// Folds the 64-bit pattern of p into an int by XORing its high and low halves.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + q;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DoubleIntPair other = (DoubleIntPair) obj;
		// Comparing bit patterns makes NaN equal NaN and 0.0 unequal to -0.0, matching hashCode.
		if (Double.doubleToLongBits(p) != Double.doubleToLongBits(other.p))
			return false;
		if (q != other.q)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "DoubleIntPair [p=" + p + ", q=" + q + "]";
	}
	
	// compare by the p value only; the q value is not taken into account
	@Override
	public int compare(DoubleIntPair dp1, DoubleIntPair dp2) {
		// Any comparison with NaN is false, so a NaN p compares as 0 against every value.
		if (dp1.p < dp2.p) return -1;
		if (dp1.p > dp2.p) return 1;
		return 0;
	}

	@Override
	public int compareTo(DoubleIntPair other) {
		// Pairs with equal p but different q compare as 0 while equals is false, so sorted sets
		// and maps keep only one.
		return compare(this, other);
	}
	
}
