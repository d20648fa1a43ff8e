package src.com.quarch.utils.stats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One StatsRanges per cirKey; each holds that channel's cached ranges, keyed by exact start and
 * end record numbers.
 */
public class CacheStatsRange {
	// Caches the stats for ranges of channel records in a recording.
	//
	// The cacheStatsRanges keeps track of the channel ranges and the stats for those ranges.
	// One or more ranges can be associated with each cirKey (group:name:type) key.
	//
	// Operations:
	// 	* add a range of stats for an individual channel
	//	* add a range of stats for several channels
	//	* get stats for a channel / range
	//	* get stats for all channels for a range
	//  * load the cache of stats from stats-range.dat
	//  * save the cache of stats to stats-range.dat
	
	
	private Map<String, StatsRanges> cacheStatsRanges;		// all the cached ranges for all channels 
	private final String versionNumber = "1.0";
	private final String statsDir = "stats";
	private final String statsRangeFileName = "stats-range.dat";
	private boolean isTextStatsRangeFile = true;			// text format is default; else binary
	private File recordingDir;								// root directory of the recording
	private String errorMsg;

	
	public CacheStatsRange() {
		initialise();
	}

	private void initialise() {
		cacheStatsRanges = new ConcurrentHashMap<String, StatsRanges>();		// concurrent version to allow addition / removal from different threads
	}

	/**
	 * A range already cached for this cirKey, as judged by StatsRanges.contains, is ignored, so
	 * the first stats cached for a range are kept.
	 */
	public void cache(String cirKey, StatsProperties statsProperties, long startRecNo, long endRecNo) {
		// append one stats range for one cirKey channel record:
		//   - if a StatsRanges (of cirKey, StatsRange(s)) exists then add the range to it
		//   - if a StatsRanges does not exist then create it and then add the range
		// a range that is already cached is not replaced
		StatsRanges statsRanges = cacheStatsRanges.get(cirKey);
		if (statsRanges == null) {
			// no stats for this cirKey yet; create and add a new StatsRanges
			statsRanges = new StatsRanges(cirKey);
			cacheStatsRanges.put(cirKey, statsRanges);
		}
		// add the stats for the range to the ranges
		RecordNumberRange recordNumberRange = new RecordNumberRange(startRecNo, endRecNo);
		boolean containsRange = statsRanges.contains(recordNumberRange);
		if (containsRange) {
			// cirKey already has the range; do not re-cache
			return;
		}
		// range not yet cached
		StatsRange statsRange = new StatsRange(cirKey, statsProperties, startRecNo, endRecNo);
		statsRanges.addStatsRange(recordNumberRange, statsRange);
		
	}
	
	/**
	 * Every channel in the map is cached under the same start and end; an empty map caches
	 * nothing.
	 */
	public void cache(Map <String, StatsProperties> stats, long startRecNo, long endRecNo) {
		// append all the stats for a particular range
		String cirKey;
		StatsProperties statsProperties;
		for (Map.Entry<String, StatsProperties> entry : stats.entrySet()) {
			cirKey = entry.getKey();
			statsProperties = entry.getValue();
			// add the stats properties for one cirKey, startRecNo, endRecNo 
			cache(cirKey, statsProperties, startRecNo, endRecNo);
		}
	}
	
	/**
	 * Lookup is by the exact startRecNo/endRecNo pair, not by overlap; returns null if either the
	 * channel or that exact range is not cached.
	 */
	public StatsProperties stats(String cirKey, long startRecNo, long endRecNo) {
		// get cached stats for a specific cirKey channel record that was recorded for one specific range 
		StatsRanges statsRanges = cacheStatsRanges.get(cirKey);
		if (statsRanges == null) return null;
		
		Map<RecordNumberRange, StatsRange> cirStats = statsRanges.getStatsRanges();
		
		// see if the range exists yet
		RecordNumberRange recordNumberRange = new RecordNumberRange(startRecNo, endRecNo);
		StatsRange cirStatsRange = cirStats.get(recordNumberRange);
		if (cirStatsRange == null) return null;
		
		StatsProperties channelsStats = cirStatsRange.statsProperties;
		return channelsStats;
	}
	
	/**
	 * Returns a new map on every call; channels lacking this exact range are left out, so an empty
	 * map means nothing is cached for it.
	 */
	public Map<String, StatsProperties> stats(long startRecNo, long endRecNo) {
		// get the cached stats for all the channels for one specific range
		
		// for each channel key, get the stats (null if none)
		Map<String, StatsProperties> channelsStats = new HashMap<String, StatsProperties>();
		
		StatsProperties statsProperties;
		for (Map.Entry<String, StatsRanges> entry : cacheStatsRanges.entrySet()) {
			String cirKey = entry.getKey();
			statsProperties = stats(cirKey, startRecNo, endRecNo);
			if (statsProperties != null) channelsStats.put(cirKey, statsProperties);
		}
		// only cirKeys that have stats for the range are added
		
		return channelsStats;
		}
	
	public void setTextStatsFile(boolean isTextStatsFile) {
		this.isTextStatsRangeFile = isTextStatsFile;
	}

	public File getRecordingDir() {
		return recordingDir;
	}

	public void setRecordingDir(File recordingDir) {
		this.recordingDir = recordingDir;
	}

	public void setRecordingDir(String recordingDir) {
		this.recordingDir = new File(recordingDir);
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Returns <recordingDir>/stats, or null while no recording directory has been set.
	 */
	public File statsDir() {
		if (recordingDir == null) return null;
		
		File stDir = new File(recordingDir.getAbsoluteFile() + File.separator + statsDir);
		return stDir;
	}
	
	/**
	 * For example, recording dir /data/rec1 gives /data/rec1/stats/stats-range.dat.
	 */
	public File statsRangeFile() {
		if (recordingDir == null) return null;
		
		File statsFile = new File(recordingDir.getAbsoluteFile() + File.separator + statsDir +
								  File.separator + statsRangeFileName);
		return statsFile;
	}
	
	public boolean isStatsRangeFile() {
		File statsFile = statsRangeFile();
		return statsFile != null && statsFile.exists();
	}
	
	/**
	 * The cache is cleared before the directory check, so with no recording dir it ends up empty
	 * and errorMsg stays "OK". Load failures show only in errorMsg.
	 */
	public void loadFromFile() {
		errorMsg = "OK";	// assume OK unless otherwise...
		
		cacheStatsRanges.clear();
		File statsRangeFile = statsRangeFile();
		// check recordingDir has been set...
		if (statsRangeFile == null) return;
		if (isTextStatsRangeFile) {
			load_text(statsRangeFile);
		} else {
			load_binary(statsRangeFile);
		}
		
	}
	
	private boolean load_text(File statsRangeFile) {
		// stats-range.dat for the stats range
		errorMsg = "OK";	// assume OK unless otherwise...
		
		try {
			FileInputStream fstream = new FileInputStream(statsRangeFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			String line;
			int lineCounter = 0;		// 0 = expecting header version; 1 = expecting column labels; then data lines...
			LineProperties lineProperties;
			while ((line = br.readLine()) != null) {
				// process the lines
				if (lineCounter == 0) {
					// Version="...."
					extractHeaderVersion(line);
					lineCounter = 1;
					continue;
				} else if (lineCounter == 1) {
					// cirKey, startRecNo, endRecNo, count, min, max, mean, rms, sum, sumSqs, integral
					extractHeaderColumnsLabels(line);
					lineCounter = 2;
					continue;
				}
				// add one line
				lineProperties = extractLineProperties(line);
				linePropertiesToCache(lineProperties);
				lineCounter += 1;
			}
			br.close();
			fstream.close();
		} catch (IOException exception) {
			exception.printStackTrace();
			errorMsg = "IOException when loading " + statsRangeFileName + "; exception: " + exception.getMessage();
			return false;
		}
		return true;
	}
	
	private boolean load_binary(File statsRangeFile) {
		// binary format not implemented
		errorMsg = "OK";	// assume OK unless otherwise...
		
		return true;
	}

	/**
	 * Returns false without setting errorMsg when no recording dir is set or the directory or file
	 * cannot be created; errorMsg is set only by the text writer.
	 */
	public boolean saveToFile() {
		File statsRangeFile = statsRangeFile();
		// check recordingDir has been set...
		if (statsRangeFile == null) return false;
		
		if (statsRangeFile != null && !statsRangeFile.exists()) {
		    // create the file
		    try {
		        // any sub-directories
		        File statsDir = statsDir();
		        if (!statsDir.exists()) {
		        	boolean created = statsDir.mkdirs();
		        	if (!created) return false;
		        }
		        boolean created = statsRangeFile.createNewFile();  // statsRangeFile
		        if (!created) return false;
		    } catch (IOException exception) {
		    	return false;
		    }
		}
		
		// reset to 0 bytes in size
		try {
			// The file is emptied before writing, so a failure while writing leaves it empty or
			// partly written.
			RandomAccessFile raf = new RandomAccessFile(statsRangeFile, "rw");
			raf.setLength(0);
			raf.close();
		} catch (IOException exception) {
			exception.printStackTrace();
			return false;
		}
		
		boolean saveOK;
		if (isTextStatsRangeFile) {
			saveOK = saveToFile_text(statsRangeFile);
		} else {
			saveOK = saveToFile_binary(statsRangeFile);
		}
		return saveOK;
	}
	
	private boolean saveToFile_text(File statsRangeFile) {
		// Text file version; e.g. <recordingDir>/stats/stats-range.dat
		
		errorMsg = "OK";	// assume OK unless otherwise...
		
		try {
			FileOutputStream fos = new FileOutputStream(statsRangeFile);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));

			// write header
			String header = headerString();
			writer.write(header);
			writer.newLine();
			
			// write the stats lines...
			StatsRanges chStats;
			List<String> chLines;
			String chLine;
			// Channel order follows map iteration and may differ between saves; loading does not
			// depend on line order.
			for (Map.Entry<String, StatsRanges> entry : cacheStatsRanges.entrySet()) {
				chStats = entry.getValue();
				chLines = chStats.fileLines();
				for (int i = 0; i < chLines.size(); i++) {
					chLine = chLines.get(i);
					writer.write(chLine);
					writer.newLine();
				}
			}
			
			writer.close();
			fos.close();
		} catch (FileNotFoundException exception) {
			exception.printStackTrace();
			errorMsg = "FileNotFoundException exception: " + exception.getMessage();
			return false;
		} catch (IOException exception) {
			exception.printStackTrace();
			errorMsg = "IOException saving " + statsRangeFileName + "; exception: " + exception.getMessage();
			return false;
		}
		return true;
	}

	private boolean saveToFile_binary(File statsRangeFile) {
		// binary format not implemented
		
		errorMsg = "OK";	// assume OK unless otherwise...
		
		return true;
	}

	/**
	 * Two lines joined by "\n"; the caller's newLine() ends the second. Output: Version="1.0",
	 * then the column label line.
	 */
	private String headerString() {
		// Version="1.0"
		// cirKey,startRecNo,endRecNo,count,min,max,mean,rms,sum,sumSqs,integral
		StringBuilder sb;
		sb = new StringBuilder();
		sb.append("Version=\"").append(versionNumber).append("\""); sb.append("\n");
		sb.append("cirKey,startRecNo,endRecNo,count,min,max,mean,rms,sum,sumSqs,integral");
		String header = sb.toString();
		return header;
	}
	
	/**
	 * Takes the text between the first two quotes after Version=, e.g. Version="1.0" gives 1.0.
	 * Neither a missing nor a different version stops the load.
	 */
	private void extractHeaderVersion(String header) {
		String versionNumber = null;;
		int firstQuotes, secondQuotes;
		int versionNumberIndex = header.indexOf("Version=");
		if (versionNumberIndex != -1) {
			firstQuotes = header.indexOf('"', versionNumberIndex + "Version=".length());
			if (firstQuotes != -1) {
				secondQuotes = header.indexOf('"', firstQuotes+1);
				if (secondQuotes != -1) {
					versionNumber = header.substring(firstQuotes+1, secondQuotes);
				}
			}
		}
		if (versionNumber == null) return;		// header not passed in correct Version="..." format
		
		// Version=current string - all ok
		if (versionNumber.equals(this.versionNumber)) {};
	}
	
	/**
	 * Labels are not used; fields are read by position. A line without "cirKey" makes indexOf
	 * return -1 and substring throw.
	 */
	private void extractHeaderColumnsLabels(String header) {
		int cirKeyIndex = header.indexOf("cirKey");
		String colHeaders = header.substring(cirKeyIndex);
		String[] colHeaderTokens = colHeaders.split(",");
	}
	
	/**
	 * Field positions follow headerString: 0 cirKey, 1 startRecNo, 2 endRecNo, 3 count, 4 to 10
	 * min, max, mean, rms, sum, sumSqs, integral.
	 */
	private LineProperties extractLineProperties(String line) {
		String[] tokens = line.split(",");
		LineProperties lineProperties = new LineProperties();
		lineProperties.cirKey = tokens[0];
		lineProperties.startRecNo = Long.parseLong(tokens[1]);
		lineProperties.endRecNo = Long.parseLong(tokens[2]);
		lineProperties.count = Long.parseLong(tokens[3]);
		lineProperties.min = Double.parseDouble(tokens[4]);
		lineProperties.max = Double.parseDouble(tokens[5]);
		lineProperties.mean = Double.parseDouble(tokens[6]);
		lineProperties.rms = Double.parseDouble(tokens[7]);
		lineProperties.sum = Double.parseDouble(tokens[8]);
		lineProperties.sumSqs = Double.parseDouble(tokens[9]);
		lineProperties.integral = Double.parseDouble(tokens[10]);
		return lineProperties;
	}
	
	/**
	 * Unlike cache(), there is no contains check here, so a repeated line for the same range is
	 * passed to addStatsRange as well.
	 */
	private void linePropertiesToCache(LineProperties lineProperties) {
		String cirKey = lineProperties.cirKey;
		
		StatsRanges chStats = cacheStatsRanges.get(cirKey);
		if (chStats == null) {
			// set up new file range entry
			chStats = new StatsRanges(cirKey);
			StatsProperties statsProperties = new StatsProperties(lineProperties);
			StatsRange statsRange = new StatsRange(cirKey, statsProperties, lineProperties.startRecNo, lineProperties.endRecNo);
			chStats.addStatsRange(lineProperties.startRecNo, lineProperties.endRecNo, statsRange);
			cacheStatsRanges.put(cirKey, chStats);
		} else {
			// file range entry already exists
			StatsProperties statsProperties = new StatsProperties(lineProperties);
			StatsRange statsRange = new StatsRange(cirKey, statsProperties, lineProperties.startRecNo, lineProperties.endRecNo);
			chStats.addStatsRange(lineProperties.startRecNo, lineProperties.endRecNo, statsRange);
		}
	}
	
}
