/*
 * Orders channel-name strings in one of two modes chosen by the ordering field. Alphabetical mode
 * compares case-insensitively, treating text before the first "v" as a number. Device mode ranks
 * names by their position in a channel list. That list is built on the first device-mode lookup
 * and then kept, so later changes to the attached device or the open stream file are not picked
 * up.
 */
package src.com.quarch.utils.comparators;

import Channels.ChannelInfoRecord;

import FileIndex.StreamFileIndex;

import application.ChartWindowGardaNix;
import application.Globals;
import application.qpsMainController;

import dataSource.FileSource;
import dataSource.StreamHeader_V2;
import dataSource.StreamSource;

import fixtures.FixtureChannel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ChannelNameComparator implements Comparator<String> {

	private ChannelNameOrdering ordering = ChannelNameOrdering.ALPHABETICAL_ORDERING;
	/**
	 * Null means the list is not built yet; listIndex builds it on first use, so construction
	 * needs no global state.
	 */
	private List<FixtureChannel> fixtureChannelsList = null;
	
	
	//default ordering is "alphabetical".
	public ChannelNameComparator() {
		ordering = ChannelNameOrdering.ALPHABETICAL_ORDERING;
		fixtureChannelsList = null;
	}
	
	public ChannelNameComparator(ChannelNameOrdering ordering) {
		this.ordering = ordering;
		this.fixtureChannelsList = null;
	}
		
	/**
	 * Without a device, only the names from the stream header's channel records are copied into
	 * fresh FixtureChannel objects.
	 */
	private void buildFixtureChannelsList() {
		//build a list of channels, if device is null, copy the 
		//channel names from the header of the current stream file, else get
		//the device ordering from the current device.
		
		qpsMainController mainController = Globals.qpsMainController;
		if(mainController.getDevice() == null) {
			//use the channel list from the stream file header.
			fixtureChannelsList = new ArrayList<>();
			
			ChartWindowGardaNix chartWindowGardaNix = Globals.chartWindowGardaNix;
			StreamSource streamSource = chartWindowGardaNix.getStreamSource();
			FileSource fileSource = streamSource.getRwFileSource();
			StreamFileIndex streamFileIndex = fileSource.getStreamFileIndex();
			StreamHeader_V2 header = streamFileIndex.getHeader();
			ArrayList<ChannelInfoRecord> cirs = header.getDetailsList();
			
			for(int i = 0; i < cirs.size(); i++) {
				ChannelInfoRecord cir = cirs.get(i);
				FixtureChannel fixtureChannel = new FixtureChannel();
				fixtureChannel.name = cir.getName();
				fixtureChannelsList.add(fixtureChannel);		
			}
			
		} else {
			//use the list from the current attached device/module.
			fixtureChannelsList = mainController.getDevice().deviceOrdering();
		}
		
	}
		
	public ChannelNameOrdering getOrdering() {
		return this.ordering;
	}
	
	public void setOrdering(ChannelNameOrdering ordering) {
		this.ordering = ordering;
	}
	
	@Override
	public int compare(String s1, String s2) {
		
		int result;
		
		if(this.ordering.isAlphabeticalOrdering())
			result = compare_alphabetical(s1, s2);
		else //device ordering
			result = compare_device(s1, s2);
		
		return result;
	}
	
	private int compare_alphabetical(String s1, String s2) {
		
		// A null on either side counts as equal to anything.
		if( (s1 == null) || (s2 == null) )
			return 0;
		
		String s1Lower = s1.toLowerCase();
		String s2Lower = s2.toLowerCase();
		
		if(s1Lower.equals(s2Lower))
			return 0;
		
		// For "10v" against "9v", the prefixes parse to 10 and 9, giving 1, whereas a plain string
		// compare would put "10v" first.
		int s1_v_index = s1Lower.indexOf("v"); // index for "...0.002v" vs "...0.002 v"
		int s2_v_index = s2Lower.indexOf("v");
		
		if( (s1_v_index == -1) || (s2_v_index == -1)) {
			return s1Lower.compareTo(s2Lower);
		}
			
		//string the s1 value/channel number to a double
		String s1ChannelNo = s1Lower.substring(0, s1_v_index);
		String s2ChannelNo = s2Lower.substring(0, s2_v_index);
		
		double s1Dbl, s2Dbl;
		try {
			s1Dbl = Double.parseDouble(s1ChannelNo);
			s2Dbl = Double.parseDouble(s2ChannelNo);
		} catch(NumberFormatException exception){
			// A name such as "vdd" has an empty prefix, which fails to parse, so it falls back to
			// string order.
			return s1Lower.compareTo(s2Lower);
		}
		
		int result;
		
		// Equal numbers, as in "0.002v" and "0.002 v", fall back to string order so that distinct
		// names are not reported as equal.
		if(s1Dbl < s2Dbl)
			result = -1;
		else if(s1Dbl > s2Dbl)
			result = 1;
		else
			result = s1Lower.compareTo(s2Lower);
		
		return result;
	}
	
	private int compare_device(String s1, String s2) {
	
		int s1Index = listIndex(s1);
		int s2Index = listIndex(s2);
		
		// If either name is absent from the list, both are compared case-sensitively as plain
		// strings.
		if( (s1Index == -1) || (s2Index == -1)) {
			return s1.compareTo(s2);
		}
		
		int compareValue = Integer.compare(s1Index, s2Index); 
		
		return compareValue;	
	}

	private int listIndex(String s) {
		
		if(fixtureChannelsList == null)
			buildFixtureChannelsList();
				
		for(int i = 0; i < fixtureChannelsList.size(); i++) {
			FixtureChannel fixtureChannel = fixtureChannelsList.get(i);
			String fixtureChannelName = fixtureChannel.name;
			// Matching ignores case, and the first match wins when names repeat.
			if(fixtureChannelName.equalsIgnoreCase(s)) {
				return i;
			}
		}
		
		return -1;
	}
}
