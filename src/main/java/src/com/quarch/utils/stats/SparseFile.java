/*
 * Reads one channel's sparse recording: a text header file and a binary data file beside it. The
 * constructor takes the first header line and splits it on commas to get the channel name, units
 * and group. It also works out the data file path and whether that file exists. loadData reads
 * pairs of a long record number and a double value into a set kept in record-number order. It then
 * turns each infinite-valued record into an end-marker flag on the record before it.
 * getDataRecordList has content only after loadData has run.
 */
package src.com.quarch.utils.stats;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

import sparseData.SparseDataRecord;

import src.com.quarch.utils.Utilities;

/**
 * Sparse file in memory.
 * Read file, process data points
 */
public class SparseFile {
	
	public File   hdrFile;
	public File   dataFile;
	public boolean hasDataFile;
	
	public String header;
	
	public String channelName;
	public String channelGroup;
	public String units;
	
	
	/**
	 * Ordered by record number alone, so the set holds at most one record per number; the
	 * concurrent set also lets filterOutEndMarkers remove entries while it iterates.
	 */
	private NavigableSet<SparseDataRecord> dataRecordList = new ConcurrentSkipListSet<SparseDataRecord>(new SparseDataRecordComparator());

	public SparseFile(File hdrFile) {
		initialise(hdrFile);
	}
	
	private void initialise(File hdrFile) {
		// With a null file every field keeps its default.
		if (hdrFile == null) {
			return;
		}
		
		this.hdrFile = hdrFile;
		
		String parentDir = hdrFile.getParent();
		String fileName = Utilities.filenameNoExtension(hdrFile.getName());
		// For a header named chan.hdr this builds chan_000000000 in the same folder, taking the
		// base name from Utilities.filenameNoExtension.
		String dataFileName = fileName + "_000000000";
		
		dataFile = new File(parentDir + File.separator + dataFileName);
		
		hasDataFile = false;
		if (dataFile.exists()) {
			hasDataFile = true;
		}
		
		readHeader();
	}
	
	private void readHeader() {	
		try {
			RandomAccessFile raf = new RandomAccessFile(hdrFile, "r");
			
			header = raf.readLine();
			
			raf.close();
		} catch (IOException exception ) {
			exception.printStackTrace();
		}
		
		// The name, units and group sit in fields 1, 3 and 4, so the line needs at least five
		// fields.
		String[] tokens = header.split(",");
		
		channelName = tokens[1];
		units = tokens[3];
		channelGroup = tokens[4];		
	}	
	
	public void loadData() {
		// Clearing first keeps a reload from mixing in records from an earlier read.
		dataRecordList.clear();
		
		try {
			FileInputStream fis = new FileInputStream(dataFile);
			DataInputStream dis = new DataInputStream(fis);
			
			/*
			 * Read all data
			 */
			long recNo = dis.readLong();
			double value = dis.readDouble();
			
			while(dis.available() > 0) {
				recNo = dis.readLong();
				value = dis.readDouble();
				
				// a later record with the same number replaces the earlier one
				SparseDataRecord loaded = new SparseDataRecord(recNo, value);
				// add returns false when a record with this number is already present; the
				// comparator lets remove find it by number, and the new record then takes its
				// place.
				if (!dataRecordList.add(loaded)) {
					dataRecordList.remove(loaded);
					dataRecordList.add(loaded);
				}
			}
			
			dis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		filterOutEndMarkers();
	}
	
	private void filterOutEndMarkers() {
		Iterator<SparseDataRecord> it = dataRecordList.iterator();
		while(it.hasNext()) {
			SparseDataRecord sparseDataRecord = it.next();
			
			double value = sparseDataRecord.getValue();
			// An infinite value in the data marks where the run of the preceding record ends.
			if (Double.isInfinite(value)) {
				// set end marker flag
				// get closest previous record
				SparseDataRecord closestMatch = dataRecordList.lower(sparseDataRecord);
				if (closestMatch != null) {
					closestMatch.setEndMarker(true);
					dataRecordList.remove(sparseDataRecord);
				}
			}
		}
	}

	/**
	 * Returns the live set, so callers see later loads and removals.
	 */
	public NavigableSet<SparseDataRecord> getDataRecordList() {
		return dataRecordList;
	}	

	/**
	 * Comparator class for sorting
	 */
	private class SparseDataRecordComparator implements Comparator<SparseDataRecord> {
	    /**
	     * Compare instances by record number.
	     */
	    @Override
	    public int compare(SparseDataRecord o1, SparseDataRecord o2){
	    	long recNo1 = o1.getRecordNumber();
	    	long recNo2 = o2.getRecordNumber();

	        return Long.compare(recNo1, recNo2);
	    }
	}
}
