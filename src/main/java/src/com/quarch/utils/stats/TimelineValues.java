package src.com.quarch.utils.stats;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.pairs.DoubleDoublePair;
import src.com.quarch.utils.pairs.IntIntPair;

/**
 * Reduces each timeline's bins to a screen-width envelope of min/max pairs, and places the
 * timeline file at recordingDir/timeline/tl.dat.
 */
public class TimelineValues {
	
	private final String tlDir = "timeline";
	private final String tlFileName = "tl.dat";
	/**
	 * true makes saveToFile use the text writer; false uses the binary one.
	 */
	private boolean isTextStatsFile = true; // otherwise binary

	// Get minimum and maximum values out of the the StatsBins matrix
	// but reduced to a screenWidth -sized array
	public Map<String,DoubleDoublePair[]> screenTimelineValues(int screenWidth) {
		Map<String,DoubleDoublePair[]> screenValues = new HashMap<>();
		Map<String,ChannelRecord> channelRecords = CacheStats.getInstance().getChannelStats();
		Iterator<Map.Entry<String, ChannelRecord>> it = channelRecords.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, ChannelRecord> entry = it.next();
			String cirKey = entry.getKey();
			String type = CacheStats.getInstance().typeFromKey(cirKey);
			// Only "tl" channels are kept. The cast below throws ClassCastException if such an
			// entry is not a ChannelTimeline.
			if( ! type.equals("tl") ) {
				continue;
			}
			ChannelTimeline chTimeline = (ChannelTimeline) entry.getValue();
			
			// Get the min and max values for each timeline
			StatsBins chStatsBins = chTimeline.getBins();
			List<DoubleDoublePair> chStatsBinsValues = new ArrayList<DoubleDoublePair>();
			Iterator<StatsBin> jt = chStatsBins.iterator();
			while( jt.hasNext() ) {
				StatsBin chStatsBin = jt.next();
				double min = chStatsBin.min();
				double max = chStatsBin.max();
				DoubleDoublePair minmax = new DoubleDoublePair(min, max);
				chStatsBinsValues.add(minmax);
			}
			
			// reduce the size of that array to a screenSize - array for basic screen display
			DoubleDoublePair[] compressedValues = reduce(chStatsBinsValues, screenWidth);
			
			// add this array to the map of reduced timelines (for screen display)
			screenValues.put(cirKey, compressedValues);
		}
		return screenValues;
	}

	
	// Get minimum and maximum values out of the the StatsBins matrix
	// but reduced to a screenWidth -sized array
	public Map<String,DoubleDoublePair[]> screenTimelineValues_from_bins(int screenWidth) {
		Map<String,DoubleDoublePair[]> screenValues = new HashMap<>();
		Map<String,ChannelRecord> channelRecords = CacheStats.getInstance().getChannelStats();
		Iterator<Map.Entry<String, ChannelRecord>> it = channelRecords.entrySet().iterator();
			
		while(it.hasNext()) {
			Map.Entry<String, ChannelRecord> entry = it.next();
			String cirKey = entry.getKey();
			ChannelRecord chlRecord = entry.getValue();
			
			// Get the min and max values for each timeline
			StatsBins chStatsBins = chlRecord.getBins();
			List<DoubleDoublePair> chStatsBinsValues = new ArrayList<DoubleDoublePair>();
			Iterator<StatsBin> jt = chStatsBins.iterator();
			while( jt.hasNext() ) {
				StatsBin chStatsBin = jt.next();
				
				double min = chStatsBin.min();
				double max = chStatsBin.max();
				DoubleDoublePair minmax = new DoubleDoublePair(min, max);
				
				chStatsBinsValues.add(minmax);
			}
			
			// reduce the size of that array to a screenSize - array for basic screen display
			DoubleDoublePair[] compressedValues = reduce(chStatsBinsValues, screenWidth);
			
			// add this array to the map of reduced timelines (for screen display)
			screenValues.put(cirKey, compressedValues);
		}
			
		return screenValues;
	}
	
	
	/**
	 * The result always has compressedSize slots. Each slot covers the inclusive index range given
	 * by array2IndexRanges and keeps the lowest min and the highest max. For example, bins (1,5)
	 * and (2,9) in one slot give (1,9).
	 */
	private DoubleDoublePair[] reduce(List<DoubleDoublePair> values, int compressedSize) {
		DoubleDoublePair[] compressedValues = new DoubleDoublePair[compressedSize];
		int numValues = values.size();
		IntIntPair[] valuesRanges = Utilities.array2IndexRanges(compressedSize, numValues);
		for(int i=0; i<compressedSize; i++) {
			IntIntPair lrPair = valuesRanges[i];
			int ileft = lrPair.getP();
			int iright = lrPair.getQ();
			// If a range holds no bins, the slot keeps these bounds, so its min ends up above its
			// max.
			double compressedMin = Double.MAX_VALUE;
			double compressedMax = -Double.MAX_VALUE;
			for(int j=ileft; j<=iright; j++) {
				DoubleDoublePair pair = values.get(j);
				compressedMin = Math.min(compressedMin, pair.getP());
				compressedMax = Math.max(compressedMax, pair.getQ());
			}
			DoubleDoublePair compressedPair = new DoubleDoublePair(compressedMin, compressedMax);
			compressedValues[i] = compressedPair;
		}
		return compressedValues;
	}
	
	/**
	 * Returns false for a null recordingDir, or when the directory or file cannot be created.
	 */
	public boolean saveToFile(File recordingDir) {
		File tlFile = tlFile(recordingDir);
		if(tlFile == null) {
			return false;
		}
		
		boolean created, saveOK = false;
		
		if(tlFile!=null && !tlFile.exists()) {
			try {
				File tlDir = tlDir(recordingDir);
				if(!tlDir.exists()) {
					created = tlDir.mkdirs();
					if(!created) {
						return false;
					}
				}
				created = tlFile.createNewFile();
				if(!created) {
					return false;
				}
			} catch (IOException exception) {
				return false;
			}
		}
		
		// truncate existing tlFile
		RandomAccessFile raf;
		// The file is emptied so that a shorter write leaves no stale tail. A failure here is only
		// printed, and saving carries on.
		try {
			raf = new RandomAccessFile(tlFile, "rw");
			raf.setLength(0L);
			raf.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		
		if(isTextStatsFile) {
			saveOK = saveToFile_text(tlFile);
		} else {
			saveOK = saveToFile_binary(tlFile);
		}
		return saveOK;
	}
	
	private boolean saveToFile_text(File statsFile) {
		return false;
	}

	
	private boolean saveToFile_binary(File statsFile) {
		return false;
	}
	
	public File tlDir(File recordingDir) {
		if(recordingDir == null) return null;
		
		// Built from the absolute path, so the result does not depend on the working directory.
		File stDir = new File(recordingDir.getAbsoluteFile() + File.separator + tlDir);
		return stDir;
	}
	
	public File tlFile(File recordingDir) {
		if(recordingDir == null) return null;
		
		File statsFile = new File(recordingDir.getAbsoluteFile() + File.separator + tlDir + File.separator +  tlFileName);
		return statsFile;
	}
	
}
