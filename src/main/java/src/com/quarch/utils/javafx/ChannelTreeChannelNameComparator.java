/*
 * Lets tree items be sorted by passing their string values to a ChannelsTreeChannelNameComparator
 * built for one channel group and the channel tree list.
 */
package src.com.quarch.utils.javafx;

import java.util.Comparator;
import java.util.List;

import javafx.scene.control.TreeItem;

import src.com.quarch.utils.comparators.ChannelsTreeChannelNameComparator;

public final class ChannelTreeChannelNameComparator implements Comparator<TreeItem<String>>
{
	private ChannelsTreeChannelNameComparator channelsTreeChannelNameComparator;

	/**
	 * The group and list are handed over once, here, so comparing channels of another group needs
	 * a new instance.
	 */
	public ChannelTreeChannelNameComparator(String channelGroup, List<ChannelsTreeItem> channelsTreeItems)
	{
		channelsTreeChannelNameComparator = new ChannelsTreeChannelNameComparator(channelGroup, channelsTreeItems);
	}

	@Override
	public int compare(TreeItem<String> item1, TreeItem<String> item2)
	{
		return channelsTreeChannelNameComparator.compare(item1.getValue(), item2.getValue());
	}
}
