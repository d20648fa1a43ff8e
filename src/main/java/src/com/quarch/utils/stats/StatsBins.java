/*
 * Keeps the statistics of one ChannelRecord split into StatsBin objects, each covering a range of
 * record numbers, in a sorted concurrent set plus a map from start record number to bin. New
 * values go into the current bin; once that bin is full, addValue opens a new bin at the next
 * record number and makes it current. Whole-channel figures such as count, min or mean are merged
 * from per-bin results, through QStatistics or StatsProperties depending on the CacheStats
 * singleton's flag. Range statistics use whole-bin results where a bin lies fully inside the range
 * and ask the channel record for the partial ends. Any code that adds bins must update both the
 * set and the map, because findBinFromStartRecNo reads only the map.
 */
package src.com.quarch.utils.stats;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import src.com.quarch.utils.Interval;
import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.pairs.IntIntPair;

public class StatsBins {

	/**
	 * Owner of the data; it is passed to every new StatsBin and computes partial-range statistics
	 * in stats(long,long).
	 */
	private ChannelRecord channelRecord;
	
	/**
	 * Ordered by the StatsBin comparator given at construction, which also decides what counts as
	 * a duplicate in add and contains.
	 */
	private SortedSet<StatsBin> bins;
	
	/**
	 * Bin that addValue writes into; it is replaced each time it fills.
	 */
	private StatsBin currentBin;
	
	/**
	 * Stays at the int default of 0 until setBinSize or the copy constructor assigns it.
	 */
	protected int binSize;
	
	/**
	 * Index from a bin's start record number to the bin, for constant-time lookup; a later bin
	 * with the same start number replaces the earlier entry.
	 */
	private ConcurrentHashMap<Long,StatsBin> startRecNos;
	
	public StatsBins(ChannelRecord channelRecord) {
		
		this.channelRecord = channelRecord;
		
		// The StatsBin instance here serves only as the Comparator, so ordering comes from its
		// compare method rather than from equals.
		this.bins = new ConcurrentSkipListSet<StatsBin>(new StatsBin(this.channelRecord));
		
		currentBin = new StatsBin(this.channelRecord);
		
		this.bins.add(this.currentBin);
		
		this.startRecNos = new ConcurrentHashMap<Long,StatsBin>();
		
		// Registering the first bin in the map lets findBinFromStartRecNo find it before any value
		// is added.
		this.startRecNos.put(this.currentBin.getStartRecNo(), this.currentBin);
	}
	
	/**
	 * Builds a collection from bins that already exist; the last list element becomes current even
	 * if the comparator sorts it elsewhere.
	 */
	public StatsBins(ChannelRecord channelRecord, List<StatsBin> statsBins) {
		
		this.channelRecord = channelRecord;
		
		this.bins = new ConcurrentSkipListSet<StatsBin>(new StatsBin(this.channelRecord));
		
		this.startRecNos = new ConcurrentHashMap<Long,StatsBin>();
		
		if (statsBins.isEmpty() ) {
			
			this.currentBin = new StatsBin(this.channelRecord);
			
			// No assignment to binSize has run yet at this point, so the new bin receives 0.
			this.currentBin.setBinSize(this.binSize);
			
			this.bins.add(this.currentBin);
			
			this.startRecNos.put(this.currentBin.getStartRecNo(), this.currentBin);
			
		} else {
			
			for (int i = 0; i < statsBins.size(); i++) {
				
				StatsBin statsBin = statsBins.get(i);
				
				this.bins.add(statsBin);
				
				this.startRecNos.put(statsBin.getStartRecNo(), statsBin);
			}
			
			StatsBin lastStatsBin = statsBins.get(statsBins.size() - 1);
			
			this.currentBin = lastStatsBin;
			
			this.startRecNos.put(this.currentBin.getStartRecNo(), this.currentBin);
		}
	}
	
	/**
	 * Deep copy: every bin is duplicated, so changes to the copy leave the source bins unchanged.
	 */
	public StatsBins(StatsBins object) {
		
		this.channelRecord = object.channelRecord;
		
		this.bins = new ConcurrentSkipListSet<StatsBin>(new StatsBin(this.channelRecord));
		
		this.startRecNos = new ConcurrentHashMap<Long,StatsBin>();
		
		Iterator<StatsBin> it = object.bins.iterator();
		
		while (it.hasNext()) {
			
			StatsBin statsBin = it.next();
			
			StatsBin statsBinCopy = new StatsBin(statsBin);
			
			this.bins.add(statsBinCopy);
			
			this.startRecNos.put(statsBinCopy.getStartRecNo(), statsBinCopy);
		}
		
		// Finds the copy of the source's current bin by start record number so that the new
		// current bin is a member of this set; a fresh copy is used only when no copied bin has
		// that key.
		StatsBin currentBinCopy = this.startRecNos.get(object.currentBin.getStartRecNo());
		
		this.currentBin = (currentBinCopy != null) ? currentBinCopy : new StatsBin(object.currentBin);
		
		this.binSize = object.binSize;
		
		this.currentBin.setBinSize(object.binSize);
		
		this.startRecNos.put(this.currentBin.getStartRecNo(), this.currentBin);
	}
	
	/**
	 * Resets each bin's contents but keeps every bin in the set and the map.
	 */
	public void clear() {
		
		Iterator<StatsBin> it = this.bins.iterator();
		
		while (it.hasNext()) {
			
			StatsBin bin = it.next();
			
			bin.clear();
		}
	}
	
	/**
	 * Returns false and leaves both structures untouched when the comparator reports an equal bin
	 * already present.
	 */
	public boolean addBin(StatsBin bin) {
		
		if (!isBin(bin)) {
			
			this.bins.add(bin);
			
			this.startRecNos.put(bin.getStartRecNo(), bin);
			
			return true;	
		}
		
		return false;
	}
	
	public boolean isBin(StatsBin bin) {
		
		return this.bins.contains(bin);
	}
	
	/**
	 * Linear scan that returns the first bin, in set order, whose inclusive range holds recNo.
	 * With clamping, recNo is first limited to the first bin's start and the last bin's end: with
	 * bins [0,99] and [100,199], 250 becomes 199 and returns the second bin, while without
	 * clamping it returns null.
	 */
	public StatsBin getBin(long recNo, boolean clampRecNo) {
		
		if (isEmpty()) {return null;}
		
		int numBins = numberBins();
		
		// A single bin whose end is -1 is the open bin made by the first constructor or by
		// addValue, so no range can be matched yet.
		if ( numBins == 1 ) {
			
			StatsBin firstBin = firstBin();
			
			if ( firstBin.getEndRecNo() == -1 ) {return null;}
		}
		
		if (clampRecNo) {
			
			long firstRecNo = firstBin().getStartRecNo();			
			long lastRecNo = lastBin().getEndRecNo();
			
			if (recNo < firstRecNo) {recNo = firstRecNo;}
			if (recNo > lastRecNo) {recNo = lastRecNo;}
		}		

		Iterator<StatsBin> it = this.bins.iterator();
		
		while (it.hasNext()) {
			
			StatsBin bin = it.next();
			
			long binStartRecNo = bin.getStartRecNo();
			long binEndRecNo = bin.getEndRecNo();
			
			if (recNo >= binStartRecNo && recNo <= binEndRecNo) {return bin;}
		}
		
		return null;
	}
	
	public StatsBin firstBin() {
		
		return this.bins.first();
	}
	
	public StatsBin lastBin() {
		
		return this.bins.last();
	}
	
	public SortedSet<StatsBin> getBins(){return this.bins;}
	
	public int numberBins() {return this.bins.size();}
	
	public int getBinSize() {return this.binSize;}
	
	/**
	 * Sets the size on the current bin as well, because a current bin is not always a member of
	 * the set.
	 */
	public void setBinSize(int binSize) {
		
		this.binSize = binSize;
		
		if ( this.currentBin != null ) {this.currentBin.setBinSize(binSize);}
		
		Iterator<StatsBin> it = this.bins.iterator();
		
		while ( it.hasNext() ) {
			
			StatsBin bin = it.next();
			
			bin.setBinSize(binSize);
		}
	}
	
	public StatsBin getCurrentBin() {return this.currentBin;}
	
	public void setCurrentBin(StatsBin currentBin) {this.currentBin = currentBin;}
	
	public void setStartRecNo(long startRecNo) {
		
		Iterator<StatsBin> it = this.bins.iterator();
		
		while ( it.hasNext() ) {
			
			StatsBin bin = it.next();
			
			bin.setStartRecNo(startRecNo);
		}
	}
	
	/**
	 * Returns every bin that holds the clamped start, holds the clamped end, or lies wholly
	 * between them. For bins [0,99], [100,199] and [200,299] and the range 50..250, all three are
	 * returned. An empty collection yields an empty TreeSet rather than a skip-list set.
	 */
	public Set<StatsBin> getBins(long startRecNo, long endRecNo) {
		
		if (isEmpty()) {return new TreeSet<StatsBin>(new StatsBin(this.channelRecord));}
		
		long firstRecNo = firstBin().getStartRecNo();			
		long lasttRecNo = lastBin().getEndRecNo();
		
		if (startRecNo < firstRecNo) {startRecNo = firstRecNo;}
		if (endRecNo > lasttRecNo) {endRecNo = lasttRecNo;}
		
		Set<StatsBin> retBins = new ConcurrentSkipListSet<StatsBin>(new StatsBin(this.channelRecord));

		Iterator<StatsBin> it = this.bins.iterator();
		
		while (it.hasNext()) {
			
			StatsBin bin = it.next();
			
			long binStartRecNo = bin.getStartRecNo();
			long binEndRecNo = bin.getEndRecNo();
			
			if (bin.isInBin(startRecNo)) {
				
				// The set would ignore a duplicate anyway; the contains check only skips the
				// insert.
				if ( !retBins.contains(bin) ) {
				
					retBins.add(bin);		
				}
			}
			
			if (bin.isInBin(endRecNo)) {
				
				if ( !retBins.contains(bin) ) {
				
					retBins.add(bin);
				}
			}
			
			if ( (binStartRecNo >= startRecNo) && (binEndRecNo <= endRecNo) ) {

				if ( !retBins.contains(bin) ) {
					
					retBins.add(bin);					
				}
			}
		}
		
		return retBins;
	}
	
	/**
	 * Returns only the bins that lie wholly inside the range and are neither the start bin nor the
	 * end bin found by getBin. For bins [0,99], [100,199] and [200,299] and the range 50..250,
	 * only [100,199] is returned; for 0..299 the same single bin is returned, because
	 * stats(long,long) handles the two end bins itself.
	 */
	public Set<StatsBin> getIntermediateBins(long startRecNo, long endRecNo) {
		
		if (isEmpty()) {return new ConcurrentSkipListSet<StatsBin>(new StatsBin(this.channelRecord));}
		
		long firstRecNo = firstBin().getStartRecNo();			
		long lasttRecNo = lastBin().getEndRecNo();
		
		if (startRecNo < firstRecNo) {startRecNo = firstRecNo;}
		if (endRecNo > lasttRecNo) {endRecNo = lasttRecNo;}
		
		Set<StatsBin> retBins = new ConcurrentSkipListSet<StatsBin>(new StatsBin(this.channelRecord));
		
		// getBin clamps its own copy of the argument, so these lookups never fall off either end
		// of the stored range.
		StatsBin startBin = getBin(startRecNo,true);
		StatsBin endBin = getBin(endRecNo,true);
		
		Iterator<StatsBin> it = this.bins.iterator();
		
		while (it.hasNext()) {
			
			StatsBin bin = it.next();
			
			long binStartRecNo = bin.getStartRecNo();
			long binEndRecNo = bin.getEndRecNo();
			
			boolean isStartBin = bin.isSame(startBin);
			boolean isEndBin = bin.isSame(endBin);
			
			if ( (binStartRecNo >= startRecNo) && (binEndRecNo <= endRecNo) ) {
				
				if ( !isStartBin && !isEndBin && !retBins.contains(bin) ) {
					
					retBins.add(bin);				
				}
			}
		}
		
		return retBins;
	}
	
	public boolean isEmpty() {return this.bins.isEmpty();}
	
	public long firstBinStartRecNo() {return firstBin().getStartRecNo();}
	
	public long lastBinEndRecNo() {return lastBin().getEndRecNo();}
	
	/**
	 * Linear search by start record number; same result as the map lookup below as long as the map
	 * is kept in step with the set.
	 */
	public StatsBin findBinFromStartRecNo_PREV(long startRecNo) {
		
		Iterator<StatsBin> it = bins.iterator();
		
		while ( it.hasNext() ) {
			
			StatsBin bin = it.next();
			
			if ( bin.getStartRecNo() == startRecNo ) {return bin;}
		}
		
		return null;
	}
	
	public StatsBin findBinFromStartRecNo(long startRecNo) {
		
		return this.startRecNos.get(startRecNo);
	}
	
	// methods for single stats values

	public boolean addValue(double value) {
		
		// Stays true on the new-bin path; the result of nextBin.addValue is not checked there.
		boolean addOK = true;
		
		if ( this.currentBin.isFull() ) {
			
			long startRecNo = this.currentBin.getEndRecNo() + 1;
			long endRecNo = -1;
			
			StatsBin nextBin = new StatsBin(this.channelRecord,startRecNo,endRecNo);
			
			nextBin.setBinSize(this.binSize);
			
			nextBin.addValue(value);
			
			this.currentBin = nextBin;
			
			this.bins.add(nextBin);
			
			this.startRecNos.put(nextBin.getStartRecNo(), nextBin);
			
		} else {
			
			addOK = this.currentBin.addValue(value);
		}
		
		return addOK;
	}
	
	/**
	 * Adds the whole array.
	 */
	public boolean addValues(double[] values) {
		
		return addValues(values,values.length);
	}
	
	/**
	 * The result reflects only the last addValue call, and it is false when numValues is 0;
	 * numValues must not exceed values.length.
	 */
	public boolean addValues(double[] values, int numValues) {
		
		boolean added = false;
		
		for (int i = 0; i < numValues; i++) {
			
			added = addValue(values[i]);
		}
		
		return added;
	}
	
	/**
	 * Each aggregate below builds a result from every bin's statistics. When CacheStats is adding
	 * values, it collects each bin's live QStatistics into a HashSet, so an object returned by two
	 * bins is counted once; otherwise it merges each bin's StatsProperties snapshot through
	 * StatsProperties.combine.
	 */
	public long count() {
		
		long count = 0;
		
		if (this.bins.isEmpty()) {return count;}
		
		if (CacheStats.getInstance().isAddingValues()) {
			
			Set<QStatistics> stats = new HashSet<QStatistics>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				QStatistics binStats = bin.getStatistics();
				
				stats.add(binStats);
			}
			
			count = QStatistics.count(stats);
			
		} else {
			
			List<StatsProperties> statsPropertiesList = new ArrayList<StatsProperties>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				StatsProperties binStats = bin.stats();
				
				statsPropertiesList.add(binStats);
			}
			
			StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
			
			count = statsProperties.count;
		}
		
		return count;
	}
	
	/**
	 * An empty collection gives NaN here, unlike mean, rms and the sums, which give 0.
	 */
	public double min() {
		
		double min = Double.NaN;
		
		if (this.bins.isEmpty()) {return min;}
		
		if (CacheStats.getInstance().isAddingValues()) {
			
			Set<QStatistics> stats = new HashSet<QStatistics>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				QStatistics binStats = bin.getStatistics();
				
				stats.add(binStats);
			}
			
			min = QStatistics.min(stats);
			
		} else {
			
			List<StatsProperties> statsPropertiesList = new ArrayList<StatsProperties>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				StatsProperties binStats = bin.stats();
				
				statsPropertiesList.add(binStats);
			}
			
			StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
			
			min = statsProperties.min;
		}
		
		return min;
	}
	
	/**
	 * Same merge as min; NaN when there are no bins.
	 */
	public double max() {
		
		double max = Double.NaN;
		
		if (this.bins.isEmpty()) {return max;}
		
		if (CacheStats.getInstance().isAddingValues()) {
			
			Set<QStatistics> stats = new HashSet<QStatistics>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				QStatistics binStats = bin.getStatistics();
				
				stats.add(binStats);
			}
			
			max = QStatistics.max(stats);
			
		} else {
			
			List<StatsProperties> statsPropertiesList = new ArrayList<StatsProperties>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				StatsProperties binStats = bin.stats();
				
				statsPropertiesList.add(binStats);
			}
			
			StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
			
			max = statsProperties.max;
		}
		
		return max;
	}
	
	/**
	 * Mean over all bins, taken from the merged per-bin statistics rather than by averaging the
	 * bin means; 0 when there are no bins.
	 */
	public double mean() {
		
		double mean = 0;
		
		if (this.bins.isEmpty()) {return mean;}
		
		if (CacheStats.getInstance().isAddingValues()) {
			
			Set<QStatistics> stats = new HashSet<QStatistics>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				QStatistics binStats = bin.getStatistics();
				
				stats.add(binStats);
			}
			
			mean = QStatistics.mean(stats);
			
		} else {
			
			List<StatsProperties> statsPropertiesList = new ArrayList<StatsProperties>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				StatsProperties binStats = bin.stats();
				
				statsPropertiesList.add(binStats);
			}
			
			StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
			
			mean = statsProperties.mean;			
		}
		
		return mean;
	}
	
	/**
	 * Merged RMS over all bins; 0 when there are no bins.
	 */
	public double rms() {
		
		double rms = 0;
		
		if (this.bins.isEmpty()) {return rms;}
		
		if (CacheStats.getInstance().isAddingValues()) {
			
			Set<QStatistics> stats = new HashSet<QStatistics>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				QStatistics binStats = bin.getStatistics();
				
				stats.add(binStats);
			}
			
			rms = QStatistics.rms(stats);
			
		} else {
			
			List<StatsProperties> statsPropertiesList = new ArrayList<StatsProperties>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				StatsProperties binStats = bin.stats();
				
				statsPropertiesList.add(binStats);
			}
			
			StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
			
			rms = statsProperties.rms;			
		}
		
		return rms;
	}
	
	/**
	 * Sum of all values across bins; 0 when there are no bins.
	 */
	public double sum() {
		
		double sum = 0;
		
		if (this.bins.isEmpty()) {return sum;}
		
		if (CacheStats.getInstance().isAddingValues()) {
			
			Set<QStatistics> stats = new HashSet<QStatistics>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				QStatistics binStats = bin.getStatistics();
				
				stats.add(binStats);
			}
			
			sum = QStatistics.sum(stats);
			
		} else {
			
			List<StatsProperties> statsPropertiesList = new ArrayList<StatsProperties>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				StatsProperties binStats = bin.stats();
				
				statsPropertiesList.add(binStats);
			}
			
			StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
			
			sum = statsProperties.sum;			
		}
		
		return sum;
	}
	
	/**
	 * Sum of squares across bins, merged the same way; 0 when there are no bins.
	 */
	public double sumSqs() {
		
		double sumSqs = 0;
		
		if (this.bins.isEmpty()) {return sumSqs;}
		
		if (CacheStats.getInstance().isAddingValues()) {
			
			Set<QStatistics> stats = new HashSet<QStatistics>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				QStatistics binStats = bin.getStatistics();
				
				stats.add(binStats);
			}
			
			sumSqs = QStatistics.sumSqs(stats);
			
		} else {
			
			List<StatsProperties> statsPropertiesList = new ArrayList<StatsProperties>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				StatsProperties binStats = bin.stats();
				
				statsPropertiesList.add(binStats);
			}
			
			StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
			
			sumSqs = statsProperties.sumSqs;			
		}
		
		return sumSqs;
	}
	
	/**
	 * Integral merged across bins; 0 when there are no bins.
	 */
	public double integral() {
		
		double integral = 0;
		
		if (this.bins.isEmpty()) {return integral;}
		
		if (CacheStats.getInstance().isAddingValues()) {
			
			Set<QStatistics> stats = new HashSet<QStatistics>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				QStatistics binStats = bin.getStatistics();
				
				stats.add(binStats);
			}
			
			integral = QStatistics.integral(stats);
			
		} else {
			
			List<StatsProperties> statsPropertiesList = new ArrayList<StatsProperties>();
			
			Iterator<StatsBin> it = this.bins.iterator();
			
			while (it.hasNext()) {
				
				StatsBin bin = it.next();
				
				StatsProperties binStats = bin.stats();
				
				statsPropertiesList.add(binStats);
			}
			
			StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
			
			integral = statsProperties.integral;			
		}
		
		return integral;
	}
	
	// methods for StatsProperties values
	
	public StatsProperties stats(long startRecNo, long endRecNo) {
		
		if (isEmpty()) {return new StatsProperties();}
		
		StatsBin startBin = getBin(startRecNo,true);		
		StatsBin endBin = getBin(endRecNo,true);
				
		if ( (startBin == null) && (endBin == null) ) {
			
			return new StatsProperties();
		}
		
		StatsProperties statsProperties = null;
		
		if ( (startBin != null) && (endBin == null) ) {
			
			statsProperties = this.channelRecord.statsForRange(startRecNo, endRecNo);
			
		} else if ( (endBin != null) && (startBin == null) ) {
			
			statsProperties = this.channelRecord.statsForRange(startRecNo, endRecNo);
			
		} else if ( startBin.isSame(endBin) ) {
			
			statsProperties = this.channelRecord.statsForRange(startRecNo, endRecNo);
			
		} else {
		
			List<StatsProperties> allStatsProperties = new ArrayList<StatsProperties>();
			
			Interval startEndInterval = new Interval(startRecNo,endRecNo);
			
			//start bin
			
			Interval startBinInterval = new Interval(startBin.getStartRecNo(),startBin.getEndRecNo());
			
			Interval startBinOverlap = startBinInterval.regionOfOverlap(startEndInterval);
			
			// For bins [0,99], [100,199] and [200,299] and the range 50..250, the start bin
			// overlaps only 50..99, so that part is computed by the channel record; a start bin
			// lying fully inside the range reuses its stored stats.
			if ( startBinOverlap.isValid() ) {
				
				if ( startBinInterval.isSame(startBinOverlap) ) {
					
					StatsProperties startProperties = startBin.stats();
					
					allStatsProperties.add(startProperties);
					
				} else {
					
					StatsProperties startProperties = this.channelRecord.statsForRange(startRecNo,startBin.getEndRecNo());
					
					allStatsProperties.add(startProperties);
				}
			}
			
			//intermediate bins
			
			Set<StatsBin> intermediateBins = getIntermediateBins(startRecNo,endRecNo);
			
			Iterator<StatsBin> it = intermediateBins.iterator();
			
			while ( it.hasNext() ) {
				
				StatsBin intermediateBin = it.next();
				
				StatsProperties intermediateProperties = intermediateBin.stats();
				
				allStatsProperties.add(intermediateProperties);
			}
			
			//end bin
			
			Interval endBinInterval = new Interval(endBin.getStartRecNo(),endBin.getEndRecNo());
			
			Interval endBinOverlap = endBinInterval.regionOfOverlap(startEndInterval);
			
			// In the same example the end bin overlaps 200..250, so that part is computed from the
			// bin's start to endRecNo.
			if ( endBinOverlap.isValid() ) {
				
				if ( endBinInterval.isSame(endBinOverlap) ) {
					
					StatsProperties endProperties = endBin.stats();
					
					allStatsProperties.add(endProperties);
					
				} else {
					
					StatsProperties endProperties = this.channelRecord.statsForRange(endBin.getStartRecNo(), endRecNo);
					
					allStatsProperties.add(endProperties);
				}
			}
			
			statsProperties = StatsProperties.combine(allStatsProperties);
		}
		
		return statsProperties;
	}
	
	// methods that save in different formats
	
	public List<String> fileStatsBinsLines() {
		
		List<String> lines = new ArrayList<String>();
		
		Iterator<StatsBin> it = this.bins.iterator();
		
		while(it.hasNext()) {
			
			StatsBin bin = it.next();
			
			List<String> binLines = bin.fileStatsBinLines();
			
			lines.addAll(binLines);
		}
		
		return lines;
	}
	
	/**
	 * Two passes: the first sums the capacities of every bin's buffers to size one buffer, and the
	 * second copies them in set order. fileStatsBinBuffers is therefore called twice per bin, and
	 * the returned buffer is null when the total size is 0.
	 */
	public ByteBuffer fileStatsBinBuffer() {
		
		int totalBinsSizeBytes = 0;
		
		Iterator<StatsBin> it = this.bins.iterator();
		
		while(it.hasNext()) {
			
			StatsBin bin = it.next();
			
			List<ByteBuffer> binBuffers = bin.fileStatsBinBuffers();
			
			for (int i = 0; i < binBuffers.size(); i++) {
				
				ByteBuffer bBuffer = binBuffers.get(i);
				
				totalBinsSizeBytes += bBuffer.capacity();
			}
		}
		
		if ( totalBinsSizeBytes == 0 ) {return null;}
		
		ByteBuffer binsBuffer = ByteBuffer.allocate(totalBinsSizeBytes);
		
		Iterator<StatsBin> jt = this.bins.iterator();
		
		while(jt.hasNext()) {
			
			StatsBin bin = jt.next();
			
			List<ByteBuffer> binBuffers = bin.fileStatsBinBuffers();
			
			for (int i = 0; i < binBuffers.size(); i++) {
				
				ByteBuffer bBuffer = binBuffers.get(i);
				
				try {
					
					// put copies from each source buffer's position to its limit; an overflow is
					// printed and that buffer is skipped.
					binsBuffer.put(bBuffer);
					
				} catch ( BufferOverflowException exception ) {
					
					exception.printStackTrace();
				}
			}
		}
		
		// Position returns to 0 so that callers read from the start.
		binsBuffer.rewind();
		
		return binsBuffer;
	}
	
	// combine methods for stats bins
	
	public List<StatsBin> binsSetToList() {
		
		List<StatsBin> binsList = new ArrayList<StatsBin>();
		
		Iterator< StatsBin > it = this.bins.iterator();
		
		while ( it.hasNext() ) {
			
			StatsBin statsBin = it.next();
			
			binsList.add(statsBin);
		}
		
		return binsList;
	}
	
	/**
	 * Both indices are inclusive; an index outside the snapshot throws IndexOutOfBoundsException.
	 */
	public List<StatsBin> binsListRange(int startListIndex, int endListIndex) {
		
		List<StatsBin> binsInRange = new ArrayList<StatsBin>();
		
		List<StatsBin> binsList = binsSetToList();
		
		for (int i = startListIndex; i <= endListIndex; i++) {
			
			binsInRange.add( binsList.get(i) );
		}
		
		return binsInRange;
	}
	
	/**
	 * Returns null for no bins and the stored bin itself for one. For more, it merges the rest
	 * into a copy of the first, so the stored first bin is not modified.
	 */
	public StatsBin combine() {
		
		List<StatsBin> binsList = binsSetToList();
		
		if (binsList.isEmpty()) {return null;}
		if (binsList.size() == 1) {return binsList.get(0);}
		
		StatsBin statsBin0 = binsList.get(0);
		
		StatsBin combined = new StatsBin(statsBin0);
		
		for (int i = 1; i < binsList.size(); i++) {
			
			StatsBin statsBin = binsList.get(i);
			
			combined.combine(statsBin);
		}
		
		return combined;
	}
	
	/**
	 * Returns this when there are already numBins bins or fewer. Otherwise
	 * Utilities.array2IndexRange gives each of the numBins groups an inclusive index range; a
	 * group of one is copied, and a larger group is merged into a copy of its first bin.
	 */
	public StatsBins reduceToNBins(int numBins) {
		
		int currentNumBins = numberBins();
		
		if ( currentNumBins <= numBins ) {return this;}
		
		List<StatsBin> statsBinsList = new ArrayList<StatsBin>();
		
		for (int i = 0; i < numBins; i++) {
			
			IntIntPair indexRange = Utilities.array2IndexRange(numBins, i, currentNumBins);
			
			List<StatsBin> binsInRange = binsListRange(indexRange.getP(), indexRange.getQ());
			
			int numBinsInRange = binsInRange.size();
			
			if ( numBinsInRange == 0 ) {
				
				//do nothing
				
			} else if ( numBinsInRange == 1 ) {
				
				StatsBin statsBin0 = binsInRange.get(0);
				
				StatsBin copy = new StatsBin(statsBin0);
				
				statsBinsList.add(copy);
				
			} else {
				
				StatsBin statsBin0 = binsInRange.get(0);
				
				StatsBin copy = new StatsBin(statsBin0);
				
				for (int j = 1; j < numBinsInRange; j++) {
					
					copy.combine( binsInRange.get(j) );
				}
				
				statsBinsList.add(copy);
			}
		}
		
		// The list constructor does not copy binSize, so the reduced collection starts with 0, and
		// its last merged bin becomes current.
		StatsBins statsBins = new StatsBins(this.channelRecord, statsBinsList);
		
		return statsBins;
	}
	
	// iterator method should only be used if want all bins between two times, or if need
	// to do something with all the bins, not just ones between two times
	// avoids the expense of the getBins(startRecNo, endRecNo) method
	
	public Iterator<StatsBin> iterator() {
		
		// Live iterator over the concurrent set, which does not throw if bins are added during
		// iteration.
		return this.bins.iterator();
	}
	
	public Iterator<StatsBin> reverseIterator() {
		
		// The cast holds because every constructor creates bins as a ConcurrentSkipListSet and
		// nothing else assigns it.
		ConcurrentSkipListSet<StatsBin> binsSet = (ConcurrentSkipListSet<StatsBin>)this.bins;
		
		Iterator<StatsBin> it = binsSet.descendingIterator();
		
		return it;
	}
}
