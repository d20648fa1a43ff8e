package src.com.quarch.utils.comparators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import src.com.quarch.utils.javafx.ChannelsTreeItem;

public final class ChannelsTreeChannelNameComparator implements Comparator<String> {

	private List<String> groupChannels = new ArrayList<>();
	
	/**
	 * Collects "channel" items that follow the group named channelGroup (ignoring case) and stops
	 * at the next group. Items of other types are skipped without stopping the run. A later group
	 * with the same name starts appending again.
	 */
	public ChannelsTreeChannelNameComparator(String channelGroup, List<ChannelsTreeItem> channelsTreeItems) {
		
		boolean copyToList = false;
		
		for(int i = 0; i < channelsTreeItems.size(); i++) {
			
			ChannelsTreeItem channelsTreeItem = channelsTreeItems.get(i);
			
			//looping through the full list of channels tree items
			//and looking for the channelGroup.
			//once the channelGroup is found, continue adding the sibling channels until 
			//we reach another 'group' type item, or the end of the list.
			
					
			if(channelsTreeItem.type.equalsIgnoreCase("group") && channelsTreeItem.name.equalsIgnoreCase(channelGroup)) {				
				copyToList = true;				
			} 
			else if(copyToList) {
				
				if(channelsTreeItem.type.equalsIgnoreCase("channel")) {
					//the current channelsTreeItem is a channel, add it's name to the list.
					groupChannels.add(channelsTreeItem.name);
				} 
				
				if(channelsTreeItem.type.equalsIgnoreCase("group")) {
					//we reached the end of the sibling channels.
					copyToList = false;	
				}			
			}
		}
	}
	
	
	@Override
	public int compare(String s1, String s2) {
		
		//integer positions for s1 and s2 in the location list.
		int s1Index = listIndex(s1);
		int s2Index = listIndex(s2);
		
		// If either name is not among the group's channels, String.compareTo decides.
		if( (s1Index == -1) || (s2Index == -1)) {
			return s1.compareTo(s2);
		}
		
		int compareValue = Integer.compare(s1Index, s2Index); 
		
		return compareValue;	
	}
	
	
	/**
	 * Matching is exact and case-sensitive, and the first duplicate wins.
	 */
	private int listIndex(String s) {
		
		for(int i = 0; i < groupChannels.size(); i++) {
			String channelsTreeItem = groupChannels.get(i);
			if(channelsTreeItem.equals(s)) {
				return i;
			}
		}
			
		return -1;
	}
}
