/*
 * Reads and writes one device's recorded stream data through a StreamFileSet, set up in one of
 * three ways: as a new recording, as a live view that shares another FileSource's index, or as an
 * archive opened from a path. readData splits the requested channels into groups by sample rate
 * and rescales the request for each group. For each group it picks a reader: a raw read and
 * stitch, a streaming reduction through the timeline concertina, a full stats scan, or a copy of
 * precomputed cache stats. It then posts the grouped result to the request's return queue. A
 * single-permit fair semaphore serialises file access between reads, range saves, sparse-data
 * creation, value logging and timeline resets. PixelPerfectReduction turns runs of records into
 * four-value stripes when the zoom is above magicZoomLevel.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.DataInFileBase;
import FileIO.IndexListRangeRecord;
import FileIO.IndexedFileSet;
import FileIO.StreamFile;
import FileIO.StreamFileSet;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import application.QPSFile;

import gartaLin.NavigationCommandsList;

import dataSource.concertina.TimelineConcertina;

import norroRen.DeviceInfoBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.stats.CacheStats;
import src.com.quarch.utils.stats.ChannelRecord;
import src.com.quarch.utils.stats.StatsProperties;

/**
 * Handles file sources
 */
public class FileSource extends Source {

	public String device;
	final String fileSeparator = AppProperties.fileSeparator;
    boolean isArchive = false;
    boolean isLive = false;
    public String fullArchivePath;
    /**
     * Assigned exactly once in each constructor: from the device name, from the base source's set,
     * or from the archive path.
     */
    public final StreamFileSet fileSet;
    
    /**
     * Set by the live and archive constructors. The recording constructor leaves it null unless
     * setStreamFileIndex is called later, which is why getFirstRecordNumber falls back to the
     * fileSet's own index.
     */
    private StreamFileIndex streamFileIndex = null;

    /**
     * One permit, so only one of readGroupData*, saveRangeAs, createSparseDataFileSource, logValue
     * or forgetTimelineStripes touches the files at a time. Fair ordering hands the permit to
     * waiters in arrival order. Each lockFiles must be matched by exactly one releaseFiles.
     */
    private final Semaphore filesetAccessSemaphore = new Semaphore(1, true);	// fair ordering

	/**
	 * Kept for the whole life of the source, so the large-data path in readGroupData works on the
	 * same concertina on every read. forgetTimelineStripes clears one channel from it.
	 */
	private TimelineConcertina timelineConcertina = new TimelineConcertina();

	/**
	 * Recording constructor. With isArchive set, the file set is built from the device file name
	 * alone and the header is not applied. Otherwise the directory is created, a new set is opened
	 * at record 0 with a BUFFER index, and the header is stored.
	 */
	public FileSource(DeviceChannels deviceChannels, boolean isArchive, StreamHeader_V2 streamHeader,
			String pathName, String recordingName, String device, DeviceInfoBase deviceInfoBase) throws IOException {
        super(deviceChannels);
        this.device = device;
        // setDevice overwrites the raw value assigned just above, so device ends up with its first
        // "::" replaced by "_". deviceAsFileName relies on that underscore.
        setDevice(device);
        this.isArchive = isArchive;
    	if (this.isArchive) {
        	fileSet = new StreamFileSet(deviceAsFileName());
        } else {
        	String topPath = pathName;
            // mkdirs creates any missing parent directories; its boolean result is not checked, so
            // a failure shows up later when the file set opens files.
            prepareFileSystem(topPath+fileSeparator);
            // An empty recordingName selects the overload without it; a null recordingName would
            // throw NullPointerException here.
            if (recordingName.isEmpty()) {
        		fileSet = new StreamFileSet(topPath, deviceAsFileName(), deviceInfoBase, streamHeader, 0, StreamFileIndexType.BUFFER);
            }
            else {	        	
        		fileSet = new StreamFileSet(topPath, recordingName, deviceAsFileName(), deviceInfoBase, streamHeader, 0, StreamFileIndexType.BUFFER);
        	}
            // Only this branch sets fullArchivePath, so in the archive branch it stays null;
            // deleteAll and createSparseDataFileSource test for that.
            fullArchivePath = fileSet.fullBaseDir;
        	 
			// The header must be in place before initFromHeader runs.
			this.streamHeader = streamHeader; 
			initFromHeader();			
		}		
	}

	/**
	 * Example: device "abc_def_1" gives "def_1", and a device with no underscore is returned
	 * unchanged.
	 */
	private String deviceAsFileName() {
		// strips everything up to and including the first underscore
		String fname = device;
		int pos = device.indexOf("_");
		if (pos > -1) {
			fname = device.substring(pos+1);
		}
		return fname;
	}

    /**
     * Non-null only for a live view. createSparseDataFileSource then registers new sparse channels
     * with the base source instead of with this one.
     */
    private FileSource baseFileSource = null;
	/**
	 * Builds the handler that adds a newly created sparse data file to this source's fileSet
	 * in-files. Registered on a base source, it lets a live view pick up channels added to the
	 * recording it follows.
	 */
	private IFChannelAddedEvent channelAddedEvent() {
		return sdif->{ fileSet.addToInfiles(sdif); };
	}
	/**
	 * Live-view constructor: it holds the base's StreamFileIndex object itself rather than a new
	 * one, and builds its own StreamFileSet from the base's set.
	 */
	public FileSource(DeviceChannels deviceChannels, FileSource baseFileSource) {
        super(deviceChannels);
        isArchive=false;
        isLive = true;
        this.baseFileSource = baseFileSource;
        // The handler is added to the base source's list, so sparse files added to the base also
        // reach this view's fileSet.
        baseFileSource.channelAddedEventHandlerList.add(channelAddedEvent());
    	setStreamFileIndex(baseFileSource.fileSet.getStreamFileIndex());	// shares the base source's open index as this is a Live reference
    	fileSet = new StreamFileSet(baseFileSource.fileSet);
        fullArchivePath = fileSet.fullBaseDir;
	}

	/**
	 * Archive constructor for an existing recording on disk. The index and header come from the
	 * files found at the path.
	 */
	public FileSource(String fullArchivePath, DeviceChannels deviceChannels) throws IOException {
        super(deviceChannels);
        isArchive=true;
        isLive = false;
        // Registered on its own list, so sparse files created for this archive are added to its
        // own fileSet.
        channelAddedEventHandlerList.add(channelAddedEvent());
        fileSet = new StreamFileSet(fullArchivePath);
        fullArchivePath = fileSet.fullBaseDir;
    	// The index must be set before the next line, which reads the header from it.
    	setStreamFileIndex(fileSet.getStreamFileIndex());
        streamHeader = getStreamFileIndex().header;		
	}

	
	/**
	 * Only the first "::" is replaced: "a::b::c" becomes "a_b::c".
	 */
	private void setDevice(String rawDevice) {
		// replace first :: with _
		device = rawDevice.replaceFirst("::", "_");
	}
	
    private void prepareFileSystem(String topDirPath) {
    	File dir = new File(topDirPath);
		dir.mkdirs();
    }

	public void flush() {
		fileSet.flush();

	}

	/**
	 * shutdownNow interrupts any file-read tasks still running on the executor before the file set
	 * itself is shut down. Submitting to the executor afterwards is rejected.
	 */
	@Override
	public void shutdown() {
		executor.shutdownNow();
		fileSet.shutdown();		
	}

	public List<ChannelInfoRecord> getChannelNames() {
		List<ChannelInfoRecord> retVal = null;
		
		return retVal;
	}

	/**
	 * The -1 start value is always overwritten by the file set's count.
	 */
	public int getChannelCount() {
		int retVal = -1;
		retVal = fileSet.getChannelCount();
		return retVal;
	}	

	public long getRecordCount() {
		long retVal = getStreamFileIndex().getNoRecords();
		return retVal;
	}

	public int getElementSize() {
		return StreamFileSet.getDatabytelength();	//TODO Check if this needs change to dataLength in relation to DataElement sizes
	}

	/**
	 * getRecordCount is a long, so the whole product is computed in long arithmetic. Example: an
	 * element size of 8 with 1000 records and 4 channels gives 32000.
	 */
	public long getSourceSize() {
		long retVal = getElementSize() * getRecordCount() * getChannelCount();
		return retVal;
	}

	/**
	 * Uses the field index when set, otherwise the index owned by fileSet.
	 */
	public long getFirstRecordNumber() {
		if (getStreamFileIndex() != null) {
			return getStreamFileIndex().getFirstRecordNumber();
		}
		return fileSet.getStreamFileIndex().getFirstRecordNumber();
		
	}
	
	public long getLastRecordNumber() {
		return getStreamFileIndex().getLastRecordNumber();
	}

	public long[] getLastRecNoStamp() {
		return getStreamFileIndex().getLastRecNoStamp();
	}

	public long writeDataList(SourceDataBufferList dataList){
		return fileSet.writeDataList(dataList);		
	}

	public String getFullArchivePath() {
		return fullArchivePath;
	}

	public long writeDataList(SourceDataGroupList dataBufferGroupList) {
		return fileSet.writeDataList(dataBufferGroupList);
	}

	/**
	 * Turns an index range that spans several files into one read per file: where to start in each
	 * file and how many records to take. Example: files A (records 0..99), B (100..199) and C
	 * (200..299), with foundStart 50, foundEnd 249 and len 200. That gives starts 50, 0, 0,
	 * lengths 50, 100, 50, and totalToRead 200.
	 */
	class ReadSolution {
		final IndexListRangeRecord rangeList;
		final long[] startArray;    //Start values of files/data to range
		final long[] lenArray;		//Lengths of each File/data to range
		public long totalToRead;	// Sum of Lengths
		public long startCorrected;	// Correct for start of file
		public long startRecNo;
		public final long foundStart;	//Actual start in data
		public final long foundEnd;		//Actual end in data
		public final long len;
		public final long datasetStartRecNo;
		public final long datasetEndRecNo; // as FinalRecNo

			public ReadSolution(IndexListRangeRecord rangeList) {
						
				this.rangeList = rangeList;
				startArray = new long[rangeList.size()];						//Start values of files/data to range
				lenArray = new long[rangeList.size()];		//Lengths of each File/data to range

				foundStart = rangeList.getFindEarliest();
				foundEnd = rangeList.getFindLatest();
				len = rangeList.getLen();
				datasetStartRecNo = rangeList.getDatasetStartRecNo();
				datasetEndRecNo = rangeList.getDatasetFinalRecNo();

				// The solver runs in the constructor, so the arrays are filled before any reader
				// sees the object. An empty range list throws IndexOutOfBoundsException here, and
				// the readGroupData* methods catch it.
				solverNew();
				
			}

			private void solverNew() {
				InternalIndexRecord iir = rangeList.get(0);
				// Clamps the range list's own length to the span actually found. The len field was
				// already copied above and keeps the requested value.
				if (len > rangeList.getFoundSpan()) {
					rangeList.setLen((int) rangeList.getFoundSpan());
				}
				startCorrected = foundStart;
				// Offset of the first wanted record inside the first file, counted from that
				// file's first record number.
				startArray[0] = foundStart - iir.fileIndexRecord.getFirstRecNo();	//offset to required data
				// If the first file ends before the wanted range ends, it is read from the offset
				// to its end. Otherwise it is read only up to findLatest.
				if (iir.fileIndexRecord.getLastRecNo()  < rangeList.getFindLatest() ) { // whole file
					lenArray[0] = (int) (iir.fileIndexRecord.getLastRecNo() - foundStart) + 1;
				}
				else {	//end limited							
					lenArray[0] = (int) (rangeList.getFindLatest() - foundStart) + 1;
				}
				
				// The first file's share never exceeds the requested len.
				if (lenArray[0] > len) {	// if remainder of file contains more than required records
					lenArray[0] = len;		// then use the required len
				}

				// The first file is read from its offset, then whole files,
				// only the final file is trimmed to the remaining length
				totalToRead = lenArray[0];
				// Every later file is read from its own start: whole if it ends before foundEnd,
				// otherwise up to foundEnd inclusive.
				for (int i = 1; i < rangeList.size(); i++) {
					iir = rangeList.get(i);
					startArray[i] = 0L;
					if (iir.fileIndexRecord.getLastRecNo()  < foundEnd ) { // whole file
						lenArray[i] = iir.fileIndexRecord.getNRecords();
					}
					else {	//end limited
						lenArray[i] = (int) (foundEnd - iir.fileIndexRecord.getFirstRecNo()) + 1;
					}
					totalToRead += lenArray[i];
					if (lenArray[i] <= 0) {
						DebugUtil.debugMsg("");
					}
				}
			}
		}

	/**
	 * Record which requester holds the files and which held them last; they are changed only while
	 * the permit is held.
	 */
	private String lockOwner = "";
	private String prevLockOwner = "";
	
	/**
	 * Blocks until the permit is free. If interrupted it throws before lockOwner is changed.
	 */
	private void lockFiles(String requester) throws InterruptedException {
		filesetAccessSemaphore.acquire();
		lockOwner = requester;
	 }
	
	private void releaseFiles() {
		prevLockOwner = lockOwner;
		lockOwner = "";
	    filesetAccessSemaphore.release();
	}

	/**
	 * Above this zoom the data is reduced to stripes. The value is also the stripe width: four
	 * doubles per pixel, written into pixelStripeLength and used as the copy step in
	 * executeBufferBuild.
	 */
	private final int magicZoomLevel = 4;			// zoom above which the data is reduced to pixel stripes

	// requested channels and their stats for one sorted group
	class ChannelGroupData {
	    /**
	     * channels and stats are parallel lists: entry i of stats belongs to entry i of channels,
	     * and add keeps them aligned.
	     */
	    final ArrayList<ChannelInfoRecord> channels = new ArrayList<>();
	    final ArrayList<BufferDataStats> stats = new ArrayList<>();

	    protected void add(ChannelInfoRecord cir, BufferDataStats bdsmm) {
	        channels.add(cir);
	        stats.add(bdsmm);
	    }

		public boolean isGroupChannel(String group, String channel) {
			int index = channelsListIndex(group, channel);
			if (index == -1) {
				return false;
			}
			return true;
		}

	    /**
	     * Matches group then name, both ignoring case, and returns the first matching position, or
	     * -1 when nothing matches.
	     */
	    public int channelsListIndex(String group, String channel) {
	        for (int i = 0; i < channels.size(); i++) {
	            ChannelInfoRecord cir = channels.get(i);
	            if (cir.getGroup().equalsIgnoreCase(group)) {
	                if (cir.name.equalsIgnoreCase(channel)) {
	                    return i;
	                }
	            }
	        }
	        return -1;
	    }


	    /**
	     * With no match, channel and stats pass -1 to ArrayList.get, which throws. Callers check
	     * isGroupChannel first, as readGroupData_stats_bins does.
	     */
	    public ChannelInfoRecord channel(String group, String channel) {
	        int index = channelsListIndex(group, channel);
	        return channels.get(index);
	    }

	    public BufferDataStats stats(String group, String channel) {
	        int index = channelsListIndex(group, channel);
	        return stats.get(index);
	    }

	}

	/**
	 * Sorts requested channels into groups by sorted group id, takes each group's sample time from
	 * its first channel, and finds the fastest group. It then keeps per-group copies of the
	 * request scaled to each group's record numbering.
	 */
	class ChannelGroupList {
	    final ArrayList<ChannelGroupData> dataList = new ArrayList<>();
		final long[] sampleTimes;
		final long fastestSampleTime_nS;
		final int fastestSampleTimeGroupId;
		int countSparseDataChannels=0;

	    /**
	     * bufferDataStats is indexed in step with requestedChannels, so idx pairs each channel
	     * with its stats object.
	     */
	    protected ChannelGroupList(ArrayList<ChannelInfoRecord> requestedChannels,BufferDataStats[] bufferDataStats) {
	        int idx = 0;
			for (ChannelInfoRecord cir : requestedChannels) {
	            int thisGroupId = cir.getSortedGroupId();
				// Group id 9999 is folded into group 0 and counted in countSparseDataChannels.
				if (thisGroupId == 9999) {
					thisGroupId = 0;						// force sparse data into group 0
					countSparseDataChannels++;
				}
	            // Example: channels in groups 0 and 2 produce three entries, with an empty entry
	            // for group 1.
	            while (thisGroupId >= dataList.size()) {
	                // Add in empty ChannelGroupData if we encounter a channel with it's group greater than dataList.size()
	                dataList.add(new ChannelGroupData());
	            }
	            dataList.get(thisGroupId).add(cir,bufferDataStats[idx]);
	            idx++;
	        }
			// Empty groups keep a sample time of 0 and are skipped when looking for the fastest
			// group.
			sampleTimes = new long[getNumberOfGroups()];
			long fastSampleTime = Long.MAX_VALUE;
			int fastGroupId = 0;
			for (int groupId = 0; groupId < dataList.size(); groupId++) {
				ChannelGroupData group = dataList.get(groupId);
				if (group.channels.isEmpty()) {
					continue;
				}
				long sampleTime = group.channels.get(0).getSampleTime_nS();
				sampleTimes[groupId] = sampleTime;
				// The strict less-than means that on a tie the lowest group id is taken as
				// fastest.
				if (sampleTime < fastSampleTime) {
					fastSampleTime = sampleTime;
					fastGroupId = groupId;
				}
			}
			fastestSampleTime_nS = fastSampleTime;
			fastestSampleTimeGroupId = fastGroupId;

		}

		protected int getNumberOfGroups() {
			return dataList.size();
		}

		/**
		 * Snapshot of a request's start, end, length and zoom in one group's record numbering.
		 */
		private class RRBTransformData {
			final long startRecNo;
			final long endRecNo;
			final int len;
			final double zoom;
			private long calculatedEnd;

					protected RRBTransformData(long start, long end, int len, double zoom) {
				startRecNo = start;
				endRecNo = end;
				this.len = len;
				this.zoom = zoom;
				this.calculatedEnd = -1L;
			}

			/**
			 * Scaled copy for a slower group, where factor is that group's sample time divided by
			 * the fastest one's. Example: factor 4 turns start 400, end 799, zoom 8 into start
			 * 100, end 199, zoom 2. len stays the same, so the group fills the same pixel width.
			 */
			protected RRBTransformData(RRBTransformData base, double factor) {
				if (base.startRecNo == -1L) { // a no data request stays a no data request
					startRecNo = -1L;
				} else {
					startRecNo = (long)((base.startRecNo) / factor);
				}
				if (base.endRecNo == -1L) { // a no data request stays a no data request
					endRecNo = -1L;
				} else {
					endRecNo = (long) ((base.endRecNo) / factor);
				}
				calculatedEnd = endRecNo;
				len = base.len;
				if (base.zoom == -1) { // a no data request stays a no data request
					zoom = -1;
				} else {
					zoom = base.zoom / factor; // aligned
				}
			}

			/**
			 * Overwrites the request in place, including calculatedEnd, which is set to the scaled
			 * end.
			 */
			protected void modifyRRB(ReadRequestBlock rrb) {
				rrb.reqStart = startRecNo;
				rrb.reqEnd = endRecNo;
				rrb.calculatedEnd = endRecNo;
				rrb.reqLen = len;
				rrb.zoomLevel = zoom;
			}
		}
		RRBTransformData[] transformArray;

		/**
		 * The fastest group keeps the request's own values, and every other group gets a copy
		 * scaled by its sample-time ratio. Must be called before modifyRRBToMatchGroupId, which
		 * indexes this array.
		 */
		protected void createRRBTransforms(ReadRequestBlock rrb) {

			transformArray = new RRBTransformData[sampleTimes.length];
			RRBTransformData baseRRBData = new RRBTransformData(rrb.reqStart, rrb.reqEnd, rrb.reqLen, rrb.zoomLevel);
			transformArray[fastestSampleTimeGroupId] = baseRRBData;
			double dblFastestSampleTime_nS = (double)fastestSampleTime_nS;
			for (int i = 0; i < transformArray.length; i++) {
				if (i != fastestSampleTimeGroupId) {
					double factor = sampleTimes[i] / dblFastestSampleTime_nS;
					transformArray[i] = new RRBTransformData(baseRRBData, factor);
				}
			}
		}

		/**
		 * Mutates the caller's request; resetRRB puts the fastest group's values back.
		 */
		protected ReadRequestBlock modifyRRBToMatchGroupId(ReadRequestBlock rrb, int groupId) {
			transformArray[groupId].modifyRRB(rrb);
			return rrb;
		}

		protected void resetRRB(ReadRequestBlock rrb) {
			transformArray[fastestSampleTimeGroupId].modifyRRB(rrb);	// restore the fastest group's record numbers
		}
	}

	/**
	 * Runs one read request to completion and answers only through rrb.returnQ; there is no return
	 * value. Each group is read with the request rewritten into its own record numbering. The
	 * result carries one list per group, an overall error code, the fastest sample time and the
	 * request's command list.
	 */
	public void readData(ReadRequestBlock rrb) {

		String requester = rrb.requester;
		ArrayList<ChannelInfoRecord> requestedChannels = rrb.requestedChannels;
		LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQ = rrb.returnQ;
		NavigationCommandsList dcl = rrb.dcl;

		// Sorting and transform building must happen before the loop, since every iteration
		// rewrites rrb from transformArray.
		ChannelGroupList channelGroupList = new ChannelGroupList(requestedChannels, rrb.bufferDataStats);
		channelGroupList.createRRBTransforms(rrb);

		int noOfGroups = channelGroupList.getNumberOfGroups();
		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(noOfGroups);
		SourceDataBufferListErrorCode errorCode = SourceDataBufferListErrorCode.Ok;
		// Starts as the original reqEnd. Only an open-ended request (-1) has its end pinned, by
		// the first group that reads successfully.
		long lockedLastRecordRead = rrb.reqEnd;
		for (int groupNo = 0; groupNo < noOfGroups; groupNo++) {
			channelGroupList.modifyRRBToMatchGroupId(rrb, groupNo);	// acquires data that align in time even between differing groups sample periods
			SourceDataBufferList retSDBL;

			// Plain reads also feed the live stats cache. Stats requests use cached bins when the
			// cache is enabled, initialised and not live; otherwise they scan the files.
			if (!rrb.statsFlag) {
				retSDBL = readGroupData(rrb, requester, channelGroupList.dataList.get(groupNo), groupNo);
				cacheStats(retSDBL, channelGroupList, groupNo);
			}
			else {
				if (CacheStats.getInstance().isLive()) {
					retSDBL = readGroupData_stats(rrb, requester, channelGroupList.dataList.get(groupNo), groupNo);	//TODO rationalise code
				}
				else
					if (CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised()) {
						retSDBL = readGroupData_stats_bins(rrb, requester, channelGroupList.dataList.get(groupNo), groupNo);
					}
					else {	// either archive not live or cacheStats not enabled - use countScanning
						retSDBL = readGroupData_stats(rrb, requester, channelGroupList.dataList.get(groupNo), groupNo);
					}
			}

			// The slot is filled even when the result is null.
			retVal.set(groupNo, retSDBL);
			if (retSDBL == null) {
				// A null group result, or a group error, replaces the overall code, so the last
				// failing group decides the reported error.
				errorCode = SourceDataBufferListErrorCode.NoDataForRange;
			} else {
				showReadGroupDebug(rrb, groupNo, retSDBL);
				if (retSDBL.errorCode != SourceDataBufferListErrorCode.Ok) {
					errorCode = retSDBL.errorCode;
				} else {
					// Once pinned, the end is written into the restored request and the transforms
					// are rebuilt, so the remaining groups are rescaled from the same end instead
					// of reading to their own latest record.
					if (lockedLastRecordRead == -1) {	// first one is the one we use	//TODO cope with case when others have different data!
						lockedLastRecordRead = retSDBL.getLastRecordRead();
						channelGroupList.resetRRB(rrb);
						rrb.reqEnd = lockedLastRecordRead;
						channelGroupList.createRRBTransforms(rrb);
					}

				}
			}
		}
		// Restores the fastest group's values into the caller's request. After a pin, rrb.reqEnd
		// therefore holds the pinned end instead of -1.
		channelGroupList.resetRRB(rrb);
		retVal.errorCode = errorCode;
		retVal.fastestSampleRate_nS = channelGroupList.fastestSampleTime_nS;

		retVal.dataCommandsList = dcl;
		returnQ.add(retVal);

		DebugUtil.devDebugMsgln("Exit readData");
		DebugUtil.devDebugMsgln("");
	}

	/**
	 * Feeds each returned channel's valid values into the stats cache, but only while the cache is
	 * enabled, initialised and live. The first time a channel is seen, its data file path is
	 * stored on the cache record.
	 */
	private void cacheStats(SourceDataBufferList retSDBL, ChannelGroupList channelGroupList, int groupNo) {
		if (CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised()) {

			if (!CacheStats.getInstance().isLive())
				return;

			for (int i = 0; i < retSDBL.size(); i++) {
				SourceDataBuffer sdBuffer = retSDBL.getSourceDataBuffer(i);
				// Each buffer is cast to SourceDataBuffer_double, so any other buffer type throws
				// ClassCastException here.
				SourceDataBuffer_double sdBufferDouble = (SourceDataBuffer_double) sdBuffer; //TODO take out cast!
				ChannelInfoRecord cir = sdBuffer.getChanelDefinition();
				int numValues = sdBuffer.getValidDataElementLen();
				double[] values = sdBufferDouble.getData();

				String cirKey = ChannelRecord.cirKey(cir);
				ChannelRecord chRecord = CacheStats.getInstance().getChannelStats(cirKey);
				if (!chRecord.isFileChannelInitialised()) {

					ChannelGroupData channelGroupData = channelGroupList.dataList.get(groupNo);
					int cirGroupIndex = channelGroupData.channelsListIndex(cir.getGroup(), cir.getName());
					// getDataFilePath reads inList, which the preceding readGroupData call has
					// just rebuilt for this group. The channel's position in its group selects the
					// in-file.
					String cirDataFilePath = getDataFilePath(cir, 0, cirGroupIndex);
					chRecord.setCirDataFile(cirDataFilePath);
				}
				CacheStats.getInstance().addValues(cirKey, values, numValues);
			}
		}
	}

	/**
	 * Debug output only. Just the first buffer's start, end and length are logged.
	 */
	private void showReadGroupDebug(ReadRequestBlock rrb, int groupNo, SourceDataBufferList retSDBL) {
		DebugUtil.devDebugMsgln("");
		if (retSDBL.errorCode == SourceDataBufferListErrorCode.Ok) {
			DebugUtil.devDebugMsgln("for sorted group " + groupNo + " reqStart " + rrb.reqStart + " reqEnd " + rrb.reqEnd + " zoomLevel " + rrb.zoomLevel + " ErrorCode " + retSDBL.errorCode);
		} else {
			DebugUtil.devDebugMsgln("******** for sorted group " + groupNo + " reqStart " + rrb.reqStart + " reqEnd " + rrb.reqEnd + " zoomLevel " + rrb.zoomLevel + " ErrorCode " + retSDBL.errorCode);
		}
		if (retSDBL.bufferList.size() > 0) {
			for (int i = 0; i < 1; i++) {
				long start = retSDBL.bufferList.get(i).getStartRecNumber();
				long end = retSDBL.bufferList.get(i).getEndRecNumber();
				long len = end - start;
				DebugUtil.devDebugMsgln("[retSDBL.bufferList.get(i): ("+i+").startRecNumber " + start + " .endRecNumber " + end + " length " + len);
			}
		} else {
			DebugUtil.devDebugMsgln("retSDBL.bufferList.size() == 0");
		}
	}

	/**
	 * Reused by the next large read if still set. A successful concertina pass clears it, so a
	 * fresh view is built the next time.
	 */
	DataStreamView clDataStreamView = null;

	/**
	 * Rebuilt by each readGroupData* call while the file lock is held, holding one file set per
	 * file in the solved range. getDataFilePath reads it after the call returns.
	 */
	StreamFileSet[] inList;

	/**
	 * Change of base: log2(8) = ln 8 / ln 2 = 3.
	 */
	private double log2(double d) {
		double result = Math.log(d) / Math.log(2);
		return result;
	}

	/**
	 * Joins the in-file's base directory and file name with no separator inserted. cirGroudpId
	 * picks the file set from the last read's inList.
	 */
	private String getDataFilePath(ChannelInfoRecord cir, int cirGroudpId, int cirGroupIndex) {
		StreamFileSet streamFileSet = inList[cirGroudpId];
		List<DataInFileBase> inFiles = streamFileSet.getInFiles();
		DataInFileBase inFile = inFiles.get(cirGroupIndex);
		String dataDir = inFile.getFileBaseDir();
		String cirDataFileName = inFile.fileName();
		String cirDataFilePath = dataDir + cirDataFileName;
		return cirDataFilePath;
	}

	/**
	 * Reads one group's records under the file lock and returns one buffer per channel. Small
	 * reads are read file by file and stitched; large ones stream through the timeline concertina.
	 * Any failure comes back as a no-data buffer, never as null.
	 */
	private SourceDataBufferList readGroupData(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupId) {

		StreamFileIndex streamFileIndexLocal = getStreamFileIndex(groupId);

		int reqLen = rrb.reqLen;
		long reqStart = rrb.reqStart;
		long reqEnd = rrb.reqEnd;
		double reqZoomLevel = rrb.zoomLevel;

		if (channelGroupData.channels.size() > 7) {// TODO
			DebugUtil.debugMsg("xxx");
		}

		SourceDataBufferList retValSDBL = null;
		boolean expectLargeData = false;
		try {
			lockFiles(requester);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			// A zoom of -1 means fit the whole dataset: zoom = 2^ceil(log2(nRecords/reqLen + 1)).
			// Example: 10000 records over 1000 pixels gives log2(11) ≈ 3.46, rounded up to 4, so
			// zoom 16. The start moves to 0, and an open end moves to the last indexed record.
			if (reqZoomLevel == -1) {
				double nRecords = (double) streamFileIndexLocal.getNoRecords();
				reqZoomLevel = Math.pow(2, Math.ceil(log2(nRecords/reqLen + 1))); // restrict to powers of 2
				reqStart = 0L;
				if (reqEnd == -1) {
					reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
				}
				expectLargeData = reqZoomLevel > magicZoomLevel;
			}

			// Records needed are pixels times zoom, rounded: 1000 pixels at zoom 16 is 16000. Over
			// one million records forces the streaming path even at low zoom.
			long recordsToRead = (long) ((reqLen * reqZoomLevel) + 0.5);
			if (!expectLargeData && recordsToRead > 1000000) {
				expectLargeData = true;
			}

			// Stays 1 at or below magicZoomLevel. Above it, the whole-number zoom is passed to the
			// index as the strip length.
			int pixelStripLength = 1;

			if (reqZoomLevel > magicZoomLevel) {
				pixelStripLength = (int) reqZoomLevel;
			}

			long start = reqStart;
			// Aligns only a real start (not -1), and only when several records share a pixel.
			if ( start >= 0 && reqZoomLevel > 1) {

				long overspill = start % (int) reqZoomLevel;	// eg 41 % 8 = 1  
				start -= overspill; 	// eg 41 - 1 = 40
				if (start < 0) {		// watch negative values 
					start = 0;
				}
				// recordsToRead grows by its own remainder modulo the zoom; 16000 at zoom 16 has
				// remainder 0 and is unchanged.
				overspill = recordsToRead % (int) reqZoomLevel;
				recordsToRead += (int) overspill;
			}

			// Returns the index records of the files covering the range. An empty list skips the
			// read and ends in the no-data buffer.
			IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, start, reqEnd, recordsToRead);
			long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
			long datasetStartRecNo = rangeList.getDatasetStartRecNo();

			if (rangeList.size() > 0) {
				ReadSolution solution;
				try {
					solution = new ReadSolution(rangeList);
				} catch (IndexOutOfBoundsException e) {
					DebugUtil.debugMsgln("Solution Failed");
					solution = null;
				}
				// This return happens inside the outer try, so the outer finally still releases
				// the file lock.
				if (solution == null) {
					return SourceDataBufferList.newNoDataForRangeBuffer();
				}

				boolean dataValid = false;
				// One read-only file set per file in the solution, each tied to its index record.
				// The finally below closes all of them.
				inList = new StreamFileSet[solution.rangeList.size()];
				try {
					int nChannels = channelGroupData.channels.size();
					int idx = 0;
					for (InternalIndexRecord iir : solution.rangeList.getRangeList()) {
						inList[idx] = new StreamFileSet(streamFileIndexLocal, iir.getFileNameStrs());
						inList[idx].fileSetIndexRecord = iir;
						idx++;
					}
					if (expectLargeData) {
						// large data streaming version
						if (clDataStreamView == null) {
							clDataStreamView = new DataStreamView(channelGroupData.channels, solution, inList);
						} else {
							clDataStreamView.initialise(channelGroupData.channels, solution, inList);
						}

						// Four doubles per pixel: reqLen pixels need reqLen*4 slots.
						retValSDBL = SourceDataBufferList.newSourceDataBufferList(channelGroupData.channels.size(), solution.startRecNo, reqLen*4, 8);
						retValSDBL.datasetStartRecNo = datasetStartRecNo;
						retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
						
						int[] validLengths = new int[channelGroupData.channels.size()];
						ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
						// Stats are reset and marked preset before the concertina adds to them.
						for (int i = 0; i < nChannels; i++) {
							bufferDataStats.get(i).initialise(Double.MAX_VALUE, channelGroupData.channels.get(i).getMaxLowerLimit());
							bufferDataStats.get(i).isPreSet = true;
						}

						// Ceiling of the zoom, which can be fractional for a slower group after
						// scaling.
						pixelStripLength = (int) Math.ceil(reqZoomLevel);	//TODO should this be the same above/
						  
						try {
							timelineConcertina.doConcertina(channelGroupData.channels, reqZoomLevel, 0, retValSDBL, pixelStripLength, clDataStreamView, validLengths, bufferDataStats);
							clDataStreamView = null;    // a new view is created on the next large read
							dataValid = true;

						} catch (Exception e) {
							// On failure this returns null at once. The inner finally still closes
							// the files, and the outer finally releases the lock and replaces null
							// with a no-data buffer.
							dataValid = false;
							retValSDBL = null;
							e.printStackTrace();
							return retValSDBL;
						}

						if (dataValid) {
							for (int i = 0; i < nChannels; i++) {
								bufferDataStats.get(i).setCalcComplete(true);
							}
						}

						// Each output buffer is tagged with its zoom, stripe width, records per
						// stripe, the valid length the concertina produced, a start clamped to at
						// least 0, the found end and its stats.
						int i = 0;
						for (SourceDataBuffer sdb : retValSDBL.bufferList) {
							sdb.setZoomLevel(reqZoomLevel);
							sdb.setAllowStretchTofill(rrb.allowStretchToFill);
							sdb.pixelStripeLength = magicZoomLevel;
							sdb.dataPerPixelStripe = pixelStripLength;
							sdb.setValidDataElementLen(validLengths[i]);
							sdb.setStartRecNumber(solution.startCorrected);
							if (sdb.getStartRecNumber() < 0) {
								sdb.setStartRecNumber(0L);
							}
							sdb.setEndRecNumber(solution.foundEnd);
							sdb.setCalculatedEnd(rrb.calculatedEnd);
							sdb.bufferDataStats = bufferDataStats.get(i);

							ChannelInfoRecord cd = channelGroupData.channels.get(i);
							sdb.setChanelDefinition(cd);
							// Multi-rate recordings take the group's per-channel sample time in
							// nanoseconds; single-rate ones use the header's period in
							// microseconds.
							if (getStreamFileIndex().header.isMultiRate()) {
								sdb.setTimePerCount_nS(channelGroupData.channels.get(0).getSampleTime_nS());
							}
							else {
								sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod_uS());
							}
							i++;
						}

						dataValid = true;

					} else {														// original version
						// Small-data path: each file is read in parallel, then the per-file lists
						// are joined per channel.
						SourceDataBufferList[] inBufferLists = new SourceDataBufferList[inList.length];
						dataValid = readDataFiles(channelGroupData.channels, solution, inList, inBufferLists);
						if (dataValid) {
							try {
								dataValid = false;
								retValSDBL = stitchBuffers(channelGroupData, reqZoomLevel, datasetFinalRecNo, solution, inBufferLists, 0, rrb.allowStretchToFill);
								if (retValSDBL == null) {
									dataValid = false;
								} else {
									retValSDBL.datasetStartRecNo = datasetStartRecNo;
									dataValid = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
								retValSDBL = null;
							}
						}
						// The per-file buffer lists are handed back whether or not stitching
						// worked.
						for (SourceDataBufferList retireItem : inBufferLists) {
							if (retireItem != null)
								retireItem.returnToQ();
						}
					}
				} catch (StringIndexOutOfBoundsException e) {
					// ignored, the result stays invalid
				} finally {
					// Closes every file set opened for this read. A close failure is only logged,
					// and the result still depends on dataValid.
					try {
						for (StreamFileSet inSet : inList) {
							inSet.closeDataFilesRO();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Any path that did not set dataValid to true yields null here, which the
						// outer finally turns into a no-data buffer.
						if (!dataValid) {
							retValSDBL = null;
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();	//TODO: figure out how to test this for what situation
			retValSDBL = null;
		}
		finally {
			// Runs on every path out of the try, including the early returns above, so the permit
			// is not left taken.
			releaseFiles();
			if (retValSDBL == null) {	// if null then just return no data flag
				retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
			}
		}
		return retValSDBL;
	}

	/**
	 * Computes full statistics over a group's whole requested range by streaming the files in
	 * 1024-record blocks. The returned buffers carry those stats but no sample data.
	 */
	private SourceDataBufferList readGroupData_stats(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupId) {

		StreamFileIndex streamFileIndexLocal = getStreamFileIndex(groupId);
		ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
		int nChannels = requestedChannels.size();
		long sampleTime_nS = requestedChannels.get(0).getSampleTime_nS();

		int reqLen = rrb.reqLen;
		long reqStart = rrb.reqStart;
		long reqEnd = rrb.reqEnd;
		double reqZoomLevel = rrb.zoomLevel;

		SourceDataBufferList retValSDBL = null;
		try {
			lockFiles(requester);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			if (reqZoomLevel == -1) {
				double nRecords = (double) streamFileIndexLocal.getNoRecords();
				reqZoomLevel = Math.pow(2, Math.ceil((Math.log(nRecords / (double) reqLen + 1) / Math.log(2)))); // restrict to powers of 2
				reqStart = 0L;
				if (reqEnd == -1) {
					reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
				}
			}

			long recordsToRead;
			// An explicit end gives an exact inclusive count, so records 100..199 give 100. An
			// open end falls back to pixels times zoom.
			if (reqEnd == -1) {
				recordsToRead = (long) ((reqLen * reqZoomLevel) + 0.5);
			} else {
				recordsToRead = reqEnd - reqStart + 1;
			}

			int pixelStripLength = 1;

			if (reqZoomLevel > magicZoomLevel) {
				pixelStripLength = (int) reqZoomLevel;
			}

			long start = reqStart;

				IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, start, reqEnd, recordsToRead);
				long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
				long datasetStartRecNo = rangeList.getDatasetStartRecNo();

				if (rangeList.size() > 0) {
					ReadSolution solution;
					try {
						solution = new ReadSolution(rangeList);
					} catch (IndexOutOfBoundsException e) {
						DebugUtil.debugMsgln("Solution Failed");
						solution = null;
					}
					if (solution == null) {
						return SourceDataBufferList.newNoDataForRangeBuffer();
					}

					boolean dataValid = false;
					inList = new StreamFileSet[solution.rangeList.size()];
					try {
						for (int i = 0; i < solution.rangeList.getRangeList().size(); i++) {
							InternalIndexRecord iir = solution.rangeList.getRangeList().get(i);
							inList[i] = new StreamFileSet(streamFileIndexLocal, iir.getFileNameStrs());
							inList[i].fileSetIndexRecord = iir;
						}

						// A local view built fresh on each call; it hides the clDataStreamView
						// field.
						DataStreamView clDataStreamView = new DataStreamView(requestedChannels, solution, inList);

						ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;

						for (int i = 0; i < nChannels; i++) {
							bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
							bufferDataStats.get(i).isPreSet = true;
						}
						boolean iterate = true;
						int blockSize = 1024;
						// The loop tests for end of data after handling a block, so even a range
						// that fits in one block is processed once.
						while (iterate) {
							SourceDataBufferList sdbList = clDataStreamView.getNextBlock(blockSize);
							for (int i = 0; i < sdbList.size(); i++) {
								SourceDataBuffer sdb = sdbList.getSourceDataBuffer(i);
								SourceDataBuffer_double sdbDouble = (SourceDataBuffer_double)sdb;
								double[] data = sdbDouble.getData();
								int dataLength = sdbDouble.getValidDataElementLen();
								BufferDataStatsFull fullStats = new BufferDataStatsFull();
								// Each block's stats are calculated separately and merged into the
								// group's accumulated stats. That merge needs the group's stats to
								// be BufferDataStatsFull, given the cast.
								fullStats.calcStats(false, data, 0, dataLength, sampleTime_nS);
								BufferDataStatsFull channelGroupDataStats = (BufferDataStatsFull)bufferDataStats.get(i);
								channelGroupDataStats.merge(fullStats);
							}
							if (clDataStreamView.isEndOfData()) {
								iterate = false;
							}
						}

						for (int i = 0; i < nChannels; i++) {
							bufferDataStats.get(i).setCalcComplete(true);
						}

						retValSDBL = SourceDataBufferList.newSourceDataBufferList(requestedChannels.size(), solution.startRecNo, reqLen, 8);
						retValSDBL.datasetStartRecNo = datasetStartRecNo;
						retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
						
						// Nothing fills this array, so each returned buffer reports zero valid
						// elements and carries only its stats.
						int[] validLengths = new int[nChannels];
						for (int i = 0; i < retValSDBL.bufferList.size(); i++) {
							SourceDataBuffer sdb = retValSDBL.bufferList.get(i);
							sdb.setZoomLevel(reqZoomLevel);
							sdb.setAllowStretchTofill(rrb.allowStretchToFill);
							sdb.pixelStripeLength = magicZoomLevel;
							sdb.dataPerPixelStripe = pixelStripLength;
							sdb.setValidDataElementLen(validLengths[i]);
							sdb.setStartRecNumber(solution.startCorrected);
							if (sdb.getStartRecNumber() < 0) {
								sdb.setStartRecNumber(0L);
							}
							sdb.setEndRecNumber(solution.foundEnd);
							sdb.bufferDataStats = bufferDataStats.get(i);
							ChannelInfoRecord cd = requestedChannels.get(i);
							sdb.setChanelDefinition(cd);
							sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
							if (sdb.isMultiRate()) {
								sdb.setTimePerCount_nS(requestedChannels.get(0).getSampleTime_nS());
							}
							else {
								sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod_uS());
							}
						}
						dataValid = true;
					} catch (StringIndexOutOfBoundsException e) {
						// ignored, the result stays invalid
					} finally {
						try {
							for (StreamFileSet inSet : inList) {
								inSet.closeDataFilesRO();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (!dataValid) {
								retValSDBL = null;
							}
						}
					}
				}
		}
		catch(Exception e) {
			e.printStackTrace();	//TODO: figure out how to test this for what situation
			retValSDBL = null;
		}
		finally {
			releaseFiles();
			if (retValSDBL == null) {	// if null then just return no data flag
				retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
			}
		}
		return retValSDBL;
	}

	/**
	 * Fills a group's stats from the stats cache for the requested record range instead of reading
	 * sample values. The range's file sets are still opened and then closed under the lock.
	 */
	private SourceDataBufferList readGroupData_stats_bins(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupId) {

		StreamFileIndex streamFileIndexLocal = getStreamFileIndex(groupId);
		ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
		int nChannels = requestedChannels.size();
		long sampleTime_nS = requestedChannels.get(0).getSampleTime_nS();

		int reqLen = rrb.reqLen;
		long reqStart = rrb.reqStart;
		long reqEnd = rrb.reqEnd;
		double reqZoomLevel = rrb.zoomLevel;


		if (nChannels > 7) {// TODO
				DebugUtil.debugMsg("xxx");
		}

		SourceDataBufferList retValSDBL = null;
		try {
			lockFiles(requester);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			if (reqZoomLevel == -1) {
				double nRecords = (double) streamFileIndexLocal.getNoRecords();
				reqZoomLevel = Math.pow(2, Math.ceil((Math.log(nRecords / (double) reqLen + 1) / Math.log(2)))); // restrict to powers of 2
				reqStart = 0L;
				if (reqEnd == -1) {
					reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
				}
			}

			long recordsToRead;
			if (reqEnd == -1) {
				recordsToRead = (long) ((reqLen * reqZoomLevel) + 0.5);
			} else {
				recordsToRead = reqEnd - reqStart + 1;
			}

			int pixelStripLength = 1;

			if (reqZoomLevel > magicZoomLevel) {
				pixelStripLength = (int) reqZoomLevel;
			}

			long start = reqStart;

				IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, start, reqEnd, recordsToRead);
				long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
				long datasetStartRecNo = rangeList.getDatasetStartRecNo();

				if (rangeList.size() > 0) {
					ReadSolution solution;
					try {
						solution = new ReadSolution(rangeList);
					} catch (IndexOutOfBoundsException e) {
						DebugUtil.debugMsgln("Solution Failed");
						solution = null;
					}
					if (solution == null) {
						return SourceDataBufferList.newNoDataForRangeBuffer();
					}

					boolean dataValid = false;
					inList = new StreamFileSet[solution.rangeList.size()];
					try {
						for (int i = 0; i < solution.rangeList.getRangeList().size(); i++) {
							InternalIndexRecord iir = solution.rangeList.getRangeList().get(i);
							inList[i] = new StreamFileSet(streamFileIndexLocal, iir.getFileNameStrs());	// TODO Check if we need fileNameStr if previously held as DirName?
							inList[i].fileSetIndexRecord = iir;
						}

						ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;

						for (int i = 0; i < nChannels; i++) {
							bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
							bufferDataStats.get(i).isPreSet = true;
						}
						Map<String, StatsProperties> channelStatsProperties;
						long startRecNo = reqStart;
						long endRecNo = reqEnd;
						// An open end is replaced by start + recordsToRead - 1, for example 0 +
						// 16000 - 1 = 15999.
						if (endRecNo == -1) {
							endRecNo = startRecNo + recordsToRead-1;
						}
						// The cache answers for every channel it holds; the loop keeps only
						// channels belonging to this group.
						channelStatsProperties = CacheStats.getInstance().stats(startRecNo,endRecNo);

						  Iterator<Map.Entry<String, StatsProperties>> it = channelStatsProperties.entrySet().iterator();
						  while (it.hasNext()) { // iterate over all channel stats
						       Map.Entry<String, StatsProperties> entry = it.next();
						       String cirKey = entry.getKey();
						       StatsProperties statsProperties = entry.getValue();
						       String group = CacheStats.getInstance().groupFromKey(cirKey);
						       String channel = CacheStats.getInstance().channelFromKey(cirKey);
						       // Membership is checked first because channelGroupData.stats throws
						       // for a channel not in the group.
						       boolean isGroupChannel = channelGroupData.isGroupChannel(group, channel);
						       if (isGroupChannel) {
						    	   // Count, min, max, sum, sum of squares and integral are copied
						    	   // straight from the cache, and the stats are marked complete.
						    	   BufferDataStatsFull channelGroupDataStats = (BufferDataStatsFull)channelGroupData.stats(group, channel);
						    	   channelGroupDataStats.setCount(statsProperties.count);
						    	   channelGroupDataStats.min = statsProperties.min;
						    	   channelGroupDataStats.setWorkingDataMin(statsProperties.min);
						    	   channelGroupDataStats.calculatedMax = statsProperties.max;
						    	   channelGroupDataStats.setMax(statsProperties.max);
						    	   channelGroupDataStats.setWorkingDataMax(statsProperties.max);
						    	   channelGroupDataStats.setTotal(statsProperties.sum);
						    	   channelGroupDataStats.setTotalSq(statsProperties.sumSqs);
						    	   channelGroupDataStats.setEnergy(statsProperties.integral);
						    	   channelGroupDataStats.setCalcComplete(true);
						    	   channelGroupDataStats.isEmpty = statsProperties.isEmpty();
						       }
						    }

						retValSDBL = SourceDataBufferList.newSourceDataBufferList(nChannels, solution.startRecNo, reqLen, 8);
						retValSDBL.datasetStartRecNo = datasetStartRecNo;
						retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
						
						int[] validLengths = new int[nChannels];
						for (int i = 0; i < retValSDBL.bufferList.size(); i++) {
							SourceDataBuffer sdb = retValSDBL.bufferList.get(i);
							sdb.setZoomLevel(reqZoomLevel);
							sdb.setAllowStretchTofill(rrb.allowStretchToFill);
							sdb.pixelStripeLength = magicZoomLevel;
							sdb.dataPerPixelStripe = pixelStripLength;
							sdb.setValidDataElementLen(validLengths[i]);
							sdb.setStartRecNumber(solution.startCorrected);
							if (sdb.getStartRecNumber() < 0) {
								sdb.setStartRecNumber(0L);
							}
							sdb.setEndRecNumber(solution.foundEnd);
							sdb.bufferDataStats = bufferDataStats.get(i);

							ChannelInfoRecord cd = requestedChannels.get(i);
							sdb.setChanelDefinition(cd);
							sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
							if (sdb.isMultiRate()) {
								sdb.setTimePerCount_nS(requestedChannels.get(0).getSampleTime_nS());
							}
							else {
								sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod_uS());
							}
						}
						dataValid = true;
					} catch (StringIndexOutOfBoundsException e) {
						// ignored, the result stays invalid
					} finally {
						try {
							for (StreamFileSet inSet : inList) {
								inSet.closeDataFilesRO();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (!dataValid) {
								retValSDBL = null;
							}
						}
					}
				}
		}
		catch(Exception e) {
			e.printStackTrace();	//TODO: figure out how to test this for what situation
			retValSDBL = null;
		}
		finally {
			releaseFiles();
			if (retValSDBL == null) {	// if null then just return no data flag
				retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
			}
		}
		return retValSDBL;
	}

	// reads the solution's files in parallel, one task per file
	private boolean readDataFiles(ArrayList<ChannelInfoRecord> requestedChannels, ReadSolution solution, StreamFileSet[] inList, SourceDataBufferList[] inBufferLists) {
			// Each task captures its own index. A file with no records to read yields null instead
			// of a buffer list.
			List<Callable<SourceDataBufferList>> callables = new ArrayList<>();
			for (int i = 0; i < inList.length; i++) {
				int localIdx = i;
				callables.add(() -> {
					if (solution.lenArray[localIdx] > 0) {
						return inList[localIdx].readData(requestedChannels, solution.startArray[localIdx], 0L, (int) solution.lenArray[localIdx]);// do all or just part of file
					}
					return null;
				});
			}

			List<Future<SourceDataBufferList>> futures = new ArrayList<>();
			for (Callable<SourceDataBufferList> callable : callables) {
				// Every task is submitted before any is awaited, so the files are read
				// concurrently on the shared pool.
				futures.add(executor.submit(callable));
			}

			// The first file starts at the solution's corrected start. Each later file is read
			// from its offset 0, so it is stamped with its own first record number.
			long recordNumber = solution.startCorrected;
			boolean first = true;
			for (int i = 0; i < futures.size(); i++) {
				Future<SourceDataBufferList> f = futures.get(i);

				try {
					if (first) {	// TODO sanity check this one out
						first = false;
					} else {
						recordNumber = inList[i].fileSetIndexRecord.fileIndexRecord.getFirstRecNo();
					}
					// Results are collected in file order, whatever order the tasks finish in, so
					// inBufferLists stays in record order.
					inBufferLists[i] = f.get();
					for (SourceDataBuffer sdb : inBufferLists[i].bufferList) {
						sdb.setStartRecNumber(recordNumber);
					}
				}
        catch (InterruptedException e) {
					// A failed task is logged and leaves a null slot. stitchBuffers returns null
					// on any null slot, which marks the read invalid.
					String logMsg = "FileSource - InterruptedException when reading data files - " + e.getMessage();
					AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.SEVERE,logMsg);
					inBufferLists[i] = null;
        } catch (ExecutionException e) {
					String logMsg = "FileSource - ExecutionException when reading data files - " + e.getMessage();
					AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.SEVERE,logMsg);
					inBufferLists[i] = null;
				}
			}
			// Returns true in every case; failures are signalled only through null entries in
			// inBufferLists.
			return true;
	}

	/**
	 * Work-stealing pool shared by readDataFiles and executeBufferBuild. shutdown stops it for
	 * good.
	 */
	private final ExecutorService executor = Executors.newWorkStealingPool();


    /**
     * Joins the per-file buffer lists into one buffer per channel. At or below magicZoomLevel it
     * copies raw values; above it, it writes four-value stripes. It then computes each channel's
     * stats and tags every buffer for display.
     */
    private SourceDataBufferList stitchBuffers(ChannelGroupData channelGroupData, double zoomLevel, long datasetFinalRecNo,
											   ReadSolution solution, SourceDataBufferList[] inBufferLists, int frigBufferStatsOffset, boolean allowStretchToFill) throws InterruptedException, BrokenBarrierException {

		// TODO add check if too much data to fit in destination

		ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
		int nChannels = requestedChannels.size();

		int[] validNElements = new int[nChannels];

		double dataPerPixelStripe = zoomLevel;

		// Sums each channel's valid elements across files, converting valid bytes to 8-byte
		// values; files of 500 and 300 records give 800. A null list or buffer aborts with null.
		for (SourceDataBufferList sdbl : inBufferLists) {
			int idx = 0;
			if (sdbl == null) {
				return null;
			}
			for (SourceDataBuffer sdb : sdbl.bufferList) {
				if (sdb == null) {
					return null;
				}
				sdb.setValidDataElementLen(sdb.getValidDataByteLenAsType(8));
				validNElements[idx] += sdb.getValidDataElementLen();
				idx++;
			}
		}

		int maxNElements = 0;
		for (int dataLen : validNElements) {
			maxNElements = Integer.max(maxNElements, dataLen);
		}
		// At high zoom the output is sized to four values per pixel: 16000 records at zoom 16
		// gives (int)(1000 + 0.5) * 4 = 4000. A result of 0 keeps the raw count, and every channel
		// gets the same length.
		if (zoomLevel > magicZoomLevel) {
			int tmp = (int)(maxNElements / zoomLevel + 0.5) * 4;
			if (tmp > 0) {
				maxNElements = tmp;
			}
			for (int i = 0; i < validNElements.length; i++) {	// last sdb maybe shorter than others so expand to fill
				validNElements[i] = maxNElements;
			}
		}

		SourceDataBufferList retValSDBL = SourceDataBufferList.newSourceDataBufferList(requestedChannels.size(), solution.startRecNo, maxNElements, 8);
		retValSDBL.datasetFinalRecNo = datasetFinalRecNo;

		ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
		// Stats are reset, then each file's buffers are reduced in turn. retBufferOffsets carries
		// over between files, so each file's stripes follow the previous file's stripes.
		if (zoomLevel > magicZoomLevel) {
			long startMain = System.nanoTime();
			int bandSize = (int) Math.ceil(zoomLevel);

			for (int i = 0; i < nChannels; i++) {
				bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
				bufferDataStats.get(i).isPreSet = true;
			}

			int[] retBufferOffsets = new int[nChannels];
			for (SourceDataBufferList sdbl: inBufferLists) {
				// Tags give each buffer its channel position, which parallelBufferBuild uses to
				// pick the destination buffer and offset slot.
				sdbl.setTags();
				long start = System.currentTimeMillis();
				parallelBufferBuild(retValSDBL, bufferDataStats, zoomLevel, retBufferOffsets, sdbl, frigBufferStatsOffset);
				DebugUtil.devDebugMsgln("Executor Done (ms)" + (System.currentTimeMillis()-start));
			}
			for (int i = 0; i < nChannels; i++) {
				bufferDataStats.get(i).setCalcComplete(true);
			}
			DebugUtil.devDebugMsgln("Stitching! zoomLevel > magicZoomLevel (ns) " + (System.nanoTime() - startMain));
		} else {
			//
			// Original stitch on previous read
			//
			long start = System.nanoTime();
			int[] retBufferOffsets = new int[nChannels];
			// Low zoom: each channel's values from successive files are appended at that channel's
			// running offset.
			for (SourceDataBufferList sdbl : inBufferLists) {	// outer array loop over sdbs for one file
				int idx = 0;


				for (SourceDataBuffer sdb : sdbl.bufferList) {	// inner array  loop of appended data
					// copyData treats its first argument as the copy source and its second as the
					// destination, so the file's values are written into the output buffer.
					copyData(
							((SourceDataBuffer_double) sdb).getData(),
							retValSDBL.bufferList.get(idx).getData(),
							retBufferOffsets[idx],
							sdb.getValidDataByteLen()/8);
					retBufferOffsets[idx] += sdb.getValidDataByteLen()/8;
					idx++;
				}
			}
			DebugUtil.devDebugMsgln("Stitching! (ns) " + (System.nanoTime()-start));

			start = System.nanoTime();
			// Stats for the low-zoom path are computed once over each channel's stitched data.
			for (int i = 0; i < nChannels; i++) {
				bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
				bufferDataStats.get(i).calcStats(false, retValSDBL.bufferList.get(i).getData(), validNElements[i]);
				bufferDataStats.get(i).isPreSet = true;
				bufferDataStats.get(i).setCalcComplete(true);
			}
			DebugUtil.devDebugMsgln("Calc Time! (ns) " + (System.nanoTime()-start));
		}

		int idx = 0;
		for (SourceDataBuffer sdb : retValSDBL.bufferList) {
			sdb.setZoomLevel(zoomLevel);
			sdb.setAllowStretchTofill(allowStretchToFill);
			sdb.pixelStripeLength = magicZoomLevel;
			// Here records per stripe is the zoom itself, fractional or not.
			sdb.dataPerPixelStripe = dataPerPixelStripe;
			sdb.setValidDataElementLen(validNElements[idx]);
			sdb.setStartRecNumber(solution.startCorrected);
			if (sdb.getStartRecNumber() < 0) {
				sdb.setStartRecNumber(0L);
			}
			sdb.setEndRecNumber(solution.foundEnd);	// TODO CHECK ESPECIALLY WITH ZOOM CHANGES!

			sdb.bufferDataStats = bufferDataStats.get(idx);

			ChannelInfoRecord cd = requestedChannels.get(idx);
			sdb.setChanelDefinition(cd);
			sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
			if (sdb.isMultiRate()) {
				sdb.setTimePerCount_nS(channelGroupData.channels.get(0).getSampleTime_nS());
			} else {
				sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod_uS());
			}
			idx++;
		}
		return retValSDBL; 
    }


	/**
	 * Copies len values from index 0 of the first array into the second array starting at
	 * srcStartIdx.
	 */
	private void copyData(double[] dst, double[] src, int srcStartIdx, int len) {
		System.arraycopy(dst, 0, src, srcStartIdx, len);
	}


	/**
	 * One reducer per buffer position (plus the offset), grown on demand and reused across reads.
	 */
	final List<PixelPerfectReduction> pprPersistant = new ArrayList<>();
	/**
	 * Reduces each channel buffer on its own thread through a parallel stream. Each task writes
	 * only its own destination buffer and its own offset slot, so tasks do not share state as long
	 * as the tags are distinct.
	 */
	public void parallelBufferBuild(SourceDataBufferList retVal, ArrayList<BufferDataStats> bufferDataStats, double zoom,
							   int[] retBufferOffsets, SourceDataBufferList sdbl, int frigBufferStatsOffset) {
		// Grown before the parallel stream starts, so no task adds to the shared list.
		while (sdbl.bufferList.size()+frigBufferStatsOffset > pprPersistant.size()) {
			pprPersistant.add(new PixelPerfectReduction());
		}
		sdbl.bufferList.parallelStream().forEach(sdb -> {
			SourceDataBufferList debugRefSdbl = sdbl;//for debug
			int localIdx = sdb.tag;
			// The destination's valid length, in 8-byte values, is the stop limit. Stripes of four
			// are copied until the reducer returns null or the limit is reached.
			int destLen = retVal.bufferList.get(localIdx).getValidDataByteLenAsType(8);
			double[] destData = retVal.bufferList.get(localIdx).getData();
			PixelPerfectReduction ppr = pprPersistant.get(localIdx+frigBufferStatsOffset);
			// Passing the destination's array length lets the reducer plan for length/4 stripes.
			ppr.initialise(sdb, destData.length, zoom, true, bufferDataStats.get(localIdx));
			double[] pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());
			while (pixelStripe != null && retBufferOffsets[localIdx] < destLen) {
				System.arraycopy(pixelStripe, 0, destData, retBufferOffsets[localIdx], 4);
				retBufferOffsets[localIdx] += 4;
				pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());
			}
		});
	}

	/**
	 * Fixed-band version of the stripe build that runs on the executor. It returns once each task
	 * has counted down the latch, or after 15 seconds, whichever comes first.
	 */
	public void executeBufferBuild(SourceDataBufferList retVal, BufferDataStats[] bufferDataStats, int bandSize,
							   int[] retBufferOffsets, SourceDataBufferList sdbl) throws InterruptedException {
		while (sdbl.bufferList.size() > pprPersistant.size()) {
			pprPersistant.add(new PixelPerfectReduction());
		}
		CountDownLatch latch = new CountDownLatch(sdbl.bufferList.size());
		for (SourceDataBuffer sdb : sdbl.bufferList) {
			int localIdx = sdb.tag;
			executor.submit(()-> {
				PixelPerfectReduction ppr = pprPersistant.get(localIdx);
				ppr.initialise((SourceDataBuffer_double) sdb, bandSize, true, bufferDataStats[localIdx]);
				double[] pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());
				while (pixelStripe != null && retBufferOffsets[localIdx] < retVal.bufferList.get(localIdx).getValidDataByteLenAsType(8)) {
					for (int dataIdx = 0; dataIdx < magicZoomLevel; dataIdx++) {
						retVal.bufferList.get(localIdx).getData()[retBufferOffsets[localIdx]+dataIdx] = pixelStripe[dataIdx];
					}
					retBufferOffsets[localIdx] += magicZoomLevel;
					pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());
				}
				latch.countDown();
			});
		}
		latch.await(15L, TimeUnit.SECONDS);
	}

	// Creates the video stripes from the data, one per screen pixel
	class PixelPerfectReduction {

		double[] data;
		int dataLength;
		double reqDataPoints;
		/**
		 * Record number of the buffer's first value, clamped to at least 0. It aligns the first
		 * band to band boundaries.
		 */
		long start; // non corrected start rec
		/**
		 * bandIdx is how far into the first band the data starts; bandOffset is the position of
		 * the next value to reduce.
		 */
		int bandIdx;
		int bandOffset;
		private int bandSize;
		private int lowerBandSize;
		private int upperBandSize;
		static final int stripeLength = 4;	//fixed for now
		BufferDataStats bufferDataStats = null;

		public PixelPerfectReduction() {
		}

    	/**
    	 * Fixed mode: both adaptive sizes are set to -1, so updateBandSize returns bandSize
    	 * unchanged.
    	 */
    	public void initialise(SourceDataBuffer_double sdb, int bandSize, boolean normaliseStart,
							   BufferDataStats bufferDataStats) {
    		upperBandSize = -1;		// Flag to say this instance is fixed mode not adaptive mode
			lowerBandSize = -1;		// " "
    		this.bandSize = bandSize;
    		commonInit(sdb, bandSize, normaliseStart, bufferDataStats);
    	}

		/**
		 * Adaptive-mode state: how many ceiling-sized bands remain to be used first, and running
		 * totals of requested zoom against band sizes handed out.
		 */
		private int useUpperBandCount;
		private boolean stackUppderBandsToLHS = false;
		private double reqZoom;
		private double zoomTotaliser;
		private int bandSizeTotaliser;

		/**
		 *
		 * @param sdb source data to reduce
		 * @param reqDataLength destination length (this will generate reqDataLength/4 number of summary points)
		 * @param zoom data points per pixel
		 * @param normaliseStart
		 * @param bufferDataStats
		 */
		public void initialise(SourceDataBuffer_double sdb, int reqDataLength, double zoom, boolean normaliseStart,
											BufferDataStats bufferDataStats) {
			reqZoom = zoom;
			zoomTotaliser = 0.0d;
			bandSizeTotaliser = 0;
			lowerBandSize = (int) Math.floor(zoom);
			upperBandSize = (int) Math.ceil(zoom);
			dataLength = sdb.getValidDataElementLen();
			// Integer division before widening: a length of 4002 gives 1000 data points.
			reqDataPoints = reqDataLength/stripeLength;
			// Stacking mode puts the larger bands first. Example: 1100 records, 400 points, zoom
			// 2.5 leaves 1100 - 800 = 300 extra records, giving 100 bands of 3 first.
			if (stackUppderBandsToLHS) {
				int remainder = (int) (dataLength - (reqDataPoints * lowerBandSize));
				if (remainder <= 0) {               // No remainder so just work at lower band size (floor of zoom)
					useUpperBandCount = 0;
					bandSize = lowerBandSize;
				}
				else {
					useUpperBandCount = (int)Math.ceil((double)remainder / (double)upperBandSize);
					bandSize = upperBandSize;
				}
			} else {
				bandSize = lowerBandSize;
			}
			bandOffset = 0;
			commonInit(sdb, bandSize, normaliseStart, bufferDataStats);
    	}

    	/**
    	 * Shared setup for both modes. With normaliseStart, bandIdx = start % bandSize, so a start
    	 * at record 103 with bands of 16 gives bandIdx 7, and the first band is shortened to end
    	 * on a band boundary.
    	 */
    	private void commonInit(SourceDataBuffer_double sdb, int bandSize, boolean normaliseStart,
			    	BufferDataStats bufferDataStats) {
    		data = sdb.getData();
    		dataLength = sdb.getValidDataElementLen();
    		this.bufferDataStats = bufferDataStats;	// stats required for sdb data
    		if (sdb.getStartRecNumber() < 0) {
    			start = 0;
    		}
    		else {
    			start = sdb.getStartRecNumber();
    		}
    		bandOffset = 0;	// offset to next bandIdx (first data) to process
    		if (normaliseStart) {
    			bandIdx = (int) (start % bandSize);		// correct to next aligned band start if showing part screen
    		}
    		else {
    			bandIdx = 0;
    		}
			localMinMax.clearAll();

    	}

    	/**
    	 * The same array is filled and returned on every call, so a caller must copy the stripe
    	 * before asking for the next one, as parallelBufferBuild does with arraycopy.
    	 */
    	private double[] retVal = new double[stripeLength];
		private final BufferDataStatsMinMax localMinMax = new BufferDataStatsMinMax();

		/**
		 * Returns the next stripe, or null once the next position is past the valid data. Each
		 * call advances bandOffset by one band.
		 */
		public double[] getNextPPStripe(long sampleTime_nS) {
    		// if insufficient data for edge band then return what's possible!
    		boolean needGTE_4 = true;
    		if (bandOffset + bandIdx >= dataLength) {
    			return null;
    		}
    		// Adaptive mode picks this stripe's band width here; fixed mode keeps bandSize.
    		bandSize = updateBandSize();
    		// A shortened first band with under four values left (bands of 16 with bandIdx 14
    		// leave 2) is returned as raw values. Otherwise the full-band branch handles it with
    		// the shorter width.
    		if (bandIdx > 0) {	// correct aligned first band
    			if (bandSize - bandIdx < stripeLength) { // then just pick values up to the end of the bandSize
    				// the data starts with the first band's last bandSize - bandIdx records
    				int firstBandLength = bandSize - bandIdx;
    				bandIdx = 0;
    				retVal = getDataLT_4(retVal, firstBandLength);
					bufferDataStats.calcStats(true, data, bandOffset, Integer.min(firstBandLength, dataLength - bandOffset), sampleTime_nS);
    				bandOffset += firstBandLength;
    				needGTE_4 = false;
    			}
    			else {
    				needGTE_4 = true;
    			}
    		}
    		if (needGTE_4) {
				// The first band may be shorter than bandSize, and the end is clamped to
				// dataLength, so the last band can be short too.
				int dashBandSize = bandSize - bandIdx;
				int endOffset = bandOffset + dashBandSize;
				if (endOffset > dataLength) {
					endOffset = dataLength;
				}
				// Fewer than four values left are returned raw instead of as first, min and max.
				if (endOffset - bandOffset < stripeLength) {
					retVal = getDataLT_4(retVal, endOffset-bandOffset);
					bufferDataStats.calcStats(true, data, bandOffset, endOffset - bandOffset, sampleTime_nS);
					bandOffset = bandOffset + (endOffset-bandOffset);
					bandIdx = 0;
				}
				else {
					retVal[0] = data[bandOffset];
					retVal[3] = -13;	//tracer
					if (retVal[0] == 0.0d) {	//tracer
						retVal[0] = 0.0d;		//tracerstop
					}
					// The local min and max are cleared for each band, while the shared stats keep
					// adding up across bands.
					localMinMax.clearAll();
					bufferDataStats.calcStats(true, data, bandOffset, Integer.min(endOffset - bandOffset, dashBandSize), sampleTime_nS);
					localMinMax.calcStats(true, data, bandOffset, Integer.min(endOffset - bandOffset, dashBandSize), sampleTime_nS);

					retVal[1] = localMinMax.min;
					retVal[2] = localMinMax.getMax();
					bandOffset += dashBandSize;
					bandIdx = 0;
				}
    		}
			return retVal;
		}

		private int updateBandSize() {
			int retBand;
			if (upperBandSize != -1) {
				if (stackUppderBandsToLHS) {            // clamp upper bands to LHS of data
					if (useUpperBandCount <= 0) {
						retBand = lowerBandSize;
					} else {
						retBand = upperBandSize;
						useUpperBandCount--;
					}
				}
				else {
					// Alternates widths so the total width tracks the total zoom. At zoom 2.5 the
					// calls give 2 (totals 2 and 2.5), 3 (5 and 5), 2 (7 and 7.5), 3 (10 and 10),
					// averaging 2.5.
					if (zoomTotaliser > (double)bandSizeTotaliser) {
						retBand = upperBandSize;
					}
					else {
						retBand = lowerBandSize;
					}
					bandSizeTotaliser += retBand;
					zoomTotaliser += reqZoom;
				}
			} else {
				retBand = bandSize;
			}
			return retBand;
		}

		/**
		 * Copies up to three raw values, then fills any slot left at the Double.MIN_VALUE default
		 * with the slot before it. Two values a and b give [a, a, b, -11], and one value a gives
		 * [a, a, a, -10].
		 */
		private double[] getDataLT_4(double[] retVal, int availableData) {
    		retVal[1] = Double.MIN_VALUE;
			retVal[2] = Double.MIN_VALUE;
			retVal[3] = Double.MIN_VALUE;
			retVal[0] = data[bandOffset + bandIdx];
			try {
				switch (availableData) {
					case 1:					// highLow mode
						retVal[3] = -10;
						break;
					case 2:
						retVal[2] = data[bandOffset + bandIdx + 1];
						retVal[3] = -11;
						break;
					case 3:
						retVal[1] = data[bandOffset + bandIdx + 1];
						retVal[2] = data[bandOffset + bandIdx + 2];
						retVal[3] = -12;
						break;
				}
			} catch (IndexOutOfBoundsException e) {
				/* do nothing will just leave the defaults in there */
			}
			for (int i = 1; i < retVal.length - 1; i++) {
				if (retVal[i] == Double.MIN_VALUE) {
					retVal[i] = retVal[i - 1];
				}
			}
			return retVal;
		}
	}
	 
	/**
	 * Stops the executor and the file set, then checks files are closed. The stats cache is closed
	 * only when it points at this recording. The recording directory is then deleted.
	 */
	public void deleteAll() {
		shutdown();
		StreamFile.sanityCheckClosedFiles();
		if (fullArchivePath != null) {
			// only if the stats cache is this recording's: File > Open points it at the new one before the live window closes
			if (new File(fullArchivePath).equals(CacheStats.getInstance().getRecordingDir()))
				CacheStats.getInstance().close();
			deleteDirectory(new File(fullArchivePath));
		}
	}
	
    /**
     * Deletes a directory tree depth first. The directory is registered for deletion at exit
     * before its contents, and such files are deleted in reverse order of registration, so
     * anything left behind is removed contents first. Files that cannot be deleted now are also
     * registered.
     */
    private boolean deleteDirectory(File directory) {
    	if (directory.exists()) {
            directory.deleteOnExit();
            File[] files = directory.listFiles();
            if (null!=files) {
                for(int i=0; i<files.length; i++) {
                    if(files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    }
                    else {
                        if (!files[i].delete()) {
                            files[i].deleteOnExit();
                        }
                    }
                }
            }
        }
        // false when the directory is still non-empty or did not exist.
        boolean retVal = directory.delete();
        return retVal;
    }

	/**
	 * Copies a record range out of each indexed file set under the file lock. Entry i of the list
	 * describes set i. The index is opened for copying, the range is looked up with strip length
	 * 1, and the data is copied. Only the first set also copies the additional files.
	 */
	public void saveRangeAs(SaveDataStructList saveDataStructList) {
		try {
			lockFiles("saveListRangeAs");
			boolean saveAdditionalFiles = true;
			for (int i = 0; i < fileSet.indexedFileSets.size(); i++) {
				IndexedFileSet indexedFileSet = fileSet.indexedFileSets.get(i);
				SaveDataStruct saveDataStruct = saveDataStructList.get(i);
				StreamFileIndex streamFileIndex = indexedFileSet.getStreamFileIndex();
				streamFileIndex.initForCopy();
				saveDataStruct.rangeList = streamFileIndex.getIndexListForRange(1, saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd(), saveDataStruct.getRangeEnd() - saveDataStruct.getRangeStart());
				constrainedCopy(saveDataStruct, streamFileIndex, indexedFileSet, i, saveAdditionalFiles);
				streamFileIndex.closeForCopy();
				saveAdditionalFiles = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			releaseFiles();
		}
	}

	/**
	 * Single-set variant: uses this source's own index and the whole fileSet, as group 0.
	 */
	@Deprecated
	public void saveRangeAs(SaveDataStruct saveDataStruct) {
		try {
			lockFiles("saveRangeAs");
			boolean saveAdditionalFiles = true;

			getStreamFileIndex().initForCopy();
			saveDataStruct.rangeList = getStreamFileIndex().getIndexListForRange(1,saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd(), saveDataStruct.getRangeEnd()-saveDataStruct.getRangeStart());
			constrainedCopy(saveDataStruct, getStreamFileIndex(), fileSet, saveAdditionalFiles);
			getStreamFileIndex().closeForCopy();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			releaseFiles();
		}
	}
	
	/**
	 * For each save whose first record number is above 0, passes that number and the source sample
	 * period to QPSFile.update for the QPS file found in the save's destination directory.
	 */
	private void updateQPSFileIfRequired(SaveDataStructList saveDataStructList) {

		int numberSaveDataStructs = saveDataStructList.numberSaveDataStructs();

		for (int i=0;i<numberSaveDataStructs;i++) {
			SaveDataStruct saveDataStruct = saveDataStructList.get(i);

			long newStartRecNum = saveDataStruct.sourceDetailsItem.firstRecordNumber;

			if (newStartRecNum > 0) {	// Only update if first rec num > 0

				long src_dt_nS = saveDataStruct.sourceDetailsItem.samplePeriod_nS;

				String dstBaseDir = saveDataStruct.dstBaseDir;

				File qpsFile = QPSFile.qpsFile( dstBaseDir);
				QPSFile.update(qpsFile, newStartRecNum, src_dt_nS);
			}
		}

	}
	
	/**
	 * The data files are copied only if the index copy for this group succeeded; otherwise the
	 * result is false.
	 */
	private boolean constrainedCopy(SaveDataStruct saveDataStruct, StreamFileIndex streamFileIndex, IndexedFileSet fileSet, int groupId, boolean saveAdditionalFiles) {
		boolean retVal = false;
		if (streamFileIndex.constrainedCopy(saveDataStruct, groupId)) {
			retVal = fileSet.constrainedCopy(saveDataStruct, saveAdditionalFiles);
		}
		return retVal;
	}

	private boolean constrainedCopy(SaveDataStruct saveDataStruct, StreamFileIndex streamFileIndex, StreamFileSet fileSet, boolean saveAdditionalFiles) {
		boolean retVal = false;
		if (streamFileIndex.constrainedCopy(saveDataStruct, 0)) {
			retVal = fileSet.constrainedCopy(saveDataStruct, saveAdditionalFiles);
		}
		return retVal;
	}


	/**
	 * Group ids from ChannelGroupList map directly to positions in the file set's indexed file
	 * sets.
	 */
	private StreamFileIndex getStreamFileIndex(int i) {
		return ((IndexedFileSet) fileSet.getIndexedFileSets().get(i)).getStreamFileIndex();
	}


	public StreamFileIndex getStreamFileIndex() {
		return streamFileIndex;
	}


	public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
		this.streamFileIndex = streamFileIndex;
	}

	/**
	 * Kept so shutdownSparseData can shut down every sparse file this source created.
	 */
	private List<SparseDataInFile> createdSparseDataInFiles = new ArrayList<>();
	public String deviceName;
	public String fixtureNameString;

	/**
	 * Creates a new sparse data channel under a "data001" directory, either in the archive path or
	 * in the index's directory. The header is numbered from the count of existing headers, three
	 * digits wide: two existing headers give data001_002.hdr. Under the lock the file is then
	 * added to the index, to the in-file channels and to the device's channel records.
	 */
	public SparseDataInFile createSparseDataFileSource(ChannelInfoRecord cir) {
		SparseDataInFile sdif = null;
		String sparseDataPath;
		if (fullArchivePath != null) {
			sparseDataPath = fullArchivePath + "data001";
		} else {
			sparseDataPath = streamFileIndex.directoryPath + "data001";	// TODO get device name to create correct dir basename	
		}
		File f = new File(sparseDataPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		sparseDataPath = sparseDataPath + fileSeparator;
		File[] headerFiles = SparseDataInFile.scanHeaderFiles(f);
		String newDataSetNumber = String.format("%03d", headerFiles.length  );
		String headerFileName = "data001_"+newDataSetNumber;
		File header = new File(sparseDataPath+headerFileName + ".hdr");
		String out = "134217728,"+cir.asString();
		try {
			// FileWriter replaces any existing file of the same name.
			FileWriter fileWriter = new FileWriter(header);
			fileWriter.write(out);
			fileWriter.close();
			sdif = new SparseDataInFile(sparseDataPath, headerFileName, ".hdr");
			createdSparseDataInFiles.add(sdif);
			try {
				lockFiles("createSparseDataFileSource");
				fileSet.getStreamFileIndex().addSparseDataFile(sdif);
				// A live view registers the file with its base source, whose handler list also
				// adds it to this view's fileSet.
				if (baseFileSource == null) {
					addFileInChannel(sdif);
				} else {
					baseFileSource.addFileInChannel(sdif);
				}
				getDeviceChannels().addInfoRecord(sdif.getChannelInfoRecord());
				releaseFiles();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sdif;
	}
	/**
	 * Appends one value to the first sparse file whose channel matches by name and group, ignoring
	 * case, after updating that channel's most recent value. It returns false only if interrupted
	 * while waiting for the lock; a value with no matching channel still returns true.
	 */
	public boolean logValue(ChannelInfoRecord cir, long recNo, double value) { 
		boolean retVal = false;
		try {
			lockFiles("logValue "+ recNo);
			for (SparseDataInFile sdif : fileSet.getStreamFileIndex().getSparseDataList()) {
				ChannelInfoRecord sdCir = sdif.getChannelInfoRecord();
				if (sdCir.name.equalsIgnoreCase(cir.name)) {
					if (sdCir.getGroup().equalsIgnoreCase(cir.getGroup())) {
						sdCir.setMostRecentNewValue(value);			// update the cir so the most recent value is available
						sdCir.updateMostRecentValue();
						sdif.logValue(recNo, value);
						break;
					}
				}
			}
			releaseFiles();
			retVal = true;
		} catch (InterruptedException e) {
			// just return false
			retVal = false;
		}
		return retVal;
	}

	// the timeline reads a channel's stripes again after values are logged into it
	public void forgetTimelineStripes(ChannelInfoRecord cir) {
		try {
			// Holding the lock means no concertina read is using the timeline while the channel is
			// removed.
			lockFiles("forgetTimelineStripes");
			timelineConcertina.forgetChannel(cir);
			releaseFiles();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shuts down the sparse files this source created and those in its index list, then empties
	 * the index list.
	 */
	public void shutdownSparseData() {

		if (createdSparseDataInFiles != null) {
			for (SparseDataInFile sdif : createdSparseDataInFiles) {
				sdif.shutdown();
			}
		}

		if (streamFileIndex != null && streamFileIndex.getSparseDataList() != null) {
			for (SparseDataInFile sdif : streamFileIndex.getSparseDataList()) {
				sdif.shutdown();
			}
			streamFileIndex.getSparseDataList().clear();
		}

	}

}
