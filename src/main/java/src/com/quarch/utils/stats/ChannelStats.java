package src.com.quarch.utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;

/**
 * Only the plain addValue/addValues forms are supported; values go to the bins in arrival order.
 */
public class ChannelStats extends ChannelRecord {
	// Channel record whose stats bins are filled one value at a time.
	
	
	public ChannelStats(ChannelInfoRecord cir, File cirDataFile) {
		// on the base of channelInfoRecord and the cirDataFile, initialise a StatsBins()
		// and initialise the cirKey with cir
		super(cir, cirDataFile);
		// Runs after super() has built the bins, so the shared CacheStats size replaces the size
		// they were created with.
		setBinSize(CacheStats.getInstance().getBinSize());	// bin size shared through CacheStats
	}
	
	@Override
	public boolean addValue(double value) {
		// add a single double value to the bins

		return bins.addValue(value);
	}

	@Override
	public boolean addValues(double[] values) {
		// all values in the entire array...
		return addValues(values, values.length);
	}

	/**
	 * numValues must not exceed values.length. Returns false when numValues is 0 or less.
	 */
	@Override
	public boolean addValues(double[] values, int numValues) {
		// add the first numValues values; returns the result of the last addition
		boolean added = false;
		for (int i = 0; i < numValues; i++) {
			added = addValue(values[i]);
		}
		return added;
	}
	
	/**
	 * Always returns false; record-numbered values are ignored by this class.
	 */
	@Override
	public boolean addValue(long recNo, double value, boolean endMarker) {
		// not supported... use generateFileFromExistingRecording()
		return false;
	}

}
