package src.com.quarch.utils.pairs;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringPair implements Comparable<StringPair> {
	// Pair of String:String values, e.g. a channel name and its state ("ON"/"OFF").
	private final String key;
	private String value;

	public static enum ComparatorType {
		// keys are channel names named after their voltage: 3v3 < 5v < 12v
		CHANNEL_VOLTAGES
	}

	// a channel voltage name: "3v3" is 3.3 V, "12v" is 12 V
	private static final Pattern CHANNEL_VOLTAGE = Pattern.compile("^(\\d+)[vV](\\d*)$");

	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// natural order: by key
	@Override
	public int compareTo(StringPair other) {
		return key.compareTo(other.key);
	}

	public static Comparator<StringPair> comparator(ComparatorType comparatorType) {
		// CHANNEL_VOLTAGES: voltage names by their voltage, before the other names;
		// ties are broken on the whole key, so no two channels are ever taken as the same
		return (a, b) -> {
			double va = channelVoltage(a.key);
			double vb = channelVoltage(b.key);
			if (!Double.isNaN(va) && !Double.isNaN(vb) && va != vb)
				return Double.compare(va, vb);
			if (Double.isNaN(va) != Double.isNaN(vb))
				return Double.isNaN(va) ? 1 : -1;
			int result = a.key.compareToIgnoreCase(b.key);
			return result != 0 ? result : a.key.compareTo(b.key);
		};
	}

	private static double channelVoltage(String name) {
		Matcher matcher = CHANNEL_VOLTAGE.matcher(name.trim());
		if (!matcher.matches())
			return Double.NaN;
		return Double.parseDouble(matcher.group(1) + "." + (matcher.group(2).isEmpty() ? "0" : matcher.group(2)));
	}
}
