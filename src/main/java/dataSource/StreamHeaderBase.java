/*
 * Wraps a StreamHeaderBaseData instance and exposes its version, averaging, legacy channel count,
 * periods and channel groups through accessors that mostly read or write that shared object
 * directly. Version 2 data groups are collected separately with addDataGroup. initFromDataGroups
 * then takes the device period from the first group and passes the whole list on to the data
 * object. The nanosecond and millisecond sample periods come from the first channel of the first
 * group rather than from a stored field.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.List;

public class StreamHeaderBase {

    protected static final String SINGLE_RATE = "Single Rate";
	protected static final String MULTI_RATE = "Multi Rate";
	protected int sortedGroupId = 0;


    public StreamHeaderBaseData data = new StreamHeaderBaseData();
    private ArrayList<StreamDataGroup_V2>		dataGroups = new ArrayList<StreamDataGroup_V2>();

	public List<String> origHeader = new ArrayList<>();

	public boolean isValid = false;

	public List<String> indexFileNames = new ArrayList<>();


	/**
	 * @param dataGroup the dataGroup to add
	 */
	public void addDataGroup(StreamDataGroup_V2 dataGroup) {
		getDataGroups().add(dataGroup);
	}
	
	protected void setSamplePeriod_uS(int samplePeriod) {
		data.samplePeriodInt = samplePeriod;
	}

	public int getSamplePeriod_uS() {
		return (int)data.samplePeriodInt;
	}
	
	public long getSamplePeriod_nS() {
		// Throws if there are no groups or the first group's full list is empty, since
		// ArrayList.get is used without a check.
		return data.channelGroupList.get(0).getDetailsFullList().get(0).getSampleTime_nS();
	}
	
	public int getSamplePeriod_mS() {
		// Truncating conversion: 250,000,000 ns gives 250 ms and 999,999 ns gives 0.
		return (int) (getSamplePeriod_nS()/1000000);
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return data.version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.data.version = version;
	}
	/**
	 * @return the average
	 */
	public int getAverage() {
		return data.average;
	}
	/**
	 * @param average the average to set
	 */
	public void setAverage(int average) {
		this.data.average = average;
	}
	/**
	 * @return the channels
	 */
	public int getLegacyChannels() {
		return data.channels;
	}
	/**
	 * @param channels the channels to set
	 */
	public void setLegacyChannels(int channels) {
		this.data.channels = channels;
	}
	/**
	 * @return the isMultiRate
	 */
	public boolean isMultiRate() {
		return data.isMultiRate();
	}

	public ArrayList<StreamDataGroup_V2> getDataGroups() {
		return dataGroups;
	}
	
	private void setDataGroups(ArrayList<StreamDataGroup_V2> dataGroups) {
		this.dataGroups = dataGroups;
	}

	public int getChannelGroupCount() {
		return data.channelGroupList.size();
	}

	/**
	 * groupId is an index into the group list, not a device group id.
	 */
	public ArrayList<ChannelInfoRecord> getDetailsList(int groupId) {
		return data.channelGroupList.get(groupId).getDetailsDeviceEnabledList();
	}

	public ArrayList<ChannelInfoRecord> getDetailsList() {
		return getDetailsList(0);
	}
	
	public ArrayList<ChannelInfoRecord> getAllDetailsList() {
		// Builds a new list of the enabled channels from every group, concatenated in group order.
		ArrayList<ChannelInfoRecord> retVal = new ArrayList<ChannelInfoRecord>();
		for (int i = 0; i < data.channelGroupList.size(); i++) {
			StreamHeaderBaseData.ChannelGroup channelGroup = data.channelGroupList.get(i);
			retVal.addAll(channelGroup.getDetailsDeviceEnabledList());
		}
		return retVal;
		
	}
	
	public ArrayList<StreamHeaderBaseData.ChannelGroup> getGroupList() {
		return data.channelGroupList;
	}

	public String getDevicePeriod() {
		return data.getDevicePeriod();
	}

	public String getMainPeriod() {
		return data.getMainPeriod();
	}
	

	protected void initialiseHeader(){
		data.initialise();
	}

	protected void initFromDataGroups() {
		// With no groups collected, the data object is left untouched.
		if (getDataGroups().size() == 0) return;

		StreamDataGroup_V2 firstDataGroup = getDataGroups().get(0);
		// The long period is narrowed to an int here.
		data.setDevicePeriod((int) firstDataGroup.samplePeriod);
		
		data.initFromDataGroups(getDataGroups());

	}

}
