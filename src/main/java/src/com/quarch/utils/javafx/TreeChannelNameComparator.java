/*
 * Sorts tree items by passing their string values to a ChannelNameComparator. The delegate's
 * ordering can be read or changed through this wrapper.
 */
package src.com.quarch.utils.javafx;

import java.util.Comparator;

import javafx.scene.control.TreeItem;

import src.com.quarch.utils.comparators.ChannelNameComparator;
import src.com.quarch.utils.comparators.ChannelNameOrdering;

public class TreeChannelNameComparator implements Comparator<TreeItem<String>>
{
	private ChannelNameComparator channelNameComparator;

	public TreeChannelNameComparator()
	{
		channelNameComparator = new ChannelNameComparator();
	}

	public TreeChannelNameComparator(ChannelNameOrdering ordering)
	{
		channelNameComparator = new ChannelNameComparator(ordering);
	}

	public ChannelNameOrdering getOrdering()
	{
		return channelNameComparator.getOrdering();
	}

	/**
	 * Changes the delegate in place, so every later compare uses the new ordering.
	 */
	public void setOrdering(ChannelNameOrdering ordering)
	{
		channelNameComparator.setOrdering(ordering);
	}

	@Override
	public int compare(TreeItem<String> item1, TreeItem<String> item2)
	{
		return channelNameComparator.compare(item1.getValue(), item2.getValue());
	}
}
