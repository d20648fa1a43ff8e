package src.com.quarch.utils.pairs;

public class DoubleDoublePair {
	// Pair of double:double values, e.g. a min and a max.
	private final double p;
	private final double q;

	/**
	 * Both values are final and set only here, so a pair never changes.
	 */
	public DoubleDoublePair(double p, double q) {
		this.p = p;
		this.q = q;
	}

	public double getP() {
		return p;
	}

	public double getQ() {
		return q;
	}
}
