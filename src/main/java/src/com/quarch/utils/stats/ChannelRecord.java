package src.com.quarch.utils.stats;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses decide how values reach the bins; file reads assume the data file holds consecutive
 * 8-byte doubles, one per record, starting at the first bin's record.
 */
public abstract class ChannelRecord {
	// Holds the channel info record, the channel data file and the stats bins for a channel
	// for use in calculations etc.
	// Values are added through the abstract addValue() / addValues() methods; stats for a range
	// can be taken from the bins or calculated directly from the channel data file.
	
	
	protected ChannelInfoRecord cir;
	protected File cirDataFile;
	protected RandomAccessFile raf;
	protected FileChannel fileChannel;		// RandomAccessFile file channel for cirDataFile
	protected boolean fileChannelInitialised;
	
	protected StatsBins bins;
	
	protected String cirKey;	// used by parent CacheStats if this ChannelStats is in cache
	
	
	/**
	 * A missing data file is only printed. The record is still built with fileChannelInitialised
	 * false, and statsFromFile later tries to locate the file.
	 */
	public ChannelRecord(ChannelInfoRecord cir, File cirDataFile) {
		// on the base of channelInfoRecord and the cirDataFile, initialise a StatsBins()
		// and initialise the cirKey with cir
		this.cir = cir;
		this.cirDataFile = cirDataFile;
		
		// Open a file channel for this class and set up bins...
		fileChannelInitialised = false;
		try {
			if (cirDataFile != null) {
				raf = new RandomAccessFile(cirDataFile, "r");
				fileChannel = raf.getChannel();
				fileChannelInitialised = true;
			}
		} catch (FileNotFoundException exception) {
			exception.printStackTrace();
		}
		
		cirKey = cirKey(cir);
		
		// Bins are built inside the superclass constructor, so StatsBins receives this before any
		// subclass constructor code has run.
		bins = new StatsBins(this);
	}
	
	/**
	 * Uses the given key as is, so it need not follow the group:name:type form built by
	 * cirKey(cir).
	 */
	public ChannelRecord(ChannelInfoRecord cir, String cirKey, File cirDataFile) {
		this.cir = cir;
		this.cirDataFile = cirDataFile;
		
		// Open a file channel for this class and set up bins...
		fileChannelInitialised = false;
		try {
			if (cirDataFile != null) {
				raf = new RandomAccessFile(cirDataFile, "r");
				fileChannel = raf.getChannel();
				fileChannelInitialised = true;
			}
		} catch (FileNotFoundException exception) {
			exception.printStackTrace();
		}
		
		this.cirKey = cirKey;
		
		bins = new StatsBins(this);
	}

	public String cirKey() {
		return cirKey;
	}
	
	public ChannelInfoRecord getCir() {
		return cir;
	}

	public ChannelSourceType getChannelSourceType() {
		return cir.getChannelSourceType();
	}

	public double getDt_nS() {
		return cir.getSampleTime_nS();
	}

	/**
	 * e.g. 250000 nS gives 0.00025 s.
	 */
	public double getDt_S() {
		return getDt_nS() / 1e9;
	}
	
	public File getCirDataFile() {
		return cirDataFile;
	}
	
	public boolean setCirDataFile(String cirDataFile) {
		return setCirDataFile(new File(cirDataFile));
	}

	/**
	 * cirDataFile is updated even when opening fails; in that case fileChannelInitialised stays
	 * false and false is returned.
	 */
	public boolean setCirDataFile(File cirDataFile) {
		this.cirDataFile = cirDataFile;
		
		fileChannelInitialised = false;
		try {
				raf = new RandomAccessFile(cirDataFile, "r");
				this.fileChannel = raf.getChannel();
				fileChannelInitialised = true;
		} catch (FileNotFoundException exception) {
			return false;
		}
		return true;
	}

	public boolean isFileChannelInitialised() {
		return fileChannelInitialised;
	}

	public StatsBins getBins() {
		return bins;
	}

	public void setBins(StatsBins bins) {
		this.bins = bins;
	}

	public int getBinSize() {
		return bins.getBinSize();
	}

	public void setBinSize(int binSize) {
		bins.setBinSize(binSize);
	}
	
	public StatsBin findBinFromStartRecNo(long startRecNo) {
		return bins.findBinFromStartRecNo(startRecNo);
	}

	/**
	 * Closing raf also closes its channel, so the isOpen check normally skips the second close.
	 */
	public synchronized void close() {
		// clears out the bins...
		bins.clear();
		try {
			if (raf != null) {
				raf.close();
			}
			if (fileChannel != null && fileChannel.isOpen()) {
				fileChannel.close();
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns a new list, so caller changes do not reach the list returned by bins.
	 */
	public List<String> fileStatsBinsLines() {
		// used for generating the file lines for writing to the StatsBinsFile
		List<String> lines = new ArrayList<String>();
		
		List<String> binsLines = bins.fileStatsBinsLines();
		for (int i = 0; i < binsLines.size(); i++) {
			String binsLine = binsLines.get(i);
			lines.add(binsLine);
		}
		return lines;
	}

	public ByteBuffer fileStatsBinBuffer() {
		// used for generating the file buffer for writing to the StatsBinsFile
		
		ByteBuffer binsBuffer = bins.fileStatsBinBuffer();
		return binsBuffer;
	}

	/**
	 * Reads 1024 doubles (8192 bytes) per pass; e.g. a 10000-byte file gives 1024 values, then
	 * 226. Trailing bytes short of 8 are not added.
	 */
	public boolean generateFileFromExistingRecording() {
		// fills the bins from an existing data file; reads up to the size the file
		// channel had when reading started
		bins.clear();
		if (fileChannel == null) return false;		// no channel data file opened
		try {
			// set up and fill a buffer from the file and use that to add the values
			long fileChannelBytes = fileChannel.size();
			int numValues = 1024;
			double[] values = new double[numValues];
			ByteBuffer bBuffer = ByteBuffer.allocate(numValues * 8);		// 8 bytes = 1 double
			long filePosition = 0;		// read from the start of the file
			int bytesRead;		// may be less !
			int numValuesRead;
			boolean keepReading = true;
			long totalBytesRead = 0;
			while(keepReading) {
				// A positional read does not move the channel's own position.
				bytesRead = fileChannel.read(bBuffer, filePosition);
				if (bytesRead < 0) break;		// end of file
				numValuesRead = (int) (bytesRead / 8);
				bBuffer.rewind();
				bBuffer.asDoubleBuffer().get(values, 0, numValuesRead);
				addValues(values, numValuesRead);
				totalBytesRead += bytesRead;
				// Stops at the size taken before reading, so values appended meanwhile are not
				// added.
				if (totalBytesRead >= fileChannelBytes) keepReading = false;
				filePosition += bytesRead;
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			return false;
		}
		return true;
	}
	
	abstract public boolean addValue(double value);

	abstract public boolean addValues(double[] values);

	abstract public boolean addValues(double[] values, int numValues);

	abstract public boolean addValue(long recNo, double value, boolean endMarker);

	public long count() {
		return bins.count();
	}
	
	public double min() {
		return bins.min();
	}
	
	public double max() {
		return bins.max();
	}
	
	public double mean() {
		return bins.mean();
	}
	
	public double rms() {
		return bins.rms();
	}
	
	public double sum() {
		return bins.sum();
	}
	
	public double sumSqs() {
		return bins.sumSqs();
	}
	
	public double integral() {
		return bins.integral();
	}
	
	public long startRecNo() {
		return bins.firstBinStartRecNo();
	}
	
	public long endRecNo() {
		return bins.lastBinEndRecNo();
	}
	
	public StatsProperties stats(long startRecNo, long endRecNo) {
		// stats for the range (recording record numbers) taken from the bins
		
		StatsProperties statsProperties = bins.stats(startRecNo, endRecNo);
		return statsProperties;
	}

	public StatsProperties statsForRange(long startRecNo, long endRecNo) {
		// stats for the range calculated from the values in the channel data file

		StatsProperties statsProperties = statsFromFile(startRecNo, endRecNo);

		return statsProperties;
	}
	
	/**
	 * The byte offset is relative to the first bin: first record 100, range 150..159 gives offset
	 * 400 and 10 values. The bins must hold at least one bin.
	 */
	private StatsProperties statsFromFile(long startRecNo, long endRecNo) {
		// extracts values directly from recording and then calculates stats

		// guard against lack of channel data file
		if (!fileChannelInitialised) {
			// obtain and set data file from CacheStats for existing recordings
			File recDir = CacheStats.getInstance().getRecordingDir();
			String dataFileNameStr = CacheStats.getInstance().dataFileNameFromIdxFiles(cirKey);
			// The part of the name before the first "_" is the subdirectory, e.g. abc_1.dat is
			// read from <recDir>/abc/abc_1.dat. A name without "_" throws.
			String dataDir = dataFileNameStr.substring(0, dataFileNameStr.indexOf("_"));
			File cirDataFile = new File(recDir + File.separator + dataDir + File.separator + dataFileNameStr);
			boolean cirDataFileOK = setCirDataFile(cirDataFile);
			if (!cirDataFileOK) return null;
			fileChannelInitialised = true;
		}
		long recordingStartRecNo = bins.firstBin().getStartRecNo();

		try {
			// The range is inclusive. numValues*8 must fit in an int, i.e. at most about 268
			// million values.
			int numValues = (int) (endRecNo - startRecNo + 1);
			double[] values = new double[numValues];
			ByteBuffer bBuffer = ByteBuffer.allocate(numValues * 8);		// 8 bytes = 1 double
			long filePosition = (startRecNo - recordingStartRecNo)*8;	// offset from the first record in the file
			int bytesRead;		// may be less !
			int numValuesRead;
				// One read may return fewer bytes than asked. A start past end of file returns -1,
				// which divides to 0 values.
				bytesRead = fileChannel.read(bBuffer, filePosition);
				numValuesRead = (int) (bytesRead / 8);
				bBuffer.rewind();
				bBuffer.asDoubleBuffer().get(values, 0, numValuesRead);

			StatsProperties statsProperties = new StatsProperties(values, numValuesRead, cir.getSampleTime_nS() / 1e9);
			return statsProperties;
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		return null;
	}
	
	/**
	 * e.g. group "Power", name "V12", MAINSTREAM gives "power:v12:dev". Names differing only in
	 * case share a key.
	 */
	public static String cirKey(ChannelInfoRecord cir) {
		String type;
		ChannelSourceType channelSourceType = cir.getChannelSourceType();
		if (channelSourceType == ChannelSourceType.MAINSTREAM) {
			type = "dev";
		} else if (channelSourceType == ChannelSourceType.SPARSEDATA) {
			type = "user";
		} else {
			type = "unknown";
		}
		
		// key format: group:name:type, group and name in lowercase
		String key = cir.getGroup().toLowerCase() + ":" + cir.getName().toLowerCase() + ":" + type;
		return key;
	}

}
