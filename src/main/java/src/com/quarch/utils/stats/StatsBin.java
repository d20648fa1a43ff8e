package src.com.quarch.utils.stats;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import src.com.quarch.utils.Utilities;

/*
 *
 * These are statistics for a bin of records for a particular channel
 */

public class StatsBin implements Comparator<StatsBin>
{
	// channel this bin belongs to
	protected ChannelRecord channelRecord;

	protected long startRecNo;
	// ending record number for this bin
	// -1 means is blank and has no record number
	protected long endRecNo;

	// The number of records or samples in this bin
	protected int binSize;

	// running statistics
	protected QStatistics statistics;

	// stored statistics, used when values are no longer being added
	protected StatsProperties statsProperties;

	public StatsBin(ChannelRecord channelRec)
	{
		// binSize starts at 0 and must be set before adding, or addValue leaves the bin empty.
		this(channelRec, 0, -1);
	}

	public StatsBin(ChannelRecord channelRec, long sRecNo, long eRecNo)
	{
		this.channelRecord = channelRec;
		startRecNo = sRecNo;
		endRecNo = eRecNo;
		double dt_S = 0;
		// Without a channel record dt_S stays 0. fileStatsBinLines and fileStatsBinBuffers still
		// need channelRecord to be set.
		if (channelRec!=null)
			dt_S = channelRec.getDt_S();
		statistics = new QStatistics(dt_S, true);
		statsProperties = new StatsProperties();
	}

	public StatsBin(StatsBin object)
	{
		channelRecord = object.channelRecord;
		startRecNo  = object.startRecNo;
		endRecNo = object.endRecNo;
		binSize = object.binSize;
		// Builds new statistics objects from the source's instead of sharing its references.
		statistics = new QStatistics(object.statistics);
		statsProperties = new StatsProperties(object.statsProperties);
	}

	public long getStartRecNo() {
		return startRecNo;
	}

	public void setStartRecNo(long startRecNo) {
		this.startRecNo = startRecNo;
	}

	public long getEndRecNo() {
		return endRecNo;
	}

	public void setEndRecNo(long endRecNo) {
		this.endRecNo = endRecNo;
	}

	public int getBinSize() {
		return binSize;
	}

	public void setBinSize(int capacity) {
		this.binSize = capacity;
	}

	public QStatistics getStatistics() {
		return statistics;
	}

	/**
	 * Clears the statistics of this bin.
	 * The startRecNo and endRecNo will not be changed.
	 */
	public void clear()
	{
		statistics.clear();
		statsProperties.clear();
	}

	/**
	 * Add a value that is the next consecutive sample from a waveform
	 * record. The added value must correspond to the next record  number and not a new
	 * value from a different channel.
	 * <p>
	 * Only finite values are added to the statistics, but every call advances
	 * the end record number, up to the bin size.
	 * @param value value that to be added to bin.
	 * @return always true
	 */
	public boolean addValue(double value)
	{
		if( Double.isFinite(value)) {
			statistics.addValue(value);
		}
		// A blank bin takes startRecNo on its first value. Later values step the end by one, even
		// non-finite ones, so count() can be less than numberRecords().
		if (endRecNo==-1)
			endRecNo = startRecNo;
		else endRecNo++;

		// limit to a maximum bin size
		// calculate the number of samples/records in a bin
		long numRecords = numberRecords();
		// Holds the range to binSize records. With startRecNo 10 and binSize 3, the ends run 10,
		// 11, 12, and a fourth value still leaves 12. With binSize 0, the first value sets the end
		// to startRecNo-1, so the bin stays empty.
		if (numRecords>=binSize)
			endRecNo = startRecNo+binSize-1;

		return true;
	}


	public boolean addValues(double[] values)
	{
		return addValues(values, values.length);
	}

	public boolean addValues(double[] values, int length)
	{
		boolean added=false;
		// length must not exceed values.length. A length of 0 returns false.
		for(int i=0; i<length; ++i) {
			added = this.addValue(values[i]);
		}
		return added;
	}

	/**
	 * Adding a value at a given record number is not supported.
	 * @param recNo record number of the value
	 * @param value value of the sample
	 * @param endMarker whether the record marks the end of the bin
	 * @return always false
	 */
	public boolean addValue(long recNo, double value, boolean endMarker)
	{
		return false;
	}

	@Override
	public int compare(StatsBin b1, StatsBin b2)
	{
		// compare the start record numbers of the two bins
		if (b1.startRecNo<b2.startRecNo)
			return -1;
		// Only startRecNo is compared, so two bins with the same start but different ends give 0
		// here while equals is false.
		if (b1.startRecNo>b2.startRecNo)
			return 1;
		return 0;
	}

	/**
	 *
	 * @return The number of records or samples in this bin
	 */
	public long numberRecords()
	{
		long numRecords = 0;
		if (endRecNo==-1)
			numRecords = 0;
		else
			numRecords = endRecNo - startRecNo + 1;
		return numRecords;
	}

	/**
	 * Returns the number of remaining records until the bin
	 * is full. This is the binSize - numberOfRecords()
	 * 
	 * @return number of remaining records in this bin.  
	 */
	public int remainingRecords()
	{
		// Can be negative if binSize was lowered below the records already held.
		return binSize - (int)numberRecords();
	}

	/**
	 * Returns the end record number of the bin if the bin is full.
	 * @return The end record number of the bin a full bin
	 * if only the startRecNo and the binSize have been set. 
	 */
	public long endRecNoMax()
	{
		// With startRecNo 10 and binSize 3 this gives 12, whatever has been added.
		return startRecNo + binSize - 1L;
	}
	/**
	 * @return true if the samples is empty
	 */
	public boolean isEmpty()
	{
		long numRecords = numberRecords();
		if (numRecords==0L) return true;
		return false;
	}

	/**
	 * @return true if the bin is full and as many samples have been added as binSize.
	 */
	public boolean isFull()
	{
		if (numberRecords()>=binSize) return true;
		return false;
	}

	/**
	 * @return The number of samples used to calculate the statistics
	 */
	public long count()
	{
		// The global CacheStats flag picks the source: running statistics while adding, otherwise
		// the stored properties.
		if(CacheStats.getInstance().isAddingValues() ) {
			return statistics.count();
		} else {
			return statsProperties.count;
		}
	}

	public double min()
	{
		if(CacheStats.getInstance().isAddingValues() ) {
			return statistics.min();
		} else {
			return statsProperties.min;
		}
	}

	public double max()
	{
		if(CacheStats.getInstance().isAddingValues() ) {
			return statistics.max();
		} else {
			return statsProperties.max;
		}
	}

	public double mean()
	{
		if(CacheStats.getInstance().isAddingValues() ) {
			return statistics.mean();
		} else {
			return statsProperties.mean;
		}
	}

	public double rms()
	{
		if(CacheStats.getInstance().isAddingValues() ) {
			return statistics.rms();
		} else {
			return statsProperties.rms;
		}
	}

	public double sum()
	{
		if(CacheStats.getInstance().isAddingValues() ) {
			return statistics.sum();
		} else {
			return statsProperties.sum;
		}
	}

	public double sumSqs()
	{
		if(CacheStats.getInstance().isAddingValues() ) {
			return statistics.sumSqs();
		} else {
			return statsProperties.sumSqs;
		}
	}

	public double integral()
	{
		if(CacheStats.getInstance().isAddingValues() ) {
			return statistics.integral();
		} else {
			return statsProperties.integral;
		}
	}

	/**
	 *
	 * @return The statistics properties of this bin.
	 * <p>
	 * If addingValues is false, this returns the stored values.
	 * If addingValues is true, the stored values are first filled in from
	 * the running statistics.
	 */
	public StatsProperties stats()
	{
		// This is the bin's own object, not a copy. While values are being added it is overwritten
		// with the running values, and callers share every later change.
		StatsProperties statsProps = statsProperties;
		if(CacheStats.getInstance().isAddingValues() ) {
			// if we are adding values then return the statistics in the values
			statsProps.count = count();
			statsProps.min = min();
			statsProps.max = max();
			statsProps.mean = mean();
			statsProps.rms = rms();
			statsProps.sum = sum();
			statsProps.sumSqs = sumSqs();
			statsProps.integral = integral();
		}
		return statsProps;
	}

	public StatsProperties getStatsProperties() {
		return statsProperties;
	}

	public boolean isSame(StatsBin bin1)
	{
		return this.equals(bin1);
	}

	/**
	 * Checks to see if the specified starting record number is in this bin
	 * @param recNo record number. count from start of file, not blocks
	 * @return true if recNo is in the bins contiguous range
	 */
	public boolean isInBin(long recNo)
	{
		if (recNo<startRecNo) return false;
		// A blank bin has endRecNo -1, so no record at or above startRecNo is in it when
		// startRecNo is 0 or more.
		if (recNo>endRecNo) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Uses only the record range, matching equals. Channel, binSize and statistics are
		// ignored.
		return Objects.hash(endRecNo, startRecNo);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StatsBin other = (StatsBin) obj;
		return endRecNo == other.endRecNo && startRecNo == other.startRecNo;
	}
	
	/**
	 * Outputs the channel key, record range, bin size and statistics of this bin
	 * as one comma separated line.
	 * @return A list holding the single line of this bin.
	 */
	public List<String> fileStatsBinLines()
	{
		StringBuilder sb = new StringBuilder();

		String cirKey = this.channelRecord.cirKey();

		sb.append(cirKey);
		sb.append(",");

		sb.append(this.startRecNo);
		sb.append(",");
		sb.append(this.endRecNo);
		sb.append(",");
		sb.append(this.binSize);
		sb.append(",");

		sb.append(this.count());
		sb.append(",");
		sb.append(this.min());
		sb.append(",");
		sb.append(this.max());
		sb.append(",");
		sb.append(this.mean());
		sb.append(",");
		sb.append(this.rms());
		sb.append(",");
		sb.append(this.sum());
		sb.append(",");
		sb.append(this.sumSqs());
		sb.append(",");
		sb.append(this.integral());

		String s = sb.toString();

		List<String> lines = new ArrayList<>();
		lines.add(s);
		return lines;
	}

	/**
	 * Creates a buffer of binary data for this bin: the channel key padded
	 * to 100 bytes, its length, the record range, bin size and statistics.
	 * @return A list holding the single buffer of this bin.
	 */
	public List<ByteBuffer> fileStatsBinBuffers()
	{
		String cirKey = this.channelRecord.cirKey();

		String cirKeyPadded = Utilities.padRight(cirKey, 100, ' ');
		byte[] cirKeyBytes = cirKeyPadded.getBytes();
		// Caps the key at 100 bytes so it cannot run into the fields after it. getBytes uses the
		// platform charset, so the byte count can differ from the char count written next.
		ByteBuffer cirKeyBuffer = ByteBuffer.wrap(cirKeyBytes, 0, Math.min(cirKeyBytes.length, 100));
		int cirKeyLength = Math.min(cirKey.length(), 100);

		StatsProperties statsProperties = this.stats();

		// calculate the maximum size
		int sizeBytes = fileStatsBinBufferSizeBytes();
		ByteBuffer bBuffer = ByteBuffer.allocate(sizeBytes);

		bBuffer.put(cirKeyBuffer);
		bBuffer.putInt(cirKeyLength);

		bBuffer.putLong(this.startRecNo);
		bBuffer.putLong(this.endRecNo);
		bBuffer.putInt(this.binSize);

		bBuffer.putLong(statsProperties.count);
		bBuffer.putDouble(statsProperties.min);
		bBuffer.putDouble(statsProperties.max);
		bBuffer.putDouble(statsProperties.mean);
		bBuffer.putDouble(statsProperties.rms);
		bBuffer.putDouble(statsProperties.sum);
		bBuffer.putDouble(statsProperties.sumSqs);
		bBuffer.putDouble(statsProperties.integral);
		// Puts the position back to 0 so readers get the whole record.
		bBuffer.rewind();

		// only one buffer in the list
		List<ByteBuffer> buffers = new ArrayList<>();
		buffers.add(bBuffer);

		return buffers;
	}

	/**
	 * Combines the record range and statistics of the supplied bin with this bin.
	 */
	public void combine(StatsBin statsBin)
	{
		// The result spans both ranges, including any gap between them.
		this.startRecNo = Math.min(this.startRecNo, statsBin.startRecNo);
		this.endRecNo = Math.max(this.endRecNo, statsBin.endRecNo);
		this.statistics.combine(statsBin.statistics);
		this.statsProperties.combine(statsBin.statsProperties);
	}

	
	
	/**
	 * Gets the number of bytes needed by the ByteBuffer that stores the
	 * binary records
	 * @return number of bytes in the ByteBuffer
	 */
	public static int fileStatsBinBufferSizeBytes()
	{

		// The sizes must follow the put order in fileStatsBinBuffers: 100 key bytes, int length,
		// two longs, int binSize, long count and seven doubles, 188 bytes in all.
		int sizeBytes = 0;
		sizeBytes += 100;
		sizeBytes += 4;
		sizeBytes += 8;
		sizeBytes += 8;
		sizeBytes += 4;
		sizeBytes += 8;
		sizeBytes += 8;
		sizeBytes += 8;
		sizeBytes += 8;
		sizeBytes += 8;
		sizeBytes += 8;
		sizeBytes += 8;
		sizeBytes += 8;

		return sizeBytes;
	}




}
