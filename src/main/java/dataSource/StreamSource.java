/*
 * Supplies device data either live, by driving a streaming session through a LiveSource, or from
 * an existing recording opened as a FileSource. In live mode initiateStream starts the stream and
 * a state machine thread that waits for the stream header, creates the recording file and a group
 * queue, then reads data blocks and parses them into SourceDataGroupList objects. A separate
 * writer thread takes those lists from the queue, appends them to the shared read/write FileSource
 * and adds the bytes written to streamSize. Shutdown puts an end marker on each queue and joins
 * each thread, so data already queued is written before the file source closes. Views made by
 * createView read the same FileSource.
 */
package dataSource;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIO.IndexedFileSet;

import IO.QISServerConnectionBlock;

import RenlaTra.CmdStruct;

import norroRen.DeviceInfoBase;

import devices.IFStreamStartOptions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.javafx.QAnimationTimer;
import src.com.quarch.utils.stats.CacheStats;

/** This class can source data for the device by communication with the QIS via a ServerConnectionBlock,
 * or from an existing QPS recording.
 * 
 * In live mode it runs a state machine for device streaming and writes the streamed data to a
 * recording file source. Commands are forwarded to the LiveSource while in live mode.
 * The class can also create StreamSourceView objects that view the recorded data.
 */
public class StreamSource extends Source
{
	/**
	 * Created only by the live constructor and null for the archive constructors, so every method
	 * that uses it first checks isLiveMode.
	 */
	public  LiveSource liveSource = null;
	/**
	 * The recording being written in live mode or the archive being read; replaced on each
	 * startDataSource and set to null by shutdown, so getters that use it need a source to be
	 * open.
	 */
	private FileSource rwFileSource = null;


	/**
	 * Set to 1 after each group write, to the first buffer's valid length after each stripe write,
	 * and back to 0 by clearStreamData.
	 */
	public AtomicInteger		lastWriteRecordSize = new AtomicInteger(0);
	/**
	 * Running total of the values returned by writeDataList, seeded from the archive size when a
	 * recording is opened. It is atomic because the writer thread updates it while other threads
	 * read it.
	 */
	private AtomicLong			streamSize = new AtomicLong(0L);
	/**
	 * Stays at -1 until initFXSync has started the timer and it has fired once, and then copies
	 * streamSize.
	 */
	public LongProperty			streamSizeFXSynced = new SimpleLongProperty(-1L);
	/**
	 * Volatile because the state machine thread sets it while other threads read it through
	 * isValid.
	 */
	private volatile boolean	isValid = false;
	
	/**
	 * When non-null, a stripe writer thread is started for it; a list with no buffers is the end
	 * marker.
	 */
	public LinkedBlockingQueue<SourceDataBufferList> dataToFileQ = null;
	/**
	 * Created when the stream header is saved and dropped again if the recording file cannot be
	 * created; a shutdown list ends its writer thread.
	 */
	public LinkedBlockingQueue<SourceDataGroupList> groupDataToFileQ = null;
	/**
	 * Lets the first RUNNING pass of each stream log once; reset when the state machine thread
	 * ends.
	 */
	private boolean firstStreamSampleReceived = true;
	
	/** Construct a StreamSource for live streaming from the device associated with the
	 * deviceDetails object for the channels in devChannels.
	 * 
	 * @param deviceDetails
	 * @param devChannels
	 * @param serverConnection
	 * @param device
	 * @param streamMode
	 */
	public StreamSource(DeviceInfoBase deviceDetails, DeviceChannels devChannels, QISServerConnectionBlock serverConnection, String device, StreamRecordModes streamMode)
	{
		// The base class must hold the channels before getDeviceChannels is passed to the
		// LiveSource.
		super(devChannels);
		liveSource = new LiveSource(getDeviceChannels(), serverConnection, device);
		isLiveMode = true;
		isLiveConnection = true;
		setStreamRecordMode(streamMode);
		
		// Shares the LiveSource header object until saveHeaderFromCmd replaces it with the header
		// read from the device.
		streamHeader = liveSource.streamHeader;
		setDeviceDetails(deviceDetails);
		// A live source counts as valid only when the device answered its identity query.
		setValid(deviceDetails.isIdnCommandGoodReply());
	}	
	
	/** Construct a StreamSource that views an existing QPS archive.
	 * 
	 * @param devChannels
	 * @param archiveName
	 * @throws IOException 
	 */
	public StreamSource(DeviceChannels devChannels, String archiveName) throws IOException
	{
		super(devChannels);
		// createFileSource also replaces the device channels and streamHeader with those read from
		// the archive, so the lines below see the archive's values.
		setRwFileSource(createFileSource(archiveName, getDeviceChannels()));
		isLiveMode = false;
		isLiveConnection = false;
		setStreamRecordMode (StreamRecordModes.NONE);
		streamHeader = getRwFileSource().streamHeader;
		// Seeds the size with the archive's existing data, so listeners see the full recording
		// size.
		streamSize.set(getRwFileSource().getSourceSize());
		
		setValid(true);
	}
	
	/** Construct a StreamSource that views a QPS archive given as a File object.
	 * 
	 * @param devChannels
	 * @param device
	 * @param archive
	 * @throws IOException
	 */
	public StreamSource(DeviceChannels devChannels, String device, File archive) throws IOException
	{
		super(devChannels);
		// Same archive setup as the path constructor, opened from the File's path.
		setRwFileSource(createFileSource(archive.getPath(), getDeviceChannels()));
		isLiveMode = false;
		isLiveConnection = false;
		setStreamRecordMode (StreamRecordModes.NONE);
		
		streamHeader = getRwFileSource().streamHeader;
		streamSize.set(getRwFileSource().getSourceSize());
		setValid(true);
	}

	public void initFXSync()
	{

		// Copies the atomic counter into the JavaFX property from the timer callback, so the
		// writer thread never sets the property itself.
		QAnimationTimer fxSyncTimer = new QAnimationTimer(0.1) {
			@Override
			public void handleUpdate(long nowNS) {
				streamSizeFXSynced.set(streamSize.get());
			}
		};
	
		fxSyncTimer.start();
	}
	
	public long getFirstRecordNumber()
	{
		return getRwFileSource().getFirstRecordNumber();
	}
	
	public long getLastRecordNumber()
	{
		return getRwFileSource().getLastRecordNumber();
	}
	

    private List<StreamSourceView> viewList = new LinkedList<StreamSourceView>();

	/** Create a StreamSourceView on the file source and add it to the view list.
	 * Returns null if the view could not be created.
	 */
	public StreamSourceView createView(int zoomLevel)
	{
		StreamSourceView streamSourceView = null;
		boolean deleteOnClose = false;
		
		try 
		{
			if(isLiveConnection && (getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM))
			{
				 deleteOnClose = true;
			}
			streamSourceView = new StreamSourceView(getDeviceChannels(), getRwFileSource(), zoomLevel, deleteOnClose);
			viewList.add(streamSourceView);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return streamSourceView;
	}
	
	/**
	 * Same delete-on-close rule as the zoom-level overload, but the view is built without a file
	 * source and exceptions are not caught.
	 */
	public StreamSourceView createView()
	{
		boolean deleteOnClose = false;
		
		if(isLiveConnection && (getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM))
		{
			 deleteOnClose = true;
		}
		
		StreamSourceView streamSourceView = new StreamSourceView(deleteOnClose);
		viewList.add(streamSourceView);
		return streamSourceView;
	}
	
	/**
	 * The view is shut down before it is removed, so it never stays in the list after shutdown.
	 */
	public void shutdownView(StreamSourceView streamSourceView)
	{
		streamSourceView.shutdown();
		viewList.remove(streamSourceView);
	}
	
	/**
	 * Affects only views already in the list; views created later take the rule from the stream
	 * mode instead.
	 */
	public void setDeleteOnClose(boolean deleteOnClose)
	{
		for(StreamSourceView ssv : viewList)
		{
			ssv.setDeleteOnClose(deleteOnClose);
		}
	}
	

	private Thread fileDataWriteTaskSingleGroup = null; 
	private Thread fileDataWriteTaskGroup = null; 
	/**
	 * Shared by all instances and increased once per thread created, so each writer and state
	 * machine thread gets its own name suffix.
	 */
	static private int threadNumber = 0;
	/**
	 * Starts one writer thread for each queue that exists at the time of the call; a queue created
	 * later gets no thread.
	 */
	private void createFileDataWriteTask()
	{
		// Stripe by stripe queue.
		if(dataToFileQ != null)
		{
			createSingleGroupFileDataWriteTask();
		}
		// Group queue.
		if(groupDataToFileQ != null)
		{
			createGroupFileDataWriteTask();
		}
	}
	
	public void createGroupFileDataWriteTask()
	{
		// take blocks until a list arrives, so the thread sleeps while there is no data. An
		// interrupt is printed and the loop continues, so only the shutdown list ends it.
		fileDataWriteTaskGroup = new Thread(new Runnable()
		{
			public void run()
			{
				boolean terminateThread = false;
				while(!terminateThread)
				{
					try {
						SourceDataGroupList dataBufferGroupList = groupDataToFileQ.take();
						if(dataBufferGroupList.isShutdownList())
						{
							terminateThread = true;
						}
						else if(getRwFileSource() != null)
						{
							// Adds the bytes written by this list to the running size that the FX
							// timer later publishes.
							streamSize.set(streamSize.get() + getRwFileSource().writeDataList(dataBufferGroupList));
							lastWriteRecordSize.set(1);
						}
						// Every list, including the shutdown list, is returned to its pool after
						// use.
						dataBufferGroupList.returnToQ();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The file source is shut down only after the end marker, when all lists queued
				// ahead of it have been written.
				if(getRwFileSource() != null)
				{
					getRwFileSource().shutdown();
				}
			}			
		}, "FDataWriteG-" + Integer.toString(threadNumber++));

		fileDataWriteTaskGroup.start();
	}
	
	public void createSingleGroupFileDataWriteTask()
	{
		// Mirrors the group writer but reads stripe lists, and uses an empty buffer list as its
		// end marker.
		fileDataWriteTaskSingleGroup = new Thread(new Runnable()
		{
			public void run()
			{
				boolean terminateThread = false;
				while(!terminateThread)
				{
					try {
						SourceDataBufferList dataBufferList = dataToFileQ.take();
						if(dataBufferList.bufferList.size() == 0)
						{
							terminateThread = true;
						}
						else if(getRwFileSource() != null)
						{
							streamSize.set(streamSize.get() + getRwFileSource().writeDataList(dataBufferList));
							// Records the valid length of the first buffer only, taken as a type
							// of size 8.
							lastWriteRecordSize.set(dataBufferList.getSourceDataBuffer(0).getValidDataByteLenAsType(8));
						}
						dataBufferList.returnToQ();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(getRwFileSource() != null)
				{
					getRwFileSource().shutdown();
				}
			}			
		}, "FDataWriteS-" + Integer.toString(threadNumber++));

		fileDataWriteTaskSingleGroup.start();
	}
	
	/**
	 * Each end marker joins the back of its queue, so data already queued is written before the
	 * writer exits. The join then blocks the caller until that thread has shut the file source.
	 */
	private void terminate_FileDataInTask()
	{
		if(groupDataToFileQ != null)
		{
			// The shutdown list is built from the current header's group list, so streamHeader
			// must be set.
			SourceDataGroupList closeIt = SourceDataGroupList.newShutdownBuffer(streamHeader.getGroupList()); 
			groupDataToFileQ.add(closeIt);
			try {
				fileDataWriteTaskGroup.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(dataToFileQ != null)
		{
			SourceDataBufferList closeIt = SourceDataBufferList.newShutdownBuffer(); 
			dataToFileQ.add(closeIt);
			try {
				fileDataWriteTaskSingleGroup.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	//-------------------------------------------------------------------------------
	// The following get/set sets up the StreamSource to provide live data, archive,
	// data or supply data feed to and from a file.
	//-------------------------------------------------------------------------------
	

	public void setLiveMode()
	{
		
	}
	
	public void setArchiveMode()
	{
		
	}
	
	/**
	 * Builds a new recording (isArchive false when called from startDataSource) and adopts the
	 * channel set the FileSource returns. This overload also passes the device details to the
	 * file.
	 */
	private FileSource createFileSource(boolean isArchive, StreamHeader_V2 streamHeader, String recordingPath, String recordingName, String deviceType, ArrayList<StreamHeaderBaseData.ChannelGroup> groupList, DeviceInfoBase deviceInfoBase) throws IOException
	{
		FileSource retVal = new FileSource(getDeviceChannels(), isArchive, streamHeader, recordingPath, recordingName, deviceType, deviceInfoBase);
		setDeviceChannels(retVal.getDeviceChannels());
		return retVal;
	}
	
	/**
	 * Same as the overload above but records no device details.
	 */
	private FileSource createFileSource(boolean isArchive, StreamHeader_V2 streamHeader, String recordingPath, String recordingName, String deviceType, ArrayList<ChannelInfoRecord> deviceChannels) throws IOException
	{
		FileSource retVal = new FileSource(getDeviceChannels(), isArchive, streamHeader, recordingPath, recordingName, deviceType, null);
		setDeviceChannels(retVal.getDeviceChannels());
		return retVal;
	}

	/** Opens an existing archive and fills the device channels from it.
	 * 
	 * @param fullArchivePath
	 * @param deviceChannels
	 * @return
	 * @throws IOException
	 */
	private FileSource createFileSource(String fullArchivePath, DeviceChannels deviceChannels) throws IOException
	{
		// Channels are rebuilt from the archive, first from the data groups and then from the
		// sparse channels, in that order.
		FileSource retVal = new FileSource(fullArchivePath, deviceChannels);
		setDeviceChannels(retVal.getDeviceChannels());
		streamHeader = retVal.streamHeader;
		initFromFileSource(retVal);
		initFromSparseData(retVal);
		return retVal;
	}
	
	//---------------------------------------------------------------------------------------

	private void initFromFileSource(FileSource fileSource)
	{
		// Clears first so channels from a previous source do not remain. Only the first indexed
		// file set is read, so its header must describe every data group.
		getDeviceChannels().clear();
		IndexedFileSet ifs = fileSource.fileSet.indexedFileSets.get(0);
		for(StreamDataGroup_V2 dg : ifs.getStreamHeader().getDataGroups())
		{
			for(ChannelInfoRecord ci : dg.detailsList)
			{
				getDeviceChannels().addInfoRecord(ci);
			}
		}
	}
	
	/**
	 * Appends without clearing, so it must run after initFromFileSource or its channels would be
	 * wiped.
	 */
	private void initFromSparseData(FileSource fileSources)
	{
		IndexedFileSet ifs = fileSources.fileSet.indexedFileSets.get(0);
		for(SparseDataInFile sdif : ifs.getStreamFileIndex().getSparseDataList())
		{
			getDeviceChannels().addInfoRecord(sdif.getSparseDataSet().getChannelInfoRecord());
		}
	}
	
	/** Shutdown all views and stop streaming if we are in live streaming mode.
	 * 
	 */
	public void shutdown()
	{
		// In live mode the device stream is stopped and the writer threads are joined before the
		// file source below is closed, so queued data is not lost.
		if(isLiveMode)
		{
			if(streamState.get() != StreamStates.STOPPED)
			{
				terminateStream();
			}
			
			liveSource.shutdown();
			// If the state machine thread has already ended the writers, this adds another end
			// marker and the joins return at once.
			terminate_FileDataInTask();
		}
		
		if(getRwFileSource() != null)
		{
			getRwFileSource().shutdown();
			// Cleared so later calls see that no recording is open.
			setRwFileSource(null);
		}
		
		if(viewList != null)
		{
			for(StreamSourceView ssv : viewList)
			{
				ssv.shutdown();
			}
		}
	}

	/**
	 * Status text for the UI, such as "Await Header", "Running" or the device's stop message.
	 */
	private StringProperty streamStateStr = new SimpleStringProperty();
	public StringProperty getStreamStateStrProperty()
	{
		return streamStateStr;
	}
	
	/**
	 * Written by the state machine thread; other methods read it to decide whether a stream must
	 * be stopped first.
	 */
	private ObjectProperty<StreamStates> streamState = new SimpleObjectProperty<StreamStates>(StreamStates.STOPPED);
	public ObjectProperty<StreamStates> getStreamStateProperty()
	{
		return streamState;
	}
	
	private void initStreamStateMachine()
	{
		streamState.set(StreamStates.STOPPED);
	}
	
	/**
	 * Runs one step of the streaming state machine per call. The order is STOPPED, WAITHEADER,
	 * HEADERREAD, RUNNING, and a query of the device's stream status can move any step back to
	 * STOPPED. queryStream marks the steps where no header or data arrived, so the status is
	 * checked only then and not after every data block.
	 */
	private void streamStateMachine()
	{
		CmdStruct cmd = null;
		boolean queryStream = false;
		
		switch(streamState.get())
		{
		case STOPPED:
			queryStream = false;
			// STOPPED moves straight on without contacting the device.
			streamStateStr.set("Await Header");
			streamState.set(StreamStates.WAITHEADER);
			break;
			
		case WAITHEADER:
			// Keeps polling the status while no header is ready, so a stream that stops before its
			// header ends the loop.
			queryStream = true;
			cmd = cmdReadStreamHeader();
			// A reply of fewer than two lines, or one that says the header is not ready, leaves
			// the state as it is for the next pass.
			if(cmd.response.size() < 2)
			{
				// keep going.
			}
			else if(cmd.response.get(0).contains("Header Not Available"))
			{
				
			}
			else if(saveHeaderFromCmd(cmd.response))
			{
				queryStream = false;
				streamStateStr.set("Running");
				try {
					// The queue must exist before startDataSource and createFileDataWriteTask,
					// because the writer thread is created only for queues that are non-null.
					groupDataToFileQ = new LinkedBlockingQueue<SourceDataGroupList>();
					startDataSource(getRecordingPath(), getRecordingName(), streamHeader.getGroupList(), getDeviceDetails());
					createFileDataWriteTask();
					streamState.set(StreamStates.HEADERREAD);
				} catch (IOException e) {
					e.printStackTrace();
					groupDataToFileQ = null;
					// Without a recording file the loop is ended, and its exit code marks the
					// stream stopped and invalid.
					terminate_StreamStateMachineTask = true;
				}
			}
			// Logged on every WAITHEADER pass, including the pass that reads the header.
			AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, "Waiting for streaming header");
			break;
			
		case HEADERREAD:
				// The source is marked valid only once the recording file and writer thread exist.
				setValid(true);
				streamState.set(StreamStates.RUNNING);
				AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, "Streaming header read");
			break;
			
		case RUNNING:
			 cmd = cmdReadStreamData();
			 if(cmd.bBuffer != null)
			 {
				 // header length: 4 = stripe data, 5 = group data
				 ByteBuffer bBuf = cmd.bBuffer;
				 // ByteBuffer starts in big-endian order, so group data is recognised by a
				 // big-endian 5. Anything else is read again as little-endian, and that order then
				 // holds for all later reads of the block.
				 int headerLength = bBuf.getInt();
				 if(headerLength != 5)
				 {
					 bBuf.rewind();
					 bBuf.order(ByteOrder.LITTLE_ENDIAN);
					 headerLength = bBuf.getInt();
				 }
				 // Any block whose parser reports data skips the status query for this pass.
				 queryStream = false;
				 switch(headerLength)
				 {
				 case 4:
						// A stripe block with zero stripes counts as no data.
						if(ppmStreamBufferToFile(bBuf, headerLength) == 0)
						{
							queryStream = true;
						}
					 break;
					 
				 case 5:
					 if(momStreamBufferToFile(bBuf) == 0)
					 {
						 queryStream = true;
					 }
					 break;
					 
				 // An unknown header length is dropped and treated as no data.
				 default:
					 queryStream = true;
				 }
			 }
			 else
			 {
				 queryStream = true;
			 }
			 // Logged on the first RUNNING pass of a stream, whether or not that read returned
			 // data.
			 if( firstStreamSampleReceived) 
			 {
				 AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, "First streaming sample received");
				 firstStreamSampleReceived = false;
			 }
			 break;
			 
		// STOPPING only logs; the state changes through the status query or the thread's exit
		// code.
		case STOPPING:
				AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, "Streaming is stopping");
				break;
		}
			
		if(queryStream)
		{
			cmd = cmdQueryStream();
			// Only the first line of a reply with at least two lines is checked. Matching is
			// case-insensitive, and a stop message is shown as given.
			if(cmd.response.size() >= 2)
			{
				String str = cmd.response.get(0);
				// look for stopped: or no longer valid
				if(str.toLowerCase().contains("stopped:"))
				{
					streamStateStr.set(str);
					streamState.set(StreamStates.STOPPED);
					terminate_StreamStateMachineTask = true;
				}
				else if(str.toLowerCase().endsWith("no longer valid"))
				{
					// The device's own message is replaced with a fixed one for a lost connection.
					str = "Stopped: Device Connection Fail";
					streamStateStr.set(str);
					streamState.set(StreamStates.STOPPED);
					terminate_StreamStateMachineTask = true;
				}
			}
		}
	}
	
	/**
	 * Returns the largest groupId in the header, or 0 if the list is empty. For example, ids 0, 1
	 * and 3 give 3.
	 */
	private int getHighestDeviceGroupId()
	{
		int retVal = 0;
		ArrayList<StreamHeaderBaseData.ChannelGroup> gList = streamHeader.getGroupList();
		for(StreamHeaderBaseData.ChannelGroup g : gList)
		{
			if(g.groupId > retVal)
			{
				retVal = g.groupId;
			}
		}
		return retVal;
	}
	

	
	/**
	 * Parses a group-format block and queues it. The block holds a size int, then one stripe count
	 * int for each group id from 0 up to the highest id, then the data. Returns 0 when nothing was
	 * queued and 1 otherwise, whatever the stripe counts.
	 */
	private int momStreamBufferToFile(ByteBuffer bBuf)
	{
		// One count is read for each id up to the highest, so sparse ids still take up slots. For
		// example, ids 0, 1 and 3 read four counts.
		int groupCount = getHighestDeviceGroupId() + 1;
		int[] groupStripes = new int[groupCount];
		
		long startRecordNum = -999;
		if(bBuf.hasRemaining() == false)
		{
			return 0;
		}
		
		// Copies the bytes with absolute gets, which leave the buffer position where it was for
		// the reads below.
		byte[] dbgArray = new byte[bBuf.limit()];
		for(int i = 0; i < dbgArray.length; i++)
		{
			dbgArray[i] = bBuf.get(i);
		}
		int bufferSizeBytes = bBuf.getInt();
		// A size value of 8 is handled as an empty block and nothing is queued.
		if(bufferSizeBytes == 8)
		{
			return 0;
		}
		// Stripe count per group, stored at the group's sorted index.
		for(int i = 0; i < groupStripes.length; i++)
		{
			// Counts arrive in groupId order but are stored at each group's sorted id, which must
			// be below groupCount. For example, if id 0 sorts to 1 and id 1 sorts to 0, counts 7
			// and 3 give groupStripes {3, 7}.
			int groupStripeCount = bBuf.getInt();
			int groupStripesIdx = 0;
			for(StreamHeaderBaseData.ChannelGroup cg : streamHeader.getGroupList())
			{
				if(cg.groupId == i)
				{
					groupStripesIdx = cg.getSortedGroupId();
					break;
				}
			}
			groupStripes[groupStripesIdx] = groupStripeCount;
		}
		SourceDataGroupList sourceDataGroupList = SourceDataGroupList.newSourceDataGroupList(streamHeader.getGroupList(), startRecordNum, groupStripes, null);
		// Reads the data from the buffer's current position, which is just past the counts.
		sourceDataGroupList.copyFromByteBuffer(bBuf, -1, groupCount);
		groupDataToFileQ.add(sourceDataGroupList);
		
		int retVal = 1; // one stripe read...
		return retVal;
	}
	
	/**
	 * Parses a stripe-format block as a single group. After the header length it reads a record
	 * header length, a stripe count and a start record number. Returns the stripe count, so 0 or
	 * less queues nothing and leads to a status query.
	 */
	public int ppmStreamBufferToFile(ByteBuffer bBuf, int headerLength)
	{
		int recordHeaderLen = bBuf.getInt();
		int numStripes = bBuf.getInt();
		int startRecordNum =  bBuf.getInt();
		int retVal = 0;
		
		retVal = numStripes;
		if(retVal > 0)
		{
			int[] groupStripes = new int[1];
			groupStripes[0] = numStripes;
			SourceDataGroupList sourceDataGroupList = SourceDataGroupList.newSourceDataGroupList(streamHeader.getGroupList(), startRecordNum, groupStripes, null);
			sourceDataGroupList.copyFromByteBuffer(bBuf, 0, 1);
			// Needs groupDataToFileQ, which is created only after the header has been saved.
			groupDataToFileQ.add(sourceDataGroupList);
		}
		return retVal;
	}

	private Thread streamStateMachineTask = null;
	private boolean terminate_StreamStateMachineTask = false;
	private void createStreamStateMachineTask()
	{
		// Calls the state machine until the flag is set, either by a stop or failure found in the
		// machine or by terminateStream. It pauses 20 ms between steps only once a header gives a
		// sample period of at least 1 ms; otherwise the steps follow each other with no pause.
		streamStateMachineTask  = new Thread(new Runnable()
		{
			public void run()
			{
				initStreamStateMachine();
				while(!terminate_StreamStateMachineTask)
				{
					streamStateMachine();
					if(streamHeader != null)
					{
						if(streamHeader.getSamplePeriod_mS() >= 1)
						{
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								// An interrupt ends the loop the same way a stop does.
								terminate_StreamStateMachineTask = true;
							}
						}
					}
				}
				// The cleanup runs after every way out of the loop, and it resets the flag so a
				// later initiateStream can start a new thread.
				streamState.set(StreamStates.STOPPED);
				terminate_StreamStateMachineTask = false;	
				if(getRwFileSource() != null)
				{
					// Save details are recorded and the file flushed before the writers are
					// stopped, and the writers then write what is left in the queue.
					recordSaveDateTime();
					getRwFileSource().flush();
					terminate_FileDataInTask();
				}
				setValid(false);
				firstStreamSampleReceived = true;
				AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, "Streaming complete");
			}			
		}, "SSMTask-" + Integer.toString(threadNumber++));

		streamStateMachineTask.start();
	}

	private void recordSaveDateTime()
	{
		// Writes the file set ID of the only .qps file in the recording's base directory through
		// the device details. It does nothing if the directory cannot be listed or has zero or
		// several .qps files, and a write failure is ignored.
		DeviceInfoBase deviceInfoBase = getRwFileSource().fileSet.getDeviceDetails();
		String fullBaseDir = getRwFileSource().fileSet.fullBaseDir;
		File fullBaseDirFile = new File(fullBaseDir);
		File[] dirFiles = fullBaseDirFile.listFiles(new FileFilter() {
	        @Override
	        public boolean accept(File file) {
	            if (file.getName().endsWith(".qps"))
	                return true;
	            return false;
	        }
	    });
		if((dirFiles == null) || (dirFiles.length != 1))
		{
			return;
		}
		File fileSetId = new File(dirFiles[0].getAbsolutePath());
		try {
			deviceInfoBase.writeFileSetIdSaved(fileSetId);
		} catch (IOException e1) {
			// failed to write the ID
		}
	}

	
	//------------------------------------------------------------------------------------------
	// Stream the data
	//------------------------------------------------------------------------------------------
	public boolean initiateStream(String recordingPath, String recordingName, DeviceChannels deviceChannelsRef, StreamRecordModes streamMode, IFStreamStartOptions ssOptions)
	{
		// Path, name and mode are stored first, because the state machine reads them later when
		// the header arrives and the recording file is created.
		boolean retVal = false;
		setRecordingPath(recordingPath);
		setRecordingName(recordingName);
		setStreamRecordMode (streamMode);
		
		if(ssOptions != null)
		{
			// Options are applied to this source, so any device commands they send go out before
			// the stream starts.
			ssOptions.sendOptionsTo(this);
		}
		debugDeviceChannels = deviceChannelsRef;
		
		// The state machine thread is started only if the device accepted the start command;
		// otherwise false is returned and no thread runs.
		if(cmdStartStream())
		{
			createStreamStateMachineTask();
			retVal = true;
		}
		return retVal;
	}

	private String recordingName;
	private String recordingPath;
	private DeviceChannels debugDeviceChannels;
	private String getRecordingName()
	{
		return recordingName;
	}
	private void setRecordingName(String recordingName)
	{
		this.recordingName = recordingName;
	}
	private String getRecordingPath()
	{
		return recordingPath;
	}
	private void setRecordingPath(String recordingPath)
	{
		this.recordingPath = recordingPath;
	}
	
	public void terminateStream()
	{
		// If the terminate command fails, only a stop is sent and the thread is not joined. The
		// state machine then ends when its status query sees the stop.
		if(!cmdTerminateStream())
		{
			cmdStopStream();
			return;
		}
		
		if(streamStateMachineTask != null)
		{
			// Setting the flag and joining waits for the thread's cleanup, so the file is flushed
			// and the writers have finished when this returns.
			terminate_StreamStateMachineTask = true;
			try {
				streamStateMachineTask.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		streamStateMachineTask = null;
	}
	
	public String buildFilePath(String fileName)
	{
		// Joins the name directly onto the base path with no separator added.
		return getLiveFileBasePath() + fileName;
	}	

	public String getLiveFileBasePath()
	{
		return getRwFileSource().fullArchivePath;
	}
	
	public String getArchiveFileBasePath()
	{
		return getRwFileSource().getStreamFileIndex().directoryPath;
	}
	
	public long getSamplePeriod_nS()
	{
		// Taken from the open file source's index header, so a file source must exist.
		// logValueAt_nS uses this value as its divisor.
		return getRwFileSource().fileSet.getStreamFileIndex().header.getSamplePeriod_nS();
	}
	
	//======================================================================
	// Write Source Methods
	//======================================================================
	public boolean startDataSource(String recordingPath, String recordingName, ArrayList<ChannelInfoRecord> deviceChannels) throws IOException
	{
		// Closes sparse data on any previous recording before a new one replaces it. The device is
		// then told to start with the header's channel details. Outside live mode nothing happens
		// and false is returned.
		if(isLiveMode)
		{
			if(getRwFileSource() != null)
			{
				getRwFileSource().shutdownSparseData();
			}
			setRwFileSource(createFileSource(false, streamHeader, recordingPath, recordingName,  liveSource.getDeviceUser(), streamHeader.getDetailsList()));
			return liveSource.startDataSource(streamHeader.getDetailsList());
		}
		return false;
	}
	
	public boolean startDataSource(String recordingPath, String recordingName, ArrayList<StreamHeaderBaseData.ChannelGroup> deviceChannels, DeviceInfoBase deviceInfoBase) throws IOException
	{
		if(isLiveMode)
		{
			if(getRwFileSource() != null)
			{
				getRwFileSource().shutdownSparseData();
			}
			setRwFileSource(createFileSource(false, streamHeader, recordingPath, recordingName, liveSource.getDeviceUser(), streamHeader.getGroupList(), deviceInfoBase));
			// Closed before the new recording is in use.
			CacheStats.getInstance().close();	// the stats cache is an opened recording's; the stream's stats come from its own records
			return liveSource.startDataSource(streamHeader.getDetailsList());
		}
		return false;
	}
	
	public boolean stopDataSource()
	{
		return false;
	}	
	
	//======================================================================
	// Live Source control methods. Dispatch these to services when in live mode.
	//======================================================================
	public String cmdSetStreamModePower(String param)
	{
		// Each command below goes to the LiveSource only in live mode; otherwise it returns null,
		// false or an empty CmdStruct without contacting a device.
		if(isLiveMode)
		{
			return liveSource.cmdSetStreamModePower(param);
		}
		return null;
	}
	
	public String cmdGetStreamModePower()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetStreamModePower();
		}
		return null;
	}

	public boolean cmdStartStream()
	{
		boolean retVal = false;
		if(isLiveMode)
		{
			retVal = liveSource.cmdStartStream();
		}
		return retVal;

	}
	
	public boolean cmdStopStream()
	{
		boolean retVal = false;
		if(isLiveMode)
		{
			retVal = liveSource.cmdStopStream();
		}
		return retVal;

	}
	
	public boolean cmdTerminateStream()
	{
		boolean retVal = false;
		if(isLiveMode)
		{
			retVal = liveSource.cmdTerminateStream();
		}
		return retVal;
	}
	
	public CmdStruct cmdQueryStream()
	{
		CmdStruct cmd = new CmdStruct();
		if(isLiveMode)
		{
			cmd = liveSource.cmdQueryStream();
		}
		return cmd;
	}
	
	public CmdStruct cmdReadStreamHeader()
	{
		CmdStruct cmd = new CmdStruct();
		if(isLiveMode)
		{
			cmd = liveSource.cmdReadStreamHeader();
		}
		return cmd;
	}
	
	public CmdStruct cmdReadStreamData()
	{
		CmdStruct cmd = new CmdStruct();
		if(isLiveMode)
		{
			cmd = liveSource.cmdReadStreamData();
		}
		return cmd;
	}	
	
	public String cmdGetAveraging()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetAveraging();
		}
		return null;
	}
	

	public String cmdSetAveraging(String avg)
	{
		String retVal = null;
		
		if(isLiveMode)
		{
			// Any stream that is not STOPPED is terminated before averaging changes, so the
			// setting is not changed during a running stream.
			if(streamState.get() != StreamStates.STOPPED)
			{
				terminateStream();
			}
			retVal = liveSource.cmdSetAveraging(avg);
		}
		return retVal;
	}
	
	public String cmdGetRecTriggerMode()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetRecTriggerMode();
		}
		return null;
	}
	
	public String cmdSetRecTriggerMode(String mode)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetRecTriggerMode(mode);
		}
		return null;
	}
	
	public String cmdGetRecTriggerType()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetRecTriggerType();
		}
		return null;
	}
	public String cmdSetRecTriggerType(String type)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetRecTriggerType(type);
		}
		return null;
	}
	
	public String cmdGetPatTriggerExt()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetPatTriggerExt();
		}
		return null;
	}
	
	public String cmdSetPatTriggerExt(boolean On)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetPatTriggerExt(On);
		}
		return null;
	}
	
	public String cmdGetPatTriggerExtType()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetPatTriggerExtType();
		}
		return null;
	}
	
	public String cmdSetPatTriggerExtType(boolean edge)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetPatTriggerExtType(edge);
		}
		return null;
	}
	

	public String cmdGetPatRepeatCount()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetPatRepeatCount();
		}
		return null;
	}
	public String cmdSetPatRepeatCount(int count)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetPatRepeatCount(count);
		}
		return null;
	}
	
	public String cmdGetChannelRecordEnable(String channel)
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetChannelRecordEnable(channel);
		}
		return null;
	}
	
	public String cmdSetChannelRecordEnable(String channel, String option)
	{
		String retVal = null;
		
		if(isLiveMode)
		{
			// As with averaging, a running stream is terminated before channel recording is
			// enabled or disabled.
			if(streamState.get() != StreamStates.STOPPED)
			{
				terminateStream();
			}
			retVal = liveSource.cmdSetChannelRecordEnable(channel, option);
		}
		return retVal;
	}
	
	public String cmdPatternAdd(String name, String pattern)
	{
		if(isLiveMode)
		{
			return liveSource.cmdPatternAdd(name, pattern);
		}
		return null;
	}
	
	public String cmdPatternDelete(String name, String index)
	{
		if(isLiveMode)
		{
			return liveSource.cmdPatternDelete(name, index);
		}
		return null;
	}
	
	public String cmdPatternClear(String name)
	{
		if(isLiveMode)
		{
			return liveSource.cmdPatternClear(name);
		}
		return null;
	}
	
	public String[] cmdPatternDump(String name)
	{
		if(isLiveMode)
		{
			return liveSource.cmdPatternDump(name);
		}
		return null;
	}
	
	public String cmdRunPattern(String option)
	{
		if(isLiveMode)
		{
			return liveSource.cmdRunPattern(option);
		}
		return null;
	}
	
	public String cmdGetRunPattern()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetRunPattern();
		}
		return null;
	}
	
	public String cmdSetConfRunTrigMode(String mode)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetConfRunTrigMode(mode);
		}
		return null;
	}
	
	public String cmdGetConfRunTrigMode()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetConfRunTrigMode();
		}
		return null;
	}
	
	public String cmdSetConfOutMode(String mode)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetConfOutMode(mode);
		}
		return null;
	}
	
	public String cmdGetConfOutMode()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetConfOutMode();
		}
		return null;
	}
	
	public String cmdSetConfOutPortPull(String port, String mode)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetConfOutPortPull(port, mode);
		}
		return null;
	}
	public String cmdGetConfPortPull(String port)
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetConfPortPull(port);
		}
		return null;
	}
	
	public String cmdSetRunPower(String state)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetRunPower(state);
		}
		return null;
	}
	
	public String cmdGetRunPower()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetRunPower();
		}
		return null;
	}
	
	public String cmdSetConfOutLimit(String channel, String limit)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetConfOutLimit(channel, limit);
		}
		return null;
	}
	
	public String cmdGetConfOutLimit(String channel)
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetConfOutLimit(channel);
		}
		return null;
	}
	
	public String cmdSetSignalVoltage(String channel, String voltage)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetSignalVoltage(channel, voltage);
		}
		return null;
	}
	
	public String cmdGetSignalVoltage(String channel)
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetSignalVoltage(channel);
		}
		return null;
	}
	
	public String cmdSetStreamResample(String resample)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetStreamResample(resample);
		}
		return null;
	}
	
	public String cmdGetStreamResample()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetStreamResample();
		}
		return null;
	}

	public String cmdSetTrigOutMode(String mode)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetTrigOutMode(mode);
		}
		return null;
	}
	
	public String cmdGetTrigOutMode()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetTrigOutMode();
		}
		return null;
	}

	public String cmdSetTrigOutThresholdCurrent(String name, String value)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetTrigOutThresholdCurrent(name, value);
		}
		return null;
	}
	public String cmdGetTrigOutThresholdCurrent(String name)
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetTrigOutThresholdCurrent(name);
		}
		return null;
	}
	public String cmdSetTrigOutThresholdPower(String name, String value)
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetTrigOutThresholdPower(name, value);
		}
		return null;
	}
	public String cmdGetTrigOutThresholdPower(String name)
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetTrigOutThresholdPower(name);
		}
		return null;
	}
	
	public String cmdGetRunInt()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetRunInt();
		}
		return null;
	}
	
	public String cmdGetTest()
	{
		if(isLiveMode)
		{
			return liveSource.cmdGetTest();
		}
		return null;
	}
	

	public String cmdSetFaultReset()
	{
		if(isLiveMode)
		{
			return liveSource.cmdSetFaultReset();
		}
		return null;
	}

	//======================================================================
	// Common Services - Not Routed
	//======================================================================		
	public boolean saveHeaderFromCmd(List<String> header)
	{
		boolean retVal = false;

		if(isLiveMode)
		{
			// On success the new header from the LiveSource is adopted, so the group list and
			// sample period used afterwards come from the device.
			retVal = liveSource.saveHeaderFromCmd(header);
			if(retVal)
			{
				streamHeader = liveSource.streamHeader;
			}
			return retVal;
		}
		return false;
	}

	public void clearStreamData()
	{
		// Resets both counters; the FX property shows zero on the timer's next update.
		lastWriteRecordSize.set(0);
		streamSize.set(0L);
	}

	public boolean isValid()
	{
		return isValid;
	}
	
	public void setValid(boolean isValid)
	{
		this.isValid = isValid;
	}

	/** Create a sparse data channel in the recording. usePrefixStr must be "yes" or "no".
	 */
	public boolean createSparseChannel(String channelNameStr, String channelGroupStr,  String baseUnitsStr, String usePrefixStr)
	{
		boolean usePrefix = false;
		// The option is checked case-insensitively; any value other than yes or no returns false
		// and creates nothing.
		if(usePrefixStr.toLowerCase().equals("yes"))
			usePrefix = true;
		else if(usePrefixStr.toLowerCase().equals("no"))
			usePrefix = false;
		else
			return false;
		// Builds a sparse channel record with fixed settings: lower limit 1.0 and sorted group id
		// 9999. When a prefix is used the base units are forced. Needs an open read/write file
		// source.
		ChannelInfoRecord cir = new ChannelInfoRecord(channelNameStr, "", baseUnitsStr, "", channelGroupStr, true, ChannelSourceType.SPARSEDATA, usePrefix, -1L);
		cir.setMaxLowerLimit(1.0);
		cir.setSortedGroupId(9999);
		if(usePrefix)
		{
			cir.forceBaseUnits(baseUnitsStr);
		}
		this.getRwFileSource().createSparseDataFileSource(cir);
		return true;
	}
	
	public boolean logValueAt_nS(ChannelInfoRecord cir, long time_nS, double value)
	{
		// Converts the time to a sample index by integer division, so 2,500,000 ns at a 1,000,000
		// ns period becomes 2. A zero period throws ArithmeticException.
		boolean retVal = this.getRwFileSource().logValue(cir, time_nS / getSamplePeriod_nS(), value);
		// Each view that reads from its own file source drops its cached timeline stripes for this
		// channel, so the new value shows up.
		for(StreamSourceView ssv : viewList)
		{
			if(ssv.getRoFileSource() != null)
			{
				ssv.getRoFileSource().forgetTimelineStripes(cir);
			}
		}
		return retVal;
	}
	
	public FileSource getRwFileSource() {
		return rwFileSource;
	}
	public void setRwFileSource(FileSource rwFileSource) {
		this.rwFileSource = rwFileSource;
	}
}
