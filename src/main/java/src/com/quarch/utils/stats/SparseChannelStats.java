/*
 * Keeps statistics for one channel whose samples are sparse, grouping them into bins that each
 * cover a fixed run of record numbers. The constructor empties the bin set and seeds it with one
 * bin for records 0 to binSize - 1. generateFileFromExistingRecording then loads the SparseFile
 * and replays each record through addValue(recNo, value, endMarker), which creates bins on demand
 * at multiples of the bin size. statsForRange collects the values from the bins that meet a record
 * range and builds StatsProperties from them. The overloads that take no record number store
 * nothing and return false.
 */
package src.com.quarch.utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;

import sparseData.SparseDataRecord;

import src.com.quarch.utils.Utilities;

/**
 * Sparse data management of 1 channel's statistics
 * Record, populate, output.
 */
public class SparseChannelStats extends ChannelRecord {
	
	/**
	 * Source of the recorded samples, read again on each regeneration.
	 */
	private SparseFile sparseFile;
	
	public SparseChannelStats(ChannelInfoRecord cir, File cirDataFile, SparseFile sparseFile, int binSize) {
		super(cir, cirDataFile);
		
		this.sparseFile = sparseFile;
		
		// Must come before initialise, which reads the bin size to size the first bin.
		setBinSize(binSize);
		
		initialise();
	}
	
	// initialisation
	private void initialise() {
		StatsBins statsBins = getBins();
		SortedSet<StatsBin> bins = statsBins.getBins();
		bins.clear();
		
		int binSize = getBinSize();

		// The seed bin spans records 0 to binSize - 1, so with a size of 100 it takes records 0 to
		// 99.
		SparseStatsBin sparseStatsBin = new SparseStatsBin(this, 0, binSize - 1);		
		sparseStatsBin.setBinSize(binSize);
		statsBins.addBin(sparseStatsBin);
		statsBins.setCurrentBin(sparseStatsBin);
	}

	/**
	 * Sparse data needs a record number to place a value, so this overload and the next two only
	 * return false.
	 */
	@Override
	public boolean addValue(double value) {
		// never use this method
		return false;
	}

	@Override
	public boolean addValues(double[] values) {
		// never use this method
		return false;
	}

	@Override
	public boolean addValues(double[] values, int numValues) {
		// never use this method
		return false;
	}
	
	@Override
	public boolean addValue(long recNo, double value, boolean endMarker) {
		SparseStatsBin sparseStatsBin = (SparseStatsBin) bins.getBin(recNo, false);
		if (sparseStatsBin == null) {
			// No bin holds recNo yet, so one is built over the aligned span that contains it.
			long binStartRecNo = binStartRecNoFromRecNo(recNo);	
			long binEndRecNo = binStartRecNo + getBinSize() - 1;
			SparseStatsBin binNew = new SparseStatsBin(this, binStartRecNo, binEndRecNo);
			binNew.setBinSize(getBinSize());
			bins.addBin(binNew);
			
			sparseStatsBin = binNew;
		}
		
		sparseStatsBin.addValue(recNo, value, endMarker);
		
		return true;
	}
	
	/**
	 * Rounds recNo down to a multiple of the bin size; recNo 1234 with size 100 gives 1200.
	 */
	public long binStartRecNoFromRecNo(long recNo) {
		int binSize = bins.getBinSize();
		
		long floor = recNo / binSize;
		floor = floor * binSize;
		
		return floor;
	}
	
	@Override
	public boolean generateFileFromExistingRecording() {
		// Clearing first stops replayed records from adding to statistics left from an earlier
		// pass.
		bins.clear();
		
		// Without a data file, the replay uses whatever the set already holds.
		if (sparseFile.hasDataFile) {
			sparseFile.loadData();
		}
		
		NavigableSet<SparseDataRecord> sparseDataRecords = sparseFile.getDataRecordList();
		
		Iterator<SparseDataRecord> it = sparseDataRecords.iterator();
		while(it.hasNext()) {
			SparseDataRecord sparseDataRecord = it.next();
			
			long recNo = sparseDataRecord.getRecordNumber();
			double value = sparseDataRecord.getValue();
			boolean endMarker = sparseDataRecord.isEndMarker();
			
			addValue(recNo, value, endMarker);
		}

		return true;
	}	
	
	/**
	 * Statistics for the range of record numbers
	 */
	@Override
	public StatsProperties statsForRange(long startRecNo, long endRecNo) {			
		// check for empty case
		if (bins.isEmpty()) {
			// An empty bin set yields default properties rather than an empty value array.
			return new StatsProperties();
		}

		List<Double> valuesList = new ArrayList<Double>();

		Set<StatsBin> statsBins = bins.getBins(startRecNo, endRecNo);
		Iterator<StatsBin> it = statsBins.iterator();
		while(it.hasNext()) {
			SparseStatsBin sparseStatsBin = (SparseStatsBin) it.next();
			List<Double> binValues = sparseStatsBin.intervalsValues(startRecNo, endRecNo);
			valuesList.addAll(binValues);
		}

		double[] values = Utilities.toDoubleArray(valuesList);
		
		// The sample time is in nanoseconds and is divided by 1e9 to give seconds.
		StatsProperties statsProperties = new StatsProperties(values, cir.getSampleTime_nS() / 1.0e9);
		
		return statsProperties;
	}
}
