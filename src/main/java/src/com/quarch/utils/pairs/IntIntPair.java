package src.com.quarch.utils.pairs;

public class IntIntPair {
	// Pair of int:int values, e.g. the left and right indices of a range.
	private final int p;
	private final int q;

	/**
	 * Both values are kept as given; nothing requires p to be at most q.
	 */
	public IntIntPair(int p, int q) {
		this.p = p;
		this.q = q;
	}

	public int getP() {
		return p;
	}

	public int getQ() {
		return q;
	}
}
