/*
 * Keeps a channel's sparse samples as a set sorted by record number and expands them into
 * per-record values by linear interpolation. Instances on the same channel, matched by lowercase
 * name and group, share one ChannelInfoRecord, one record set and one fair single-permit semaphore
 * through a static map, so only the first instance can load the data file. addRecord changes the
 * set under that semaphore, recomputes the neighbouring slopes and appends to the data file.
 * getData fills a DoubleBuffer, and saveTo writes a renumbered range. On disk each record is a
 * long number, negated for end markers, followed by a double.
 */
package sparseData;

import Channels.ChannelInfoRecord;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Semaphore;

public class SparseDataSet {

	
	//
	// Internal Class to deal with map entries for thread-safe records of ChannelInfoRecord and the associated list of data records...
	//
	private class MapSharedDataEntry {
		ChannelInfoRecord channelInfoRecord = null;
		ConcurrentSkipListSet<SparseDataRecord> dataRecordList = null;
		/**
		 * With a single permit in fair mode, every instance sharing this entry queues in order
		 * before reading or changing dataRecordList.
		 */
		private Semaphore lockSemaphore = new Semaphore(1, true);
	}

	/**
	 * Static, so an entry outlives the instances that use it until clear() removes it.
	 */
	static final private Map<String, MapSharedDataEntry> channelInfoDataMap = new ConcurrentHashMap<>();
	private ChannelInfoRecord channelInfoRecord;

	private ConcurrentSkipListSet<SparseDataRecord> dataRecordList = null;

	/**
	 * Set to the shared entry's semaphore by setChannelInfoRecord; lockData and releaseData act on
	 * it.
	 */
	private volatile Semaphore sharedLock = null;

	static final String fileIndexFormat = "%09d";

	private String basePath;
	private String headerName;
	private String headerExtension;
	private File dataFiles[];

	private RandomAccessFile outWriter = null;
	private FileChannel outFileChannel = null;

	public SparseDataSet() {
	}

	/**
	 * Load failures are printed, not thrown; if the header cannot be opened, channelInfoRecord and
	 * dataRecordList stay null.
	 */
	public SparseDataSet(String path, String headerName, String headerExtension) {
		this.basePath = path;
		this.headerName = headerName;
		this.headerExtension = headerExtension;
		try {
			load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void save() {
	}

	/**
	 * Writes the same 16-byte header of a zero long and a zero double as the channel-based
	 * saveHeader, but to a stream.
	 */
	private void saveHeader(DataOutputStream dos) throws IOException {
		dos.writeLong(0L);
		dos.writeDouble(0.0);
	}

	private void saveDataRecord(DataOutputStream dos, SparseDataRecord sdr) throws IOException {
		// Negating the record number is how an end marker is stored; the SparseDataRecord
		// constructor turns it back into a flag on load.
		if (sdr.endMarker) dos.writeLong(-sdr.recordNumber);
		else dos.writeLong(sdr.recordNumber);
		dos.writeDouble(sdr.value);
	}

	private void saveHeader() throws IOException {
		// TODO modify to save real header data
		ByteBuffer b0Buffer = ByteBuffer.allocate(8);
		// The put goes through a view buffer, which leaves b0Buffer's position at zero, so write
		// sends all eight bytes. The default big-endian order matches the DataInputStream used in
		// loadData.
		b0Buffer.asLongBuffer().put(0);
		outFileChannel.write(b0Buffer);
		ByteBuffer b1Buffer = ByteBuffer.allocate(8);
		b1Buffer.asDoubleBuffer().put(0.0);
		outFileChannel.write(b1Buffer);
	}

	private void saveDataRecord(SparseDataRecord sdr) throws IOException {
		long endValue;
		if (sdr.endMarker) endValue = -sdr.recordNumber;
		else endValue = sdr.recordNumber;
		
		// The channel is opened and closed around every record, so no channel stays open between
		// calls.
		openOutFileChannel();
		if (outFileChannel.size() == 0) {
			// an empty output file gets its header first
			saveHeader();
		}
		outFileChannel.position(outFileChannel.size());		// each record goes after the last
			

		ByteBuffer b0Buffer = ByteBuffer.allocate(8);
		b0Buffer.asLongBuffer().put(endValue);
		outFileChannel.write(b0Buffer);
		ByteBuffer b1Buffer = ByteBuffer.allocate(8);
		b1Buffer.asDoubleBuffer().put(sdr.value);
		outFileChannel.write(b1Buffer);
		closeOutFileChannel();
	}

	private boolean openOutFileChannel() {
		if (outFileChannel != null && outFileChannel.isOpen()) return true;			// if sync point already established
		// Always names the data file with index zero, for example headerName followed by
		// '_000000000'.
		String file = basePath + headerName + '_' + String.format(fileIndexFormat, 0);
		
		// if not already there, create an empty file
		try {
			File f = new File(file);
			if (!f.exists()) {
				Path filePath = Paths.get(file);
				Path newFile = Files.createFile(filePath);
				if (newFile == null) {
					return false;
				}
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			return false;
		}
		
		try {
			outWriter = new RandomAccessFile(file, "rw");
			outFileChannel = outWriter.getChannel();
		} catch (FileNotFoundException exception) {
			exception.printStackTrace();
			return false;
		}
		return true;		
	}

	private boolean closeOutFileChannel() {
		if (outFileChannel != null && !outFileChannel.isOpen()) return true;			// if sync point already closed

		try {
			outFileChannel.close();
			outWriter.close();
		} catch (IOException exception) {
			exception.printStackTrace();
			return false;
		}
		return true;		
	}

	public void load() throws IOException {
		File header = new File(basePath + headerName + headerExtension);
		FileReader fileReader = new FileReader(header);
		BufferedReader bfr = new BufferedReader(fileReader);
		String in = bfr.readLine();
		bfr.close();
		// Everything after the first comma of the header's first line goes to ChannelInfoRecord;
		// with no comma, indexOf gives -1 and the whole line is used.
		int pos = in.indexOf(",");
		// needLoad is true only when this call created the shared map entry, so a channel already
		// open elsewhere keeps its in-memory records instead of rereading the file.
		boolean needLoad = setChannelInfoRecord(new ChannelInfoRecord(in.substring(pos + 1)));
		//
		// scan file directory and open data...
		//

		File f = new File(basePath); 
		// Matches file names whose lowercase form starts with headerName and an underscore; only
		// the count is used, because loadData always reads index zero.
		dataFiles = f.listFiles((dir, name) -> name.toLowerCase().startsWith(headerName + "_"));
		if (needLoad && dataFiles.length > 0) {
			loadData();
		}else if (dataFiles.length == 0 && dataRecordList != null) {
			dataRecordList.clear();
		}
		// if the list is empty, add a single NoValueAvailable record at record zero
		if (dataRecordList.size() == 0) {
			dataRecordList.add(new SparseDataRecord(0, ChannelInfoRecord.NoValueAvailable));
		}
	}

	private void loadData() {
		File in = new File(basePath + headerName + '_' + String.format(fileIndexFormat, 0));
		dataRecordList.clear();
		FileInputStream fis;
		try {
			fis = new FileInputStream(in);
			DataInputStream dis = new DataInputStream(fis);
			// The first long and double are the header and are discarded.
			long recNo = dis.readLong();
			double value = dis.readDouble();
			// Reads number and value pairs while bytes remain; a negative number or non-finite
			// value becomes an end marker through the record constructor.
			while (dis.available() > 0) {
				recNo = dis.readLong();
				value = dis.readDouble();
				SparseDataRecord loaded = new SparseDataRecord(recNo, value);
				if (!dataRecordList.add(loaded)) {
					// a later record with the same number replaces the earlier one
					dataRecordList.remove(loaded);
					dataRecordList.add(loaded);
				}
			}
			dis.close();
			// Slopes need at least two records.
			if (dataRecordList.size() > 1) postProcessRecordList();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the records in ascending number order and sets the slope and span between each
	 * adjacent pair.
	 */
	private void postProcessRecordList() {
		Iterator<SparseDataRecord> it = dataRecordList.iterator();
		SparseDataRecord prev = it.next();
		while (it.hasNext()) {
			SparseDataRecord curr = it.next();
			adjustPair(prev, curr);
			prev = curr;
		}
	}

	/**
	 * Every caller passes two distinct neighbouring records, so recordRange is positive. Example:
	 * prev at 10 holding 2.0 and curr at 14 holding 4.0 give range 4 and slope 0.5. prev gets
	 * forwardSlope 0.5 and spanForwards 4, and curr gets backwardsSlope -0.5 and spanBackwards 4.
	 */
	private void adjustPair(SparseDataRecord prev, SparseDataRecord curr) {
		long recordRange = curr.recordNumber - prev.recordNumber;
		double dataRange;
		// If either end is an end marker, NoValueAvailable divided by the range becomes the slope.
		if (prev.endMarker | curr.endMarker) dataRange = ChannelInfoRecord.NoValueAvailable;
		else dataRange = curr.value - prev.value;
		double slope = dataRange / (double) (recordRange);
		prev.forwardSlope = slope;
		prev.spanForwards = recordRange;
		if (slope == ChannelInfoRecord.NoValueAvailable.doubleValue())
			curr.backwardsSlope = ChannelInfoRecord.NoValueAvailable;
		else 
			curr.backwardsSlope = -slope;
		curr.spanBackwards = recordRange;
	}

	/**
	 * Recomputes both pairs around a record after it is inserted or changed; a record with no
	 * neighbour on one side is adjusted only on the other.
	 */
	private void adjustTriplet(SparseDataRecord centre) {
		SparseDataRecord left = dataRecordList.lower(centre);
		SparseDataRecord right = dataRecordList.higher(centre);
		if (left != null) adjustPair(left, centre);
		if (right != null) adjustPair(centre, right);
	}

	/**
	 * Blocks until the shared entry's single permit is free.
	 */
	private void lockData() throws InterruptedException {
		sharedLock.acquire();
	}

	private void releaseData() {
		sharedLock.release();
	}

	/**
	 * Holds the shared lock across the set change, the slope updates and the file append. Each
	 * call marks the shared record modified and appends the raw pair, even when it only updates or
	 * flags an existing record.
	 */
	public void addRecord(long recNo, double value) {
		try {
			lockData();
			try {
				setModified(true);
				SparseDataRecord newRecord = new SparseDataRecord(recNo, value);
				// An end-marker request is not inserted; it flags the closest record at or below
				// its number. With records at 0, 10 and 20, addRecord(-15, v) or addRecord(15,
				// NaN) flags record 10.
				if (newRecord.endMarker){
					SparseDataRecord closestMatch = dataRecordList.floor(newRecord);
					closestMatch.endMarker = true;	
				}
				else {
					boolean added = dataRecordList.add(newRecord);
					if (!added) {
						// record number already present: update its value
						SparseDataRecord existingRecord = null;
						// Because equality is by record number only, the set's add cannot tell
						// which stored element matched, so a linear scan finds it to update it in
						// place.
						Iterator<SparseDataRecord> it = dataRecordList.iterator();
						while (it.hasNext()) {
							SparseDataRecord element = it.next();
							if (element.recordNumber == recNo) {
								element.value = value;
								existingRecord = element;
								break;
							}
						}
						if (existingRecord != null) adjustTriplet(existingRecord);
					}
					else {
						adjustTriplet(newRecord);
					}
				}
				saveDataRecord(newRecord);
			} finally {
				releaseData();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Widens the range to the nearest record at or before start and at or after end, falling back
	 * to the first or last record. Records 0, 10, 20 and 30 with start 12 and end 25 give the
	 * inclusive subset 10, 20, 30. The probe value -1 does not matter, since records compare by
	 * number only.
	 */
	private NavigableSet<SparseDataRecord> spanOverRange(long start, long end) {
		SparseDataRecord requiredStart = new SparseDataRecord(start, -1);
		SparseDataRecord requiredEnd = new SparseDataRecord(end, -1);
		SparseDataRecord startRecord = dataRecordList.floor(requiredStart);
		SparseDataRecord endRecord = dataRecordList.ceiling(requiredEnd);
		if (startRecord == null) startRecord = dataRecordList.first();
		if (endRecord == null) endRecord = dataRecordList.last();
		NavigableSet<SparseDataRecord> retVal = dataRecordList.subSet(startRecord, true, endRecord, true);
		return retVal;
	}

	public void getData(long start, DoubleBuffer dBuffer) {
		
		// start is a record index and the limit is the number of values wanted, so the buffer
		// covers records start to end minus one.
		long end = start + dBuffer.limit();
		if (dataRecordList.isEmpty()) {
			fillValue(dBuffer, 0.0);
			dBuffer.rewind();
			return;
		}
		NavigableSet<SparseDataRecord> spanList = spanOverRange(start, end);
		dBuffer.clear();
		Iterator<SparseDataRecord> it = spanList.iterator();
		SparseDataRecord left = it.next();
		// With a single record in the span, the whole buffer is NoValueAvailable when start lies
		// before it; otherwise that record's working value is held flat.
		if (!it.hasNext() ) {
			double value;
			if (start < left.getRecordNumber()) value = ChannelInfoRecord.NoValueAvailable;
			else value = left.getAsLeftWorkingValue();
			fillValue(dBuffer, value);
			dBuffer.rewind();
			return;
		}
		long position = start;
		double valueAtPosition;
		if (start < left.getRecordNumber()) {
			// flat line placeholder for 'pre-data' time
			fillValue(dBuffer, ChannelInfoRecord.NoValueAvailable, start, left.getRecordNumber());
			position = left.getRecordNumber();
			valueAtPosition = left.getAsLeftWorkingValue();
		} else {
			// Starting inside a segment, the value is interpolated: a record at 10 holding 2.0
			// with slope 0.5, read from start 12, gives 3.0.
			if (Double.isFinite(left.getAsLeftWorkingValue())){
				valueAtPosition = left.getAsLeftWorkingValue() + left.forwardSlope * (start - left.recordNumber);
			}else
			{
				valueAtPosition = ChannelInfoRecord.NoValueAvailable;
			}
		}
		// Each pass writes the segment from left up to the next record, then restarts from that
		// record's stored value. Once the last record is reached, its working value fills whatever
		// room the buffer has left.
		while (it.hasNext()){
			position = slopeOver(dBuffer, position, valueAtPosition, end, left);
			left = it.next();
			if (it.hasNext()) valueAtPosition = left.getAsLeftWorkingValue();
			else {
				fillValue(dBuffer, left.getAsLeftWorkingValue());
				position = end;
			}
		}
		dBuffer.rewind();
	}

	private long slopeOver(DoubleBuffer dBuffer, long position, double valueAtPosition, long end, SparseDataRecord sparseDataRecord) {
		// Writes up to the next record or up to end, whichever comes first. For a record at 10
		// with span 4, position 12, value 3.0, slope 0.5 and end 20: stop is 14, so 3.0 and 3.5
		// are written and 14 is returned.
		long stop = (sparseDataRecord.recordNumber + sparseDataRecord.spanForwards) < end ? (sparseDataRecord.recordNumber + sparseDataRecord.spanForwards) : end;
		while(position < stop) {
			dBuffer.put(valueAtPosition);
			// Non-finite values, such as NoValueAvailable runs, are repeated unchanged instead of
			// being stepped.
			if (Double.isFinite(valueAtPosition)) valueAtPosition += sparseDataRecord.forwardSlope;
			position++;
		}
		return position;
	}

	private void fillValue(DoubleBuffer dBuffer, double value) {
		while (dBuffer.remaining() > 0) {
			dBuffer.put(value);
		}
	}

	/**
	 * Writes exactly end minus start copies of the value.
	 */
	private void fillValue(DoubleBuffer dBuffer, double value, long start, long end) {
		for (long i = start; i < end;i++) {
			dBuffer.put(value);
		}
	}

	public ChannelInfoRecord getChannelInfoRecord () {
		return (channelInfoRecord);
	}

	private String getMapKey(ChannelInfoRecord channelInfoRecord) {
		// Lowercasing makes the name:group key case-insensitive, so opens of one channel with
		// different letter case share a single entry.
		return channelInfoRecord.name.toLowerCase() + ":" + channelInfoRecord.getGroup().toLowerCase();
	}

	/**
	 * Returns true only when this call created the map entry, which tells load to read the data
	 * file.
	 */
	private boolean setChannelInfoRecord(ChannelInfoRecord channelInfoRecord) {
		// here we need to 'lock' the sparse data set against any other reads/refreshes...
		String mapKey = getMapKey(channelInfoRecord);
		boolean retVal = false;
		if (channelInfoDataMap.containsKey(mapKey)) {
			try {
				MapSharedDataEntry me = channelInfoDataMap.get(mapKey);
				// Acquiring waits for any current holder, such as addRecord or saveTo on another
				// instance, before this instance adopts the shared record, set and semaphore.
				// releaseData then frees the permit through the adopted semaphore.
				me.lockSemaphore.acquire();
				this.channelInfoRecord = me.channelInfoRecord;
				dataRecordList = me.dataRecordList;
				sharedLock = me.lockSemaphore;
				retVal = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finally {
				releaseData();
			}
		} else {
			MapSharedDataEntry msde = new MapSharedDataEntry();
			try {
				msde.lockSemaphore.acquire();
				msde.channelInfoRecord = channelInfoRecord;
				// The empty SparseDataRecord serves only as the comparator, ordering the set by
				// record number.
				msde.dataRecordList = new ConcurrentSkipListSet<SparseDataRecord>(new SparseDataRecord());
				channelInfoDataMap.put(mapKey, msde);
				this.channelInfoRecord = msde.channelInfoRecord;
				this.channelInfoRecord.setMaxLowerLimit(1.0);
				dataRecordList = msde.dataRecordList;
				sharedLock = msde.lockSemaphore;
				retVal = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				msde.lockSemaphore.release();
			}
		}
		return retVal;
	}

	public boolean isModified() {
		// The flag lives on the shared ChannelInfoRecord, so every instance on the channel sees a
		// change made through any of them.
		return channelInfoRecord.sparseDataModified;
	}
	public void setModified(boolean modified) {
		channelInfoRecord.sparseDataModified = modified;
	}

	/**
	 * Dropping the map entry makes the next SparseDataSet opened on this channel create a new
	 * entry and reload from disk; this instance's set reference becomes null.
	 */
	public void clear() {
		String mapKey = getMapKey(channelInfoRecord);
		if (channelInfoDataMap.containsKey(mapKey)) {
			channelInfoDataMap.remove(mapKey);
		}
		dataRecordList = null;
	}

	/**
	 * Writes the widened span renumbered so that rangeStart becomes record zero; with rangeStart
	 * 100, record 130 is saved as 30. Records below rangeStart are dropped, while one record at or
	 * past rangeEnd can still be written.
	 */
	public void saveTo(String path, long rangeStart, long rangeEnd) {
		try {
			lockData();
			NavigableSet<SparseDataRecord> saveSet = spanOverRange(rangeStart, rangeEnd);
			DataOutputStream dos = null;
			try {
				File file = new File(path + headerName + '_' + String.format(fileIndexFormat, 0));
				FileOutputStream fos = new FileOutputStream(file);
				dos = new DataOutputStream(fos);
				saveHeader(dos);
				if (saveSet.first().recordNumber < rangeStart) {
					// span begins before the range: add a single NoValueAvailable pre-record at zero
					SparseDataRecord out = new SparseDataRecord(0L, ChannelInfoRecord.NoValueAvailable);
					saveDataRecord(dos, out);
				}
				for (SparseDataRecord sdr : saveSet) {
					if (sdr.recordNumber >= rangeStart) {
						// Copies are renumbered so the shared records keep their own numbers; end
						// markers survive through saveDataRecord's negation.
						SparseDataRecord out = new SparseDataRecord(sdr);
						out.recordNumber -= rangeStart;
						saveDataRecord(dos, out);
					}
				}
				dos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				releaseData();
			}
			
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

	}

}
