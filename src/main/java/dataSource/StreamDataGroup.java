package dataSource;

import Channels.ChanelDetails;

import java.io.Serializable;
import java.util.ArrayList;

public class StreamDataGroup implements Serializable {

	/**
	 * Fixed so that serialized headers stay readable; change it only to break compatibility on
	 * purpose.
	 */
	private static final long	serialVersionUID	= 6298279368163745428L;

	// group has a (channel list say 1, 2, and 3) and a sample period, say 250 (ms)
	public int							samplePeriod;
	public ArrayList<ChanelDetails>	detailsList;

	public StreamDataGroup(int samplePeriod, ArrayList<ChanelDetails> detailsList){
		this.samplePeriod = samplePeriod;
		this.detailsList = detailsList;
	}
	
}
