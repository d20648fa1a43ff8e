package src.com.quarch.utils.pairs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

// Channel groups are TreeSets of (channel, state) pairs in channel-voltage order, as DeviceConfiguration builds them
class StringPairTest
{
	@Test
	void channelsAreOrderedByVoltageAndNoneIsDropped()
	{
		TreeSet<StringPair> group = new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES));
		for (String channel : new String[] {"12v", "Vbus", "5v", "3v3", "Vaux", "12V"})
			group.add(new StringPair(channel, "ON"));

		assertEquals(Arrays.asList("3v3", "5v", "12V", "12v", "Vaux", "Vbus"),
				group.stream().map(StringPair::getKey).collect(Collectors.toList()));
	}
}
