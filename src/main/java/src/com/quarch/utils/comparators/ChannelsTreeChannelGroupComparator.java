package src.com.quarch.utils.comparators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import src.com.quarch.utils.javafx.ChannelsTreeItem;

//Input: a List<ChannelsTreeItem> channelsTreeItems
//Output: compare(String Group1, String Group2), in which
//Group1Index < Group2Index = -1,
//Group1Index == Group2Index = 0,
//Group1Index > Group2Index = 1.
public final class ChannelsTreeChannelGroupComparator implements Comparator<String> {

	private List<String> groups = new ArrayList<>(); 
	
	
	/**
	 * Keeps the names of "group" items in tree order. The type check ignores case, but listIndex
	 * needs an exact match.
	 */
	public ChannelsTreeChannelGroupComparator(List<ChannelsTreeItem> channelsTreeItems) {
		
		for(int i = 0; i < channelsTreeItems.size(); i++) {
			
			ChannelsTreeItem channelsTreeItem = channelsTreeItems.get(i);
			if(channelsTreeItem.type.equalsIgnoreCase("group")) {
				
				//add to the list of group names
				groups.add(channelsTreeItem.name);
			}
		}
	}
	
	
	@Override
	public int compare(String s1, String s2) {
		
		//integer positions for s1 and s2 in the group name array.
		int s1Index = listIndex(s1);
		int s2Index = listIndex(s2);
		
		// If either name is unknown, plain string order is used. For duplicate names, the first
		// position wins.
		if( (s1Index == -1) || (s2Index == -1)) {
			return s1.compareTo(s2);
		}
		
		int compareValue = Integer.compare(s1Index, s2Index); 
		
		return compareValue;	
	}
	

	private int listIndex(String s) {
		
		for(int i = 0; i < groups.size(); i++) {
			String channelsTreeItem = groups.get(i);
			if(channelsTreeItem.equals(s)) {
				return i;
			}
		}
			
		return -1;
	}
}
