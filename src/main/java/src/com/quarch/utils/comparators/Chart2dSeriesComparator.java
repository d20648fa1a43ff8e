package src.com.quarch.utils.comparators;

import chartSeries.Chart2dSeries;

import java.util.Comparator;
import java.util.List;

import src.com.quarch.utils.javafx.ChannelsTreeItem;

/**
 * An empty tree list means group-name and device ordering are used. Otherwise series follow their
 * positions in the tree list.
 */
public final class Chart2dSeriesComparator implements Comparator<Chart2dSeries> {

	private List<ChannelsTreeItem> channelsTreeItems;
	private boolean isDefaultOrdering;
	
	public Chart2dSeriesComparator(List<ChannelsTreeItem> channelsTreeItems) {
		this.channelsTreeItems = channelsTreeItems;
		if(channelsTreeItems.isEmpty())
			isDefaultOrdering = true;
		else
			isDefaultOrdering = false;
	}

	@Override
	public int compare(Chart2dSeries series1, Chart2dSeries series2) {
			
		int retVal;
		
		
		if(isDefaultOrdering) {
			retVal = compare_default(series1, series2);
		} else {
			retVal = compare_non_default(series1, series2);
		}
		
		return retVal;
	}
		
	private int compare_default(Chart2dSeries series1, Chart2dSeries series2) {
		
		//try and order by group first
		String series1Group = series1.getChanelInfoRecord().getGroup();
		String series2Group = series2.getChanelInfoRecord().getGroup();
		
		int retVal;
		
		if(series1Group.equals(series2Group)) {
			
			//order by channel in the group
			ChannelNameComparator channelNameComparator = new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING);
			String series1Name = series1.getChanelInfoRecord().getName();
			String series2Name = series2.getChanelInfoRecord().getName();
				
			retVal = channelNameComparator.compare(series1Name, series2Name);	
		}
		else {
			//order by the groups
			GroupNameComparator groupNameComparator = new GroupNameComparator();
			retVal = groupNameComparator.compare(series1Group, series2Group);
		}
		
		return retVal;
	}
	
	private int compare_non_default(Chart2dSeries series1, Chart2dSeries series2) {
		
		//try and order by group first
		String series1Group = series1.getChanelInfoRecord().getGroup();
		String series2Group = series2.getChanelInfoRecord().getGroup();
		
		int retVal;
		
		// Group equality here is case-sensitive, while the tree lookups ignore case.
		if(series1Group.equals(series2Group)) {
			retVal = compare_sameGroup(series1, series2);
		}
		else {
			retVal = compare_differentGroup(series1, series2);
		}
		
		return retVal;
	}
	
	private int compare_sameGroup(Chart2dSeries series1, Chart2dSeries series2) {
		
		//we need to order by channelsTreeItems
		int series1Index = listIndex(series1);
		int series2Index = listIndex(series2);
		
		if( (series1Index == -1) || (series2Index == -1)) {
			// Series missing from the tree sort after those found, and two missing series compare
			// as 0. For example, indexes -1 and 3 give compare(1, 0) = 1.
			return Integer.compare(series1Index == -1 ? 1 : 0, series2Index == -1 ? 1 : 0);
		}
		
		int compareValue = Integer.compare(series1Index, series2Index); 
		
		return compareValue;
	}
	
	private int compare_differentGroup(Chart2dSeries series1, Chart2dSeries series2) {
	
		int series1GroupIndex = listGroupIndex(series1);
		int series2GroupIndex = listGroupIndex(series2);
		
		if( (series1GroupIndex == -1) || (series2GroupIndex == -1)) {
			// Groups missing from the tree sort last, as channels do in compare_sameGroup.
			return Integer.compare(series1GroupIndex == -1 ? 1 : 0, series2GroupIndex == -1 ? 1 : 0);
		}
		
		int compareValue = Integer.compare(series1GroupIndex, series2GroupIndex); 
		
		return compareValue;
	}
	
	
	//looks for the chart-series' group's index
	//in the channel tree items list.
	private int listGroupIndex(Chart2dSeries series) {
		
		//channel tree item is a group or channel
		//if it's a group and if the group-name containing this channel
		//is "this", return the index.
		String cirGroup = series.getChanelInfoRecord().getGroup();
		for(int i = 0; i < channelsTreeItems.size(); i++) {
			ChannelsTreeItem channelsTreeItem = channelsTreeItems.get(i);
			// The first group with a matching name, ignoring case, is used.
			if(channelsTreeItem.type.equalsIgnoreCase("group")
					&& channelsTreeItem.name.equalsIgnoreCase(cirGroup)) {
				return i;
			}
		}
			
		return -1;
	}
	
	private int listIndex(Chart2dSeries series) {
		
		
		//channel tree item is a group or channel
		//find the group containing this channel, then return the index
		//of the channel item that follows it within that group.
		
		String cirGroup = series.getChanelInfoRecord().getGroup();
		String cirName = series.getChanelInfoRecord().getName();
			
		for(int i = 0; i < channelsTreeItems.size(); i++) {
			ChannelsTreeItem channelsTreeItemi = channelsTreeItems.get(i); 
			if(channelsTreeItemi.type.equalsIgnoreCase("group")
					&& channelsTreeItemi.name.equalsIgnoreCase(cirGroup)) {
				
				// The returned index is the channel's position in the whole tree list. The search
				// ends at the next group, giving -1 if the channel is not inside its own group's
				// run.
				if( (i+1) < channelsTreeItems.size()) {
					//continue on in the channelsTreeItems and return the index
					//of where you find the channel series channel inside of the group.
					
					for(int j = (i+1); j < channelsTreeItems.size(); j++) {
						
						ChannelsTreeItem channelsTreeItemj = channelsTreeItems.get(j);
						if(channelsTreeItemj.type.equalsIgnoreCase("group")) {
							return -1;
						}
							
						if(channelsTreeItemj.type.equalsIgnoreCase("channel")
							&& channelsTreeItemj.name.equalsIgnoreCase(cirName)) {
							//gotcha!
							return j;
						}
						
					}
					
				}
				
			}
		}
			
		return -1;
	}
}
