package dataSource.concertina;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

// The timeline's cached stripes, merged in pairs as its zoom doubles: a merged stripe spans both ranges and keeps the first one's start
class ChannelConcertinaBucketListTest
{
	@Test
	void doublingTheZoomMergesPairsKeepingTheFirstRangesStart()
	{
		ChannelConcertinaBucketList buckets = new ChannelConcertinaBucketList();
		buckets.dealWithZoom(10);
		buckets.channelConcertinaBuckets.add(new ConcertinaBucket(0, 9, new double[] { 5, 1, 8, -13 }));
		buckets.channelConcertinaBuckets.add(new ConcertinaBucket(10, 19, new double[] { 6, 0, 9, -13 }));

		buckets.dealWithZoom(20);

		ConcertinaBucket merged = buckets.channelConcertinaBuckets.get(0);
		assertEquals(List.of(1, 19L), List.of(buckets.channelConcertinaBuckets.size(), merged.rangeEnd));
		assertEquals(List.of(5.0, 0.0, 9.0, 0.0), List.of(merged.pprData[0], merged.pprData[1], merged.pprData[2], merged.pprData[3]));
	}
}
