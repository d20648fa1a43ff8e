package src.com.quarch.utils.stats;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import src.com.quarch.utils.Interval;
import src.com.quarch.utils.Utilities;

/**
 * Bin holding its data as a sorted set of intervals.
 * 
 * End markers extend intervals rather than being stored as samples.
 */
public class SparseStatsBin extends StatsBin {
	
	/**
	 * data values are considered to be the same if their difference is below this tolerance
	 */
	private double tolerance;
	
	/**
	 * Intervals taking data values for all records in bin
	 */
	private SortedSet<SparseBinInterval> intervals;
	
	public SparseStatsBin(ChannelRecord channelRecord) {
		super(channelRecord);
		
		tolerance = 0.001;
		// A SparseBinInterval instance serves as the set's comparator.
		intervals = new TreeSet<SparseBinInterval>(new SparseBinInterval(this));
	}
	
	public SparseStatsBin(ChannelRecord channelRecord, long startRecNo, long endRecNo) {
		super(channelRecord, startRecNo, endRecNo);
		
		tolerance = 0.001;
		intervals = new TreeSet<SparseBinInterval>(new SparseBinInterval(this));
	}
	
	public SparseStatsBin(SparseStatsBin object) {
		super(object);
		
		// New interval objects are added rather than the source's, so later edits to one bin's set
		// do not reach the other's.
		intervals = new TreeSet<SparseBinInterval>(new SparseBinInterval(this));
		
		Iterator<SparseBinInterval> it = object.intervals.iterator();
		while(it.hasNext()) {
			SparseBinInterval interval = it.next();
			
			SparseBinInterval intervalCopy = new SparseBinInterval(interval);
			intervals.add(intervalCopy);
		}
		
		tolerance = object.tolerance;
	}
	
	@Override
	public boolean addValue(long recNo, double value, boolean endMarker) {
		/*
		 * Case 1 : bin empty. Add new interval for a finite value
		 * Case 2 : record is to left of first interval.
		 * Case 2a: finite value. Extend the first interval if the value is the same
		 *          as its min value, otherwise add new interval
		 * Case 3 : record is to right of last interval.
		 *          Finite value: add new interval
		 *          End marker: set max of last interval to this recNo
		 * Case 5 : record inside an interval
		 * Case 5a: end marker. Set max of the interval to this recNo
		 * Case 5b: finite value. Split the interval unless the point is on it
		 * Case 6 : record between intervals.  Update intervals adjacent.
		 */
		
		int numberIntervals = numberIntervals();		
		boolean isFiniteValue = !endMarker;
		
		// Case 1
		if (numberIntervals == 0) {
			if (isFiniteValue) {
				long minRecNo = recNo;
				// A first value holds until the bin's last record. Start 200, size 100 and record
				// 230 give 230 to 299.
				long maxRecNo = startRecNo + binSize - 1;
				double minValue = value;
				double maxValue = value;
				SparseBinInterval interval = new SparseBinInterval(this, minRecNo, maxRecNo, minValue, maxValue);
				intervals.add(interval);
				
				// statistics
				statistics.addValue(value);
			}
			
			// An end marker arriving in an empty bin is dropped.
			return true;
		}
		
		// Case 2
		boolean toLeft = isToLeftOfIntervals(recNo);
		if (toLeft) {
			SparseBinInterval firstInterval = intervals.first();
			
			// Case 2a
			if (isFiniteValue) {
				double firstIntervalMinVal = firstInterval.getMinValue();
				// For the same value, the first interval just starts earlier, and no sample is
				// counted.
				if (isSameValue(firstIntervalMinVal, value)) {
					// extend existing interval
					firstInterval.setMinRecNo(recNo);										
					firstInterval.setMinValue(value);
				}
				else {
					// split interval
					SparseBinInterval interval = new SparseBinInterval(this, recNo, firstInterval.getMinRecNo(), value, firstInterval.getMinValue());
					intervals.add(interval);	
					
					// statistics
					statistics.addValue(value);
				}
			}
			
			// An end marker before the first interval is ignored.
			return true;
		}
		
		// Case 3
		boolean toRight = isToRightOfIntervals(recNo);
		if (toRight) {
			if (isFiniteValue) {
				// A new interval again runs to the bin's last record.
				SparseBinInterval interval = new SparseBinInterval(this, recNo, startRecNo + binSize - 1, value, value);
				intervals.add(interval);
				
				// statistics
				statistics.addValue(value);
			}
			else {
				SparseBinInterval lastInterval = intervals.last();		
				// An end marker after the last interval moves its end out to that record.
				lastInterval.setMaxRecNo(recNo);
			}	
			
			return true;
		}
		
		// intermediate interval(s)
		boolean retVal = false;
		
		// Case 5
		SparseBinInterval intersectingInterval = intersectingInterval(recNo);		
		// Reached only for records between the first interval's start and the last interval's end,
		// as Cases 2 and 3 return earlier.
		if (intersectingInterval == null) {
			// Case 6 : gap
			
			if (isFiniteValue) {				
				SparseBinInterval intervalToLeft = intervalToLeft(recNo);
				SparseBinInterval intervalToRight = intervalToRight(recNo);

				// interval to left and right
				if (intervalToLeft != null && intervalToRight != null) {
					//Case 6a
					if (isSameValue(intervalToLeft.getMaxValue(), value) && isSameValue(intervalToRight.getMinValue(), value)) {
						// Both neighbours match, so they merge into one and the right one is
						// removed.
						intervalToLeft.setMaxRecNo(intervalToRight.getMinRecNo());
						intervals.remove(intervalToRight);
						
						// stats
						statistics.countDecrement(2);
						// With count lowered by 2 above, sum and sumSqs also lose two samples of
						// value. Value 3 takes 6 from sum and 18 from sumSqs.
						statistics.setSum(statistics.sum() - 2.0 * value);
						statistics.setSumSqs(statistics.sumSqs() - 2.0 * value * value);
					}
					else {
						//Case 6b
						// split interval left
						SparseBinInterval intervalLeft = new SparseBinInterval(this, intervalToLeft.getMaxRecNo(), recNo, intervalToLeft.getMaxValue(), value);
						intervals.add(intervalLeft);
						// split interval right
						SparseBinInterval intervalRight = new SparseBinInterval(this, recNo, intervalToRight.getMinRecNo(), value, intervalToRight.getMinValue());
						intervals.add(intervalRight);	
						
						// stats
						statistics.addValue(value);
					}
				}
				// Case 6c
				// just extend the one interval to the left
				else if (intervalToLeft != null) {
					SparseBinInterval intervalLeft = new SparseBinInterval(this, intervalToLeft.getMaxRecNo(), recNo, intervalToLeft.getMaxValue(), value);
					intervals.add(intervalLeft);	
					
					// stats
					statistics.addValue(value);
				}
				// Case 6d
				// just extend the one interval to the right
				else if (intervalToRight != null) {
					SparseBinInterval interval = new SparseBinInterval(this, recNo, intervalToRight.getMinRecNo(), value, intervalToRight.getMinValue());
					intervals.add(interval);	
					
					// stats
					statistics.addValue(value);
				}
			}
			
			// An end marker in a gap changes nothing but still reports success.
			retVal = true;
		}
		else {
			if (isFiniteValue) {
				// Case 5b
				boolean isOn = intersectingInterval.isOn(recNo, value);
				if (!isOn) {				
					// split interval
					List<SparseBinInterval> subIntervals = intersectingInterval.split(recNo, value);
					intervals.remove(intersectingInterval);
					intervals.addAll(subIntervals);
					
					// stats
					statistics.addValue(value);
				}
			}
			else {
				// Case 5a (end marker) extend the interval.
				intersectingInterval.setMaxRecNo(recNo);
				// The end was just moved to recNo, which lies inside the interval, so it now ends
				// there. The sample is counted only when it is not on the updated interval.
				boolean isOn = intersectingInterval.isOn(recNo, value);
				if (!isOn) {
					// stats
					statistics.addValue(value);
				}
			}
			
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Reset bin to initial state
	 */
	@Override
	public void clear() {
		// Tolerance and the bin's record range are kept.
		statistics.clear();
		statsProperties.clear();
		intervals.clear();
	}
	
	/**
	 * If data values have the same value within the tolerance then this is considered to be true 
	 */
	private boolean isSameValue(double value1, double value2) {
		// The difference must be strictly below the tolerance. With 0.001, 1.0 and 1.0005 match,
		// while 1.0 and 1.002 do not.
		if (Math.abs(value1 - value2) < tolerance) {
			return true;
		}
		else {
			return false;
		}
	}

	public double getTolerance() {
		return tolerance;
	}

	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	public SortedSet<SparseBinInterval> getIntervals() {
		return intervals;
	}

	public int numberIntervals() {
		return intervals.size();
	}
	
	public void addInterval(SparseBinInterval interval) {
		intervals.add(interval);
	}
	
	/**
	 * Create list from intervals structure
	 */
	public List<SparseBinInterval> intervalsToList() {
		List<SparseBinInterval> binsList = new ArrayList<SparseBinInterval>();
		
		Iterator<SparseBinInterval> it = intervals.iterator();
		while(it.hasNext()) {
			SparseBinInterval interval = it.next();
			binsList.add(interval);
		}
		
		return binsList;
	}
	
	/**
	 * All values in range startRecNo to endRecNo.
	 * Return discrete points whether they come from event markers, or duplicates due to splitting
	 */
	public List<Double> intervalsValues(long startRecNo, long endRecNo) {
		Interval requestInterval = new Interval(startRecNo, endRecNo);
		List<Double> values = new ArrayList<Double>();
		
		SparseBinInterval prevInterval = null;
		SparseBinInterval currInterval = null;
		
		Iterator<SparseBinInterval> it = intervals.iterator();
		while(it.hasNext()) {
			SparseBinInterval interval = it.next();

			// check if the interval's min and max values should be in the returned list
			currInterval = interval;
			
			long currMinRecNo = currInterval.getMinRecNo();
			double currMinVal = currInterval.getMinValue();
			long currMaxRecNo = currInterval.getMaxRecNo();
			double currMaxVal = currInterval.getMaxValue();
			
			Interval binInterval = new Interval(currMinRecNo, currMaxRecNo);	
			
			Interval overlap = binInterval.regionOfOverlap(requestInterval);
			Interval.OverlapType overlapType = overlap.getOverlapType();
			
			if (overlapType == Interval.OverlapType.ENCLOSING || 
					overlapType == Interval.OverlapType.INSIDE || 
					overlapType == Interval.OverlapType.EXACT_MATCH) {
				if (prevInterval == null) {
					values.add(currMinVal);
					values.add(currMaxVal);
				}
				else if (prevInterval.getMaxRecNo() == currMinRecNo) {
					values.add(currMaxVal);
				}
				else {
					values.add(currMinVal);
					values.add(currMaxVal);
				}
			}
			else if (overlapType == Interval.OverlapType.OVERLAPPING) {
				// A partial overlap contributes only the endpoint on the side that isToLeft or
				// isToRight reports.
				boolean toLeft = binInterval.isToLeft(requestInterval);
				boolean toRight = binInterval.isToRight(requestInterval);
				
				if (toLeft) {
					values.add(currMinVal);
				}
				if (toRight) {
					values.add(currMaxVal);
				}
			}
			
			// This advances for every interval, in range or not, so the shared-boundary test
			// always looks at the immediate predecessor.
			prevInterval = currInterval;
		}		
		
		return values;
	}
	
	/**
	 * Is record number to the left of entire set of intervals
	 */
	public boolean isToLeftOfIntervals(long recNo) {
		if (intervals.isEmpty()) {
			return false;
		}
		
		SparseBinInterval firstInterval = intervals.first();
		// check if to the left of the range
		if (recNo < firstInterval.getMinRecNo()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is record number to the right of entire set of intervals
	 */
	public boolean isToRightOfIntervals(long recNo) {
		if (intervals.isEmpty()) {
			return false;
		}
		
		SparseBinInterval lastInterval = intervals.last();
		// check if to the right of the range
		if (recNo > lastInterval.getMaxRecNo()) {
			return true;
		}	
		
		return false;
	}
	
	/**
	 * Interval in set contains this recNo
	 */
	public SparseBinInterval intersectingInterval(long recNo) {
		// Returns the first interval in set order that contains recNo.
		Iterator<SparseBinInterval> it = intervals.iterator();
		while(it.hasNext()) {
			SparseBinInterval interval = it.next();
			boolean inInterval = interval.inInterval(recNo);
			if (inInterval) {
				return interval;
			}			
		}
		
		return null;
	}	
	
	/**
	 * Interval to left of record number
	 */
	public SparseBinInterval intervalToLeft(long recNo) {
		SparseBinInterval prevInterval = null;
		SparseBinInterval currInterval = null;
		
		Iterator<SparseBinInterval> it = intervals.iterator();
		while(it.hasNext()) {
			SparseBinInterval interval = it.next();
			
			currInterval = interval;
			
			// Before the first interval this returns the first interval itself, the same one
			// intervalToRight gives. addValue never reaches this, because Case 2 handles such
			// records.
			if (prevInterval == null) {
				if (currInterval.getMinRecNo() > recNo) {
					return currInterval;
				}
			}
			else {
				// Comparisons are strict, so a record on a boundary or inside an interval yields
				// null.
				if (prevInterval.getMaxRecNo() < recNo && currInterval.getMinRecNo() > recNo) {
					return prevInterval;
				}
			}
			
			prevInterval = currInterval;
		}
		
		return null;
	}
	
	/**
	 * Interval to right of record number
	 */
	public SparseBinInterval intervalToRight(long recNo) {
		SparseBinInterval prevInterval = null;
		SparseBinInterval currInterval = null;
		
		Iterator<SparseBinInterval> it = intervals.iterator();
		while(it.hasNext()) {
			SparseBinInterval interval = it.next();
			
			currInterval = interval;
			
			if (prevInterval == null) {
				if (currInterval.getMinRecNo() > recNo) {
					return currInterval;
				}
			}
			else {
				if (prevInterval.getMaxRecNo() < recNo && currInterval.getMinRecNo() > recNo) {
					return currInterval;
				}
			}
			
			prevInterval = currInterval;
		}
		
		return null;
	}

	/**
	 * List of serialised strings
	 */
	@Override
	public List<String> fileStatsBinLines() {
		// Writes one CSV line per interval with 12 fields: key, start, end, bin size, count, min,
		// max, mean, rms, sum, sumSqs, integral.
		List<String> lines = new ArrayList<String>();
		
		String cirKey = channelRecord.cirKey();
		
		Iterator<SparseBinInterval> it = intervals.iterator();
		while(it.hasNext()) {
			SparseBinInterval interval = it.next();
			
			long startRecNo = interval.getMinRecNo();
			long endRecNo = interval.getMaxRecNo();
			int	bSize = binSize;
			long count = interval.count();
			double min = interval.min();
			double max = interval.max();
			double mean = interval.mean();
			double rms = interval.rms();
			double sum = interval.sum();
			double sumSqs = interval.sumSqs();
			double integral = interval.integral();
			
			StringBuilder sb = new StringBuilder();
			sb.append(cirKey).append(",");
			sb.append(startRecNo).append(",");
			sb.append(endRecNo).append(",");
			sb.append(bSize).append(",");
			sb.append(count).append(",");
			sb.append(min).append(",");
			sb.append(max).append(",");
			sb.append(mean).append(",");
			sb.append(rms).append(",");
			sb.append(sum).append(",");
			sb.append(sumSqs).append(",");
			sb.append(integral);
			
			String s = sb.toString();
			lines.add(s);
		}
		
		return lines;		
	}
	
	/**
	 * List of ByteBuffers
	 */	
	@Override
	public List<ByteBuffer> fileStatsBinBuffers() {
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		
		// Check if empty
		if (intervals.isEmpty()) {
			return buffers;
		}
		
		// cirKey length padded to fixed number of bytes
		String cirKey = channelRecord.cirKey();
		// The key takes a fixed 100-byte slot. cirKeyLength counts characters, capped at 100,
		// while the slot holds default-charset bytes.
		String cirKeyPadded = Utilities.padRight(cirKey, 100, ' ');
		byte[] cirKeyBytes = cirKeyPadded.getBytes();
		ByteBuffer cirKeyBuffer = ByteBuffer.wrap(cirKeyBytes, 0, Math.min(cirKeyBytes.length, 100));
		int cirKeyLength = Math.min(cirKey.length(), 100);
		
		Iterator<SparseBinInterval> it = intervals.iterator();
		while(it.hasNext()) {
			SparseBinInterval interval = it.next();
			
			long startRecNo = interval.getMinRecNo();
			long endRecNo = interval.getMaxRecNo();
			int	bSize = binSize;
			long count = interval.count();
			double min = interval.min();
			double max = interval.max();
			double mean = interval.mean();
			double rms = interval.rms();
			double sum = interval.sum();
			double sumSqs = interval.sumSqs();
			double integral = interval.integral();
			
			int sizeBytes = fileStatsBinBufferSizeBytes();
			// The layout written is 188 bytes: 100 key bytes, an int length, two longs, an int bin
			// size, a long count and seven doubles. fileStatsBinBufferSizeBytes must be at least
			// that, or put throws.
			ByteBuffer bBuffer = ByteBuffer.allocate(sizeBytes);
			
			bBuffer.put(cirKeyBuffer);
			bBuffer.putInt(cirKeyLength);
			bBuffer.putLong(startRecNo);
			bBuffer.putLong(endRecNo);
			bBuffer.putInt(bSize);
			bBuffer.putLong(count);
			bBuffer.putDouble(min);
			bBuffer.putDouble(max);
			bBuffer.putDouble(mean);
			bBuffer.putDouble(rms);
			bBuffer.putDouble(sum);
			bBuffer.putDouble(sumSqs);
			bBuffer.putDouble(integral);
			
			// Rewound so readers start at the key.
			bBuffer.rewind();
			
			buffers.add(bBuffer);
			
			// put(ByteBuffer) consumed the key buffer. Without the rewind, later intervals would
			// get no key bytes.
			cirKeyBuffer.rewind();
		}
		
		return buffers;		
	}	
}
