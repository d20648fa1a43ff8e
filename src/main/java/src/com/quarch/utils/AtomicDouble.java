package src.com.quarch.utils;

import java.util.concurrent.atomic.AtomicLong;

// A double value that can be read and written atomically, held as its bit pattern in an AtomicLong.
public final class AtomicDouble {
	private final AtomicLong bits = new AtomicLong(Double.doubleToLongBits(0.0));

	public double get() {
		return Double.longBitsToDouble(bits.get());
	}

	public void set(double value) {
		bits.set(Double.doubleToLongBits(value));
	}
}
