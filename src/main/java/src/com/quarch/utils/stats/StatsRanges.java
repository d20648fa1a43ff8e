/*
 * Keeps, for one key string, StatsRange summaries of record-number ranges in a map keyed by
 * RecordNumberRange, and writes them as comma-separated text lines. Ranges are added or looked up
 * by key object or by a start and end pair, and fileLines sorts the keys with RecordNumberRange's
 * comparator before formatting each entry.
 */
package src.com.quarch.utils.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsRanges {
	
	private String cirKey;
	// store the stats settings for ranges within the recording
	private Map<RecordNumberRange,StatsRange> statsRanges;
	
	public StatsRanges(String cirKey) {
		this.cirKey = cirKey;
		// ConcurrentHashMap allows concurrent puts and reads, and it rejects null keys and values
		// with NullPointerException.
		statsRanges = new ConcurrentHashMap<RecordNumberRange,StatsRange>();
	}

	public String getCirKey() {
		return cirKey;
	}

	public Map<RecordNumberRange, StatsRange> getStatsRanges() {
		// Returns the live map, so changes through it affect this object.
		return statsRanges;
	}
	
	public boolean contains(RecordNumberRange recordNumberRange) {
		boolean result = statsRanges.containsKey(recordNumberRange);
		return result;
	}
	
	public boolean contains(long startRecNo, long endRecNo) {
		// A fresh key is built, so the lookup relies on RecordNumberRange's equals and hashCode.
		boolean result = statsRanges.containsKey(new RecordNumberRange(startRecNo, endRecNo));
		return result;
	}
	
	public void addStatsRange(RecordNumberRange recordNumberRange, StatsRange statsRange) {
		// An equal range already present is replaced.
		statsRanges.put(recordNumberRange, statsRange);
	}
	
	public void addStatsRange(long startRecNo, long endRecNo, StatsRange statsRange) {
		statsRanges.put(new RecordNumberRange(startRecNo, endRecNo), statsRange);
	}
	
	public List<String> fileLines() {
		List<String> lines = new ArrayList<>();
		
		// Keys are copied to a list because the map keeps no order; the no-argument
		// RecordNumberRange serves as the comparator.
		List<RecordNumberRange> sortedKeys = new ArrayList<RecordNumberRange>(statsRanges.keySet());
		Collections.sort(sortedKeys, new RecordNumberRange());
		for(RecordNumberRange recordNumberRange : sortedKeys) {
			StatsRange statsRange = statsRanges.get(recordNumberRange);		
			String line = fileLine(recordNumberRange, statsRange);
			lines.add(line);
		}
		
		return lines;
	}
	
	private String fileLine(RecordNumberRange recordNumberRange, StatsRange statsRange) {
		// Field order is key, start, end, count, min, max, mean, rms, sum, sumSqs, integral; start
		// and end come from the map key, not the StatsRange, and a NaN prints as NaN.
		StatsProperties statsProperties = statsRange.statsProperties;
		StringBuilder sb = new StringBuilder();
		sb.append(cirKey);
		sb.append(",");
		sb.append(recordNumberRange.startRecNo);
		sb.append(",");
		sb.append(recordNumberRange.endRecNo);
		sb.append(",");
		sb.append(statsProperties.count);
		sb.append(",");
		sb.append(statsProperties.min);
		sb.append(",");
		sb.append(statsProperties.max);
		sb.append(",");
		sb.append(statsProperties.mean);
		sb.append(",");
		sb.append(statsProperties.rms);
		sb.append(",");
		sb.append(statsProperties.sum);
		sb.append(",");
		sb.append(statsProperties.sumSqs);
		sb.append(",");
		sb.append(statsProperties.integral);
		String s = sb.toString();
		return s;
	}

}
