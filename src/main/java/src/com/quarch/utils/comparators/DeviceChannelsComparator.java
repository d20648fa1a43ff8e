/*
 * Orders channel records either by built-in rules or by where their entries sit in a user-arranged
 * channel tree list. An empty list selects the built-in path: groups are ordered with
 * GroupNameComparator, and channels within a group with ChannelNameComparator in device ordering.
 * A non-empty list ranks groups by the index of their "group" entry and channels by the index of
 * their "channel" entry under that group. Records not found in the list sort after the records
 * that are found.
 */
package src.com.quarch.utils.comparators;

import Channels.ChannelInfoRecord;

import java.util.Comparator;
import java.util.List;

import src.com.quarch.utils.javafx.ChannelsTreeItem;

/**
 *
 *
 * Compares two <code>ChannelInfoRecord</code> values to order them as per default/user preference.
 *
 *
 */
public final class DeviceChannelsComparator implements Comparator<ChannelInfoRecord>
{
	/**
	 * A flat list in which each "group" entry is followed by its "channel" entries; names and
	 * types are matched ignoring case.
	 */
	private List<ChannelsTreeItem> channelsTreeItems;
	/**
	 * Fixed when the comparator is constructed, so items added to the list later do not switch an
	 * empty-list comparator over to list ordering.
	 */
	private boolean isDefaultOrdering;

	public DeviceChannelsComparator(List<ChannelsTreeItem> channelsTreeItems)
	{
		this.channelsTreeItems = channelsTreeItems;
		if ( channelsTreeItems.isEmpty() )
		{
			isDefaultOrdering = true;
		}
		else
		{
			isDefaultOrdering = false;
		}
	}

	@Override
	public int compare(ChannelInfoRecord cir1, ChannelInfoRecord cir2)
	{
		int retVal;

		if ( isDefaultOrdering )
		{
			retVal = compare_default(cir1, cir2);
		}
		else
		{
			retVal = compare_non_default(cir1, cir2);
		}

		return retVal;
	}

	private int compare_default(ChannelInfoRecord cir1, ChannelInfoRecord cir2)
	{
		int retVal;

		String cir1Group = cir1.getGroup();
		String cir2Group = cir2.getGroup();

		// Group equality here is case-sensitive, so "Voltage" against "voltage" takes the
		// group-name path, which then reports the two as equal.
		if ( cir1Group.equals(cir2Group) )
		{
			ChannelNameComparator channelNameComparator = new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING);
			String cir1Name = cir1.getName();
			String cir2Name = cir2.getName();
			retVal = channelNameComparator.compare(cir1Name, cir2Name);
		}
		else
		{
			GroupNameComparator groupNameComparator = new GroupNameComparator();
			retVal = groupNameComparator.compare(cir1Group, cir2Group);
		}

		return retVal;
	}

	private int compare_non_default(ChannelInfoRecord cir1, ChannelInfoRecord cir2)
	{
		int retVal;

		String cir1Group = cir1.getGroup();
		String cir2Group = cir2.getGroup();

		if ( cir1Group.equals(cir2Group) )
		{
			retVal = compare_sameGroup(cir1, cir2);
		}
		else
		{
			retVal = compare_differentGroup(cir1, cir2);
		}

		return retVal;
	}

	private int compare_sameGroup(ChannelInfoRecord cir1, ChannelInfoRecord cir2)
	{
		int cir1Index = listIndex(cir1), cir2Index = listIndex(cir2);
		// An unlisted record maps to 1 and a listed one to 0, so unlisted records sort after
		// listed ones and two unlisted records compare equal.
		if ( cir1Index == -1 || cir2Index == -1 )
		{
			return Integer.compare(cir1Index == -1 ? 1 : 0, cir2Index == -1 ? 1 : 0);
		}

		int compareValue = Integer.compare(cir1Index, cir2Index);
		return compareValue;
	}

	private int compare_differentGroup(ChannelInfoRecord cir1, ChannelInfoRecord cir2)
	{
		int cir1Index = listGroupIndex(cir1), cir2Index = listGroupIndex(cir2);
		if ( cir1Index == -1 || cir2Index == -1 )
		{
			return Integer.compare(cir1Index == -1 ? 1 : 0, cir2Index == -1 ? 1 : 0);
		}

		int compareValue = Integer.compare(cir1Index, cir2Index);
		return compareValue;
	}

	/**
	 * Returns the index of the first "group" entry whose name matches the record's group, or -1 if
	 * there is none.
	 */
	private int listGroupIndex(ChannelInfoRecord cir)
	{
		String cirGroup = cir.getGroup();

		for ( int i = 0; i < channelsTreeItems.size(); i++ )
		{
			ChannelsTreeItem channelsTreeItem = channelsTreeItems.get(i);
			if ( channelsTreeItem.type.equalsIgnoreCase("group") && channelsTreeItem.name.equalsIgnoreCase(cirGroup) )
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Looks for the channel only between its group entry and the next group entry. With [group
	 * Voltage, channel 5V, channel 12V, group Current], Voltage/12V gives 2 and Voltage/5V gives
	 * 1, so 5V sorts first. Voltage/3V reaches the Current entry first and gives -1.
	 */
	private int listIndex(ChannelInfoRecord cir)
	{
		String cirGroup = cir.getGroup();
		String cirName = cir.getName();

		for ( int i = 0; i < channelsTreeItems.size(); i++ )
		{
			ChannelsTreeItem channelsTreeItemi = channelsTreeItems.get(i);
			if ( channelsTreeItemi.type.equalsIgnoreCase("group") && channelsTreeItemi.name.equalsIgnoreCase(cirGroup) )
			{
				if ( i + 1 < channelsTreeItems.size() )
				{
					for ( int j = i + 1; j < channelsTreeItems.size(); j++ )
					{
						ChannelsTreeItem channelsTreeItemj = channelsTreeItems.get(j);
						if ( channelsTreeItemj.type.equalsIgnoreCase("group") )
						{
							return -1;
						}

						if ( channelsTreeItemj.type.equalsIgnoreCase("channel") && channelsTreeItemj.name.equalsIgnoreCase(
								cirName) )
						{
							return j;
						}
					}
				}
			}
		}

		return -1;
	}
}
