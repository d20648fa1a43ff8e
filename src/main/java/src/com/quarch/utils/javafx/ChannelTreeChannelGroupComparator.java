/*
 * Lets tree items be sorted by passing their string values to a ChannelsTreeChannelGroupComparator
 * built from the channel tree list.
 */
package src.com.quarch.utils.javafx;

import java.util.Comparator;
import java.util.List;

import javafx.scene.control.TreeItem;

import src.com.quarch.utils.comparators.ChannelsTreeChannelGroupComparator;

public final class ChannelTreeChannelGroupComparator implements Comparator<TreeItem<String>>
{
	private ChannelsTreeChannelGroupComparator channelsTreeChannelGroupComparator;

	public ChannelTreeChannelGroupComparator(List<ChannelsTreeItem> channelsTreeItems)
	{
		channelsTreeChannelGroupComparator = new ChannelsTreeChannelGroupComparator(channelsTreeItems);
	}

	@Override
	public int compare(TreeItem<String> item1, TreeItem<String> item2)
	{
		// Both items must be non-null; their values are passed on unchanged.
		return channelsTreeChannelGroupComparator.compare(item1.getValue(), item2.getValue());
	}
}
