/*
 * Keeps a timeline of a channel's values in a set number of bins, each carrying a min and a max.
 * addValues drops non-finite values, then gives each value its own bin while empty slots remain.
 * Once the bins are full, the inner HandleIncoming squeezes incoming values into min/max pairs at
 * the current scale, and combine merges those pairs with the existing bins' extremes and rewrites
 * each bin's min and max. numValuesProcessed and dtScale are shared by the outer class and
 * HandleIncoming, so dtScale follows how many values each bin stands for.
 */
package src.com.quarch.utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import src.com.quarch.utils.MovingStats;
import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.pairs.DoubleDoublePair;
import src.com.quarch.utils.pairs.IntIntPair;

public class ChannelTimeline extends ChannelRecord {
	/**
	 * Target bin count; the number of empty slots is this minus bins.numberBins().
	 */
	private int fixedNumberBins;
	/**
	 * Next start record number handed to a bin; it rises by one for each value placed directly
	 * into a bin.
	 */
	private int binStartRecNoCounter = 0;
	/**
	 * Values per bin at the current compression. HandleIncoming divides the stored count by it and
	 * then resets it to numValuesProcessed / fixedNumberBins, so starting at 1.0 makes the first
	 * call emit one pair per value.
	 */
	private double dtScale = 1.0;
	/**
	 * Count of values taken in so far, raised both by direct bin placement and by
	 * HandleIncoming.outGoing.
	 */
	private long numValuesProcessed = 0;
	/**
	 * Buffers values on their way to combine.
	 */
	private HandleIncoming handleIncoming;
		
	
	public ChannelTimeline(ChannelInfoRecord cir, String cirKey, File cirDataFile,
						int binSize, int fixedNumberBins) {
		super(cir, cirKey, cirDataFile);
		setBinSize(binSize);
		this.fixedNumberBins = fixedNumberBins;
		handleIncoming = new HandleIncoming();
	}


	/**
	 * Record-numbered input is not taken here; the call returns false and stores nothing.
	 */
	@Override
	public boolean addValue(long recNo, double value, boolean endMarker) {
		return false;
	}


	@Override
	public boolean addValue(double value) {
		return addValues(new double[] { value });
	}


	@Override
	public boolean addValues(double[] values) {
		return addValues(values, values.length);
	}


	/**
	 * Non-finite values are dropped first, so numFiniteValues can be smaller than numValues.
	 * valuesNumber is passed on as an end index, not a count, which is why it stays
	 * numFiniteValues when valuesOffset moves to 1.
	 */
	@Override
	public boolean addValues(double[] values, int numValues) {
		double[] finiteValues = Utilities.finiteValues(values, numValues);
		int numFiniteValues = finiteValues.length;
		int numStatsBins = bins.numberBins();
		
		int valuesOffset = 0;
		int valuesNumber = numFiniteValues;
		
		// When exactly one bin exists, the first value goes into that bin instead of a new one,
		// and later steps start at index 1.
		if (numStatsBins == 1 && numFiniteValues > 0) {
			valuesOffset = 1;
			valuesNumber = numFiniteValues;
			
			StatsBin statsBin0 = bins.firstBin();
			statsBin0.setStartRecNo(binStartRecNoCounter);
			binStartRecNoCounter += 1;
			statsBin0.addValue(finiteValues[0]);
			numValuesProcessed += 1;
		}
		
		boolean addOK;
		boolean isInitialFilling = true; 
		// Example: with fixedNumberBins 100 and 40 bins there are 60 empty slots; 10 values each
		// get a new bin, while 80 values fill the 60 slots and send the other 20 to combine.
		int numEmptyBins = fixedNumberBins-numStatsBins;
				
		if (numEmptyBins <= 0) {
			isInitialFilling = false;
		}
		
		
		if (isInitialFilling) {
			if (numFiniteValues < numEmptyBins) {
				addOK = addValues_simple(finiteValues, valuesNumber, valuesOffset);
			}
			else {
				addOK = addValues_combine(finiteValues, valuesNumber, valuesOffset);
			}
		}
		else {
			addOK = addValues_combine(finiteValues, valuesNumber, valuesOffset);
		}

		return addOK;
	}

			
	/**
	 * Adds one bin for each value in values[valuesOffset..numValues-1], each with the channel's
	 * bin size and the next start record number.
	 */
	private boolean addValues_simple(double[] values, int numValues, int valuesOffset) {
		for (int i = valuesOffset; i < numValues; i++) {
			double value = values[i];
			
			StatsBin statsBin = new StatsBin(this);
			statsBin.setBinSize(getBinSize());
			statsBin.setStartRecNo(binStartRecNoCounter);
			binStartRecNoCounter += 1;
			statsBin.addValue(value);
			bins.addBin(statsBin);
			numValuesProcessed += 1;
		}
		
		return true;
	}
	
	/**
	 * With no empty slots, everything from valuesOffset goes to combine; otherwise values up to
	 * index numEmptyBins-1 get new bins and the rest go to combine.
	 */
	private boolean addValues_combine(double[] values, int numValues, int valuesOffset) {
		int numStatsBins = bins.numberBins();
		int numEmptyBins = fixedNumberBins-numStatsBins;
		
		if (numEmptyBins <= 0) {
			// No more empty bins, time to plug values into existing bins
			boolean combineOK = combine(values, numValues - valuesOffset, valuesOffset);
			if (!combineOK) {
				return false;
			}
		}
		else {
			// Fill the remaining empty bins first, then combine the rest
			for (int i = valuesOffset; i < numEmptyBins; i++) {
				double value = values[i];
				
				StatsBin statsBin = new StatsBin(this);
				statsBin.setBinSize(getBinSize());
				statsBin.setStartRecNo(binStartRecNoCounter);
				binStartRecNoCounter += 1;
				statsBin.addValue(value);
				bins.addBin(statsBin);
				numValuesProcessed += 1;
			}
			
			// For example, end index 80 with 60 empty slots passes 20 values starting at index 60.
			int numValuesUpdated = numValues - numEmptyBins;
			int valuesOffsetUpdated = numEmptyBins;
			boolean combineOK = combine(values, numValuesUpdated, valuesOffsetUpdated);
			if (!combineOK) {
				return false;
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * Copies the slice, runs it through HandleIncoming, appends the returned pairs to the current
	 * bins' min/max list, reduces that list back to fixedNumberBins pairs and writes them over the
	 * bins in iteration order. Example: 4 full bins, dtScale 1.0 and 6 values give 6 pairs, a list
	 * of 10, then 4 pairs. Only min and max change; the other statistics stay. A null from
	 * outGoing returns true at once.
	 */
	private boolean combine(double[] values, int numValues, int valuesOffset) {
		double[] valuesToCombine = new double[numValues];
		for (int i = 0; i < numValues; i++) {
			valuesToCombine[i] = values[valuesOffset + i];
		}
		
		DoubleDoublePair[] rhs = handleIncoming.outGoing(valuesToCombine);
		if (rhs == null) {
			return true;
		}
		
		List<DoubleDoublePair> binMinMaxs = binMinMaxs();
		for (int i = 0; i < rhs.length; i++) {
			binMinMaxs.add(rhs[i]);
		}
		
		int compressedSize = fixedNumberBins;
		DoubleDoublePair[] compressedbinMinMaxs = reduce(binMinMaxs, compressedSize);
		
		int valuesCounter = 0;
		Iterator<StatsBin> it = bins.iterator();
		while (it.hasNext()) {
			DoubleDoublePair minmax = compressedbinMinMaxs[valuesCounter++];
			double min = minmax.getP();
			double max = minmax.getQ();
			
			StatsBin statsBin = it.next();
			MovingStats mStats = statsBin.getStatistics().getStats();
			mStats.setMin(min);
			mStats.setMax(max);
			
			if (valuesCounter > compressedbinMinMaxs.length) {
				break;
			}
		}
		
		return true;
	}
	
	/**
	 * Snapshot of each bin's (min, max) in bin iteration order; combine writes its results back in
	 * that same order.
	 */
	private List<DoubleDoublePair> binMinMaxs() {
		List<DoubleDoublePair> values = new ArrayList<DoubleDoublePair>();
		
		Iterator<StatsBin> it = bins.iterator();
		while (it.hasNext()) {
			StatsBin statsBin = it.next();
			double min = statsBin.min();
			double max = statsBin.max();
			DoubleDoublePair minmax = new DoubleDoublePair(min, max);
			values.add(minmax);
		}
		
		return values;
	}
	
	/**
	 * Splits the list into compressedSize inclusive index ranges taken from
	 * Utilities.array2IndexRanges and keeps the smallest min and the largest max of each range.
	 */
	private DoubleDoublePair[] reduce(List<DoubleDoublePair> values, int compressedSize) {
		DoubleDoublePair[] compressedValues = new DoubleDoublePair[compressedSize];
		
		IntIntPair[] valuesIndices = Utilities.array2IndexRanges(compressedSize, values.size());
		for (int j = 0; j < compressedSize; j++) {
			IntIntPair indexRange = valuesIndices[j];
			int ileft = indexRange.getP();
			int iright = indexRange.getQ();
			
			// These sentinels make the first pair in a range replace them.
			double compressedMin = Double.MAX_VALUE;
			double compressedMax = -Double.MAX_VALUE;
			
			for (int i = ileft; i <= iright; i++) {
				DoubleDoublePair pair = values.get(i);
				compressedMin = Math.min(compressedMin, pair.getP());
				compressedMax = Math.max(compressedMax, pair.getQ());
			}
			
			DoubleDoublePair compressedPair = new DoubleDoublePair(compressedMin, compressedMax);
			compressedValues[j] = compressedPair;
		}
		
		return compressedValues;					
	}
	
	
	
	
		
	
	/**
	 * Gathers values in a fixed buffer and turns them into min/max pairs sized by dtScale; the
	 * buffer is emptied after each result.
	 */
	class HandleIncoming {
		private double[] store;
		/**
		 * Capacity of store; storeLength counts the used slots from index 0.
		 */
		private int storeSize = 1000000;
		private int storeLength = 0;
		private int minOutgoingLength = 500;
		
		public HandleIncoming() {
			store = new double[storeSize];
		}
		
		/**
		 * Returns null and keeps the buffered values while storeLength / dtScale is below
		 * minOutgoingLength. It updates dtScale from numValuesProcessed plus this batch but does
		 * not advance numValuesProcessed.
		 */
		public DoubleDoublePair[] outGoingPREV(double[] incomingValues) {
			appendToStore(incomingValues);
			
			DoubleDoublePair[] outgoing = null;
			
			double incomingLength = storeLength;
			double outgoingLength = incomingLength / dtScale;
			
			int compressedSize = (int) outgoingLength;
			
			if (outgoingLength < minOutgoingLength) {
				dtScale = (double) (numValuesProcessed + incomingValues.length)/(double) fixedNumberBins;
				return null;
			}
			
			outgoing = new DoubleDoublePair[compressedSize];
			
			IntIntPair[] incomingValuesIndices = Utilities.array2IndexRanges(compressedSize, storeLength);
			
			for (int j = 0; j < compressedSize; j++) {
				IntIntPair indexRange = incomingValuesIndices[j];
				int ileft = indexRange.getP();
				int iright = indexRange.getQ();
				
				double compressedMin = Double.MAX_VALUE;
				double compressedMax = -Double.MAX_VALUE;
				
				for (int i = ileft; i <= iright; i++) {
					double value = store[i];
					compressedMin = Math.min(compressedMin, value);
					compressedMax = Math.max(compressedMax, value);
				}
				
				DoubleDoublePair compressedPair = new DoubleDoublePair(compressedMin, compressedMax);
				outgoing[j] = compressedPair;
			}
			
			dtScale = (double) (numValuesProcessed + incomingValues.length)/(double) fixedNumberBins;
			storeLength = 0;
			return outgoing;					
		}
		
		/**
		 * Always emits ceil(storeLength / dtScale) pairs, then counts the batch and sets dtScale
		 * to values per bin. Example: dtScale 2.5 and 6 stored values give ceil(2.4) = 3 pairs.
		 */
		public DoubleDoublePair[] outGoing(double[] incomingValues) {
			appendToStore(incomingValues);
			
			DoubleDoublePair[] outgoing = null;
			
			double incomingLength = storeLength;
			double outgoingLength = incomingLength / dtScale;
			
			int compressedSize = (int) Math.ceil(outgoingLength);
			
			outgoing = new DoubleDoublePair[compressedSize];
			
			IntIntPair[] incomingValuesIndices = Utilities.array2IndexRanges(compressedSize, storeLength);
			
			for (int j = 0; j < compressedSize; j++) {
				IntIntPair indexRange = incomingValuesIndices[j];
				int ileft = indexRange.getP();
				int iright = indexRange.getQ();
				
				double compressedMin = Double.MAX_VALUE;
				double compressedMax = -Double.MAX_VALUE;
				
				for (int i = ileft; i <= iright; i++) {
					double value = store[i];
					compressedMin = Math.min(compressedMin, value);
					compressedMax = Math.max(compressedMax, value);
				}
				
				DoubleDoublePair compressedPair = new DoubleDoublePair(compressedMin, compressedMax);
				outgoing[j] = compressedPair;
			}
			
			// Values that go through combine are counted here, not in the outer class.
			numValuesProcessed = numValuesProcessed + incomingValues.length;
			dtScale = (double) numValuesProcessed/(double) fixedNumberBins;
			// Resetting storeLength discards the buffered values; after this they exist only as
			// the returned pairs.
			storeLength = 0;
			return outgoing;					
		}
		
		/**
		 * Writes the values after the last stored element and moves storeLength past them.
		 */
		private void appendToStore(double[] values) {
			int numValues = values.length;
			
			int j = storeLength;
			for (int i = 0; i < numValues; i++, j++) {
				store[j] = values[i];
			}
			
			storeLength += numValues;
		}
	}
}
