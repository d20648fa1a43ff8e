package dataSource;

import Channels.ChannelInfoRecord;

import RenlaTra.CmdStruct;

import norroRen.DeviceInfoBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sparseData.SparseDataInFile;

/**
 * A Source represents a stream of data from an instrument.
 * <p>
 * A Source can be thought of as a socket through which data can flow.
 * <p>
 * Each data Source has specialised children depending on the data source.
 * These children handle the data the Source is used to receive.
 * For further details see {@link cmdPatternIf}
 *
 */
public class Source implements cmdPatternIf {
	/** false - we are in Archive playback mode */
	protected boolean isLiveMode = false;
	/** have we got a Live connection? */
	protected boolean isLiveConnection = false;

	/** header information encapsulated in a class */
	public StreamHeader_V2 streamHeader = null;

	private DeviceChannels deviceChannels = null;
	/** current device header data*/
	private DeviceChannels sourceDeviceChannels = new DeviceChannels();
	/** stream data to chart or to be saved to archive? */
	private StreamRecordModes streamRecordMode;

	/** device details available from SCPI query *IDN*/
	protected DeviceInfoBase deviceDetails;

	@FunctionalInterface
	public interface IFChannelAddedEvent {
		void execute(final SparseDataInFile sdif);
	}


	/**
	 * Constructor - need device channels to initiate certain sources
	 * @param deviceChannels - may be needed to initiate the source object
	 */
	public Source(DeviceChannels deviceChannels) {
		if (deviceChannels == null)
			return;

		if (getDeviceChannels() == null) {
			setDeviceChannels(deviceChannels);
		}
	}


	public List<IFChannelAddedEvent> channelAddedEventHandlerList  = new ArrayList<IFChannelAddedEvent>();
	/**
	 * add a sparseDataInFile to a Recorded signal
	 * @param sdif
	 */
	public void addFileInChannel(final SparseDataInFile sdif) {

		// Handlers run in the order they were added to the public list, on the caller's thread.
		for(IFChannelAddedEvent e: channelAddedEventHandlerList) {
			e.execute(sdif);
		}
	}

	/**
	 * Initialise the list of ChannelInfoRecords - they area created
	 * from the StreamHeader.
	 */
	public void initFromHeader() {
		// Clearing first means repeated calls rebuild the list rather than add duplicates.
		// streamHeader must be set before this is called.
		getDeviceChannels().clear();

		// ...add ChannelInfoRecords from the stream Header...
		for (ChannelInfoRecord ci : this.streamHeader.getAllDetailsList()) {
			getDeviceChannels().addInfoRecord(ci);
		}
	}

	// Source methods that can be overridden by derived classes

	public void setLiveMode() {}
	public void setArchiveMode() {}
	public void shutdown() {}


	public List<String> queryQisStream() {return null;}
	public List <String>getRecStream() {return null;}
	/**
	 * Default implementations do nothing and return null or false. Callers must treat that as no
	 * result from the device.
	 */
	public boolean cmdStartStream() {boolean retVal = false; return retVal;}
	public boolean cmdStopStream() { boolean retVal = false; return retVal;}
	public CmdStruct cmdQueryStream() {return null;}
	public CmdStruct cmdReadStreamHeader() {return null;}
	public CmdStruct cmdReadStreamData() {return null;}

	public String cmdGetAveraging() {return null;}
	public String cmdSetAveraging(String avg) {	return null;}
	//#>:REC:TRIG:MODE <0;1;2>     ;Direct/Burst mode
	//#>:REC:TRIG:MODE?          ;query
	@Override
	public String cmdGetRecTriggerMode() { return null;	}
	public String cmdSetRecTriggerMode(String mode) { return null;	}

	//#>:REC:CHAN:EN" Channel;<STATE> ; enable/disable channel
	//#>:REC:CHAN:EN? Channel        ;query
	public String cmdGetChannelRecordEnable(String channel) { return null;}
	public String cmdSetChannelRecordEnable(String channel, String option) { return null;};

	//#>DSRC:PATTERN:ADD <pattern index[0..4]>,<pattern>
	@Override
	public String cmdPatternAdd(final String name, final String pattern) {return null;}
	//#>DSRC:PATTERN:DEL <index[0..}>,<line number>
	@Override
	public String cmdPatternDelete(final String name, final String index) {return null;}
	//#>DSRC:PATTERN:CLEAR <pattern index[0..4]>
	@Override
	public String cmdPatternClear(final String index) {return null;}
	//#>DSRC:PATTERN:DUMP? <pattern index[0..4]>
	@Override
	public String[] cmdPatternDump(final String index) {return null;}
	///#>DSRC:PATTERN:RUN? <pattern index[0..4]>
	@Override
	public String cmdRunPattern(final String command) {return null;}
	//#>DSRC:PATTERN:RUN?
	@Override
	public String cmdGetRunPattern() {return null;}

	public boolean saveHeaderFromCmd(final List<String> header) {return false;}
	public boolean startDataSource(final ArrayList<ChannelInfoRecord> deviceChannels) throws IOException {return false;}
	public boolean startDataSource(final String dataPath,
			final String recordingName,
			final ArrayList<ChannelInfoRecord> deviceChannels) throws IOException {return false;}
	public boolean startDataSource(final String dataPath,
			final String recordingName,
			final ArrayList<StreamHeaderBaseData.ChannelGroup> chanRec_v1, DeviceInfoBase deviceDetails) throws IOException {return false;}
	public boolean stopDataSource() {return false;}

	/**
	 * get the most recent data in the buffer
	 * @param dataArrays
	 * @return source control block
	 */
	public SourceControlBlock getMostRecent(final ArrayList<double[]> dataArrays) {return null;}
	/**
	 * get the most recent data since the Source Control block
	 * @param dataArrays
	 * @param scb
	 * @return source control block
	 */
	public SourceControlBlock getMostRecentSince(final ArrayList<double[]> dataArrays, SourceControlBlock scb) {return null;}
	public SourceControlBlock getLeastRecent(final ArrayList<double[]> dataArrays) {return null;}
	public SourceControlBlock getNext(final ArrayList<double[]> dataArrays, SourceControlBlock scb
			, final long recordsSpannedBy ) {return null;}

	public boolean cmdTerminateStream() {return false;}


	///#>DSRC:PATTERN:STOP?
	@Override
	public String cmdStopPattern() {return null;}

	///#>CONF:DSRC:PATTERN:TRIG:EXT <mode:Falling | Rising getSz>
	@Override
	public String cmdGetPatTriggerExt() {return null;}
	@Override
	public String cmdSetPatTriggerExt(boolean On) {return null;}

	///#>CONF:DSRC:PATTERN:TRIG:EXT:TYPE <mode>
	@Override
	public String cmdGetPatTriggerExtType() {return null;}
	@Override
	public String cmdSetPatTriggerExtType(boolean edge) {return null;}

	@Override
	public String cmdGetPatRepeatCount() {return null;}
	@Override
	public String cmdSetPatRepeatCount(int count) {return null;}

	/// #>CONF:REC:TRIG <mode>
	public String cmdSetConfRunTrigMode(String mode) {return null;}
	public String cmdGetConfRunTrigMode() {return null;}


	/// #>CONF:DSRC:OUT <mode>
	public String cmdSetConfOutMode(String mode) {return null;}
	public String cmdGetConfOutMode() {return null;}

	/// #>CONF:DSRC:RUN <State>
	public String cmdSetRunPower(String state) {return null;}
	public String cmdGetRunPower() {return null;}


	/// #>CONF:DSRC:OUT:LIM:CURR <channel>,<power>
	public String cmdSetConfOutLimit(String channel, String limit) {return null;}
	public String cmdGetConfOutLimit(String channel) {return null;}

	///> #CONF:DSRC:VCHAN:VOLT <channel>,<Voltage>
	public String cmdSetSignalVoltage(String channel, String voltage) {return null;}
	public String cmdGetSignalVoltage(String channel) {return null;}


	/**
	 * streams can be to be recorded or drawn in a live chart
	 * @return Mode of stream (record to archive or to live chart)
	 */
	public StreamRecordModes getStreamRecordMode() {
		return streamRecordMode;
	}
	/**
	 * setstream record mode (dor drawing or for recording to dataset)
	 * @param streamRecordMode
	 */
	public void setStreamRecordMode(StreamRecordModes streamRecordMode) {
		this.streamRecordMode = streamRecordMode;
	}
	/**
	/> #CONF:DSRC:STREAM:RESAMPLE  <resample>
	  resample rate is a log adjustment (in powers of 2), so 1 makes every reading 2 consecutive samples , 2 means four, and so on.
	//			Therefore value must be a power of two (0,1,2,3,4,...)
	*/
	public String cmdSetStreamResample(String resample) {return null;}
	/**
	 * The value is a power-of-two exponent. For example, 3 gives 2^3 = 8 samples per reading.
	 */
	public String cmdGetStreamResample() {return null;}

	/// #>CONF:DSRC:OUT:PORT:PULL <port0 or 1>,<1|0>
	public String cmdSetConfOutPortPull(String port, String mode) {return null;}
	public String cmdGetConfPortPull(String port) {return null;}

	/// #:CONF:DSRC:TRIG:OUT:MODE <mode>
	//		For mode value use:
	//		MAIN — Trig Out on signal to main button endpoint
	//		aux  — Trig Out on signal to aux button endpoint
	//		Both — Trig Out on signal to both endpoints
	public String cmdSetTrigOutMode(String mode) {return null;}
	public String cmdGetTrigOutMode() {return null;}

	/// #:CONF:DSRC:CHAN:OUT:THRES:CURR <name>,<current> ; sets the threshold for triggering
	///   <name> = DCH1, DCH2, DCH3 or DCH4 - use the voltage sources
	public String cmdSetTrigOutThresholdCurrent(String name, String value) {return null;}
	public String cmdGetTrigOutThresholdCurrent(String name) {return null;}


	/// #:CONF:DSRC:CHAN:OUT:THRES:POW <name>,<power> ; sets the threshold for triggering
	///   <name> = DCH1, DCH2, DCH3 or DCH4 - use the voltage sources
	public String cmdSetTrigOutThresholdPower(String name, String value) {return null;}
	public String cmdGetTrigOutThresholdPower(String name) {return null;}

	/** #>CONF:DSRC:POWER:DMODE “current0”|”voltage0”
	 *  Set the GPB to work in voltage or in current mode, i.e. one of the two possible GSPB operating modes (current or voltage). The default
	    GSPB operating mode at device’s startup is the current mode.
	 */
	public String cmdSetStreamModePower(String param) {return null;}
	public String cmdGetStreamModePower() {return null;}


	/// #>REC:TRIG:TYPE <type>
	///			Direct | Burst
	public String cmdGetRecTriggerType() {return null;}
	public String cmdSetRecTriggerType(String type) {return null;}

	/// #>:DSRC:RUN:INT
	public String cmdGetRunInt() {return null;}


	/// #>:DISP:FAULT:RESET
	public String cmdSetFaultReset() { return null;}


	/// #>CONF:TEST:RUN ; uses the internal 'float' to test mode of communications
	public String cmdGetTest() {return null;}
	/// #>*IDN?
	public String[] cmdGetIDN() {return null;}


	public DeviceInfoBase getDeviceDetails() {
		return deviceDetails;
	}

	protected void setDeviceDetails(DeviceInfoBase deviceDetails) {
		this.deviceDetails = deviceDetails;
	}
	/**
	 * get the device's channel (configuration) information
	 * @return
	 */
	public DeviceChannels getDeviceChannels() {
		return sourceDeviceChannels;
	}


	/**
	 * set the device channel (configuration) information
	 * @param deviceChannels
	 */
	public void setDeviceChannels(DeviceChannels deviceChannels) {
		// clear() empties the object currently held, which after an earlier call is the caller's
		// own DeviceChannels. If the argument is null, the old object is kept but left empty.
		this.deviceChannels = deviceChannels;
		sourceDeviceChannels.clear();
		if (deviceChannels != null) {
			sourceDeviceChannels = deviceChannels;
		}
	}

	/**
	 * Find a ChannelInfoRecord for channel - if present
	 * <br> Good to check for null result and report to user
	 * @param channel
	 * @param group
	 * @return
	 */
	public ChannelInfoRecord channelInfoRecord(String channel, String group) {
		// The loop runs over a snapshot, so changes to the device channels made while searching
		// don't disturb the iteration.
		for (ChannelInfoRecord cir: new ArrayList<ChannelInfoRecord>(getDeviceChannels())) {
			// Name and group both match case-insensitively. The first match wins, and null is
			// returned if there is none.
			if (cir.name.equalsIgnoreCase(channel) &&  cir.getGroup().equalsIgnoreCase(group)) {
				return cir;
			}
		}

		return null;
	}

}
