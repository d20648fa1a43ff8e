/*
 * Serializable header for the legacy stream format, collecting its data groups, version,
 * averaging, channel count and channel details.
 */
package dataSource;

import Channels.ChanelDetails;

import java.io.Serializable;
import java.util.ArrayList;

public class StreamHeader implements Serializable {

	private static final long	serialVersionUID	= 4522297137109896871L;

	public ArrayList<StreamDataGroup>	dataGroups = new ArrayList<StreamDataGroup>();
	public int							version;
	public int							average;
	public int							channels;
	public ArrayList<ChanelDetails>		detailsList = new ArrayList<ChanelDetails>();

	private int							samplePeriod;


	/**
	 * @param dataGroup the dataGroup to add
	 */
	public void addDataGroup(StreamDataGroup dataGroup) {
		dataGroups.add(dataGroup);
	}
	
	/**
	 * @return the samplePeriod
	 */
	public int getSamplePeriod() {
		return samplePeriod;
	}
	
	public int getSamplePeriod_ms() {
		// Truncating division by 1000, so 2500 becomes 2.
		return samplePeriod/1000;
	}


}
