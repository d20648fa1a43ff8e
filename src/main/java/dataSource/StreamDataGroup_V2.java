package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;

public class StreamDataGroup_V2 {

	// group has a (channel list say 1, 2, and 3) and a sample period, say 250 (uS)
	public long							samplePeriod; // nS is a common factor for old and version 2 files
	public ArrayList<ChannelInfoRecord>	detailsList;

	/**
	 * StreamHeaderBase.initFromDataGroups casts this period to int for the device period.
	 */
	public StreamDataGroup_V2(long samplePeriod, ArrayList<ChannelInfoRecord> detailsList){
		this.samplePeriod = samplePeriod;
		this.detailsList = detailsList;
	}
	
	public long getSamplePeriod() {
		return samplePeriod;
	}

	public ArrayList<ChannelInfoRecord> getDetailsList() {
		return detailsList;
	}
	
}
