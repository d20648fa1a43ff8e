/*
 * Sorts tree items by their string values with GroupNameComparator: voltage, current, digital and
 * power first, then other names alphabetically, ignoring case.
 */
package src.com.quarch.utils.javafx;

import java.util.Comparator;

import javafx.scene.control.TreeItem;

import src.com.quarch.utils.comparators.GroupNameComparator;

public class TreeGroupNameComparator implements Comparator<TreeItem<String>>
{
	private GroupNameComparator groupNameComparator = new GroupNameComparator();

	@Override
	public int compare(TreeItem<String> item1, TreeItem<String> item2)
	{
		return groupNameComparator.compare(item1.getValue(), item2.getValue());
	}
}
