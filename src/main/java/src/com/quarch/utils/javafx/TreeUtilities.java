/*
 * Helpers that read and change JavaFX tree views, mostly checkbox trees. Nearly every query walks
 * the tree with TreeIterator in its default depth-first order and stops at the first match, so
 * "first" means first in that order. Many methods cast each item to CheckBoxTreeItem, so they
 * throw ClassCastException on a tree that holds plain TreeItems. The group and channel helpers
 * treat a tree as three kinds of node: the parentless root, leaves as channels, and every other
 * item as a group; the sorts and lookups rely on that split.
 */
package src.com.quarch.utils.javafx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.collections.ObservableList;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.controlsfx.control.CheckTreeView;

public final class TreeUtilities 
{
    /**
     * Expands all nodes in a given JavaFX {@code TreeView}, starting at
     * a given {@code TreeItem<?>} as the parent node root.
     *
     * @param root The parent {@code TreeItem<?>} node root.
     */
    public static void expandAllTreeNodes(TreeItem<?> root) 
    {
        // The root's own expanded state is left unchanged; only its descendants are expanded.
        for (final TreeItem<?> child : root.getChildren()) 
        {
        	expandTreeView(child);
        }
    }

    /**
     * Collapses all nodes in a given JavaFX {@code TreeView}, starting at
     * a given {@code TreeItem<?>} as the parent node root.
     *
     * @param root The parent {@code TreeItem<?>} node root.
     */
    public static void collapseAllTreeNodes(TreeItem<?> root) 
    {
        for (final TreeItem<?> child : root.getChildren()) 
        {
        	collapseTreeView(child);
        }
    }
    
    // Private Footprint //

    private static void expandTreeView(TreeItem<?> item) 
    {
      // Leaves are skipped because expanding one has no visible effect and they have no children
      // to recurse into.
      if (item != null && !item.isLeaf()) 
      {
        if (!item.isExpanded()) 
        {
          item.setExpanded(true);
        }
        for (final TreeItem<?> child : item.getChildren()) 
        {
        	expandTreeView(child);
        }
      }
    }

    private static void collapseTreeView(TreeItem<?> item) 
    {
      // Mirrors expandTreeView; recursion stops at leaves and null items.
      if (item != null && !item.isLeaf()) 
      {
        if (item.isExpanded()) 
        {
        	item.setExpanded(false);
        }
        for (final TreeItem<?> child : item.getChildren()) 
        {
        	collapseTreeView(child);
        }
      }
    }
    
    public static ArrayList<TreeItem<?>> allTreeNodes(TreeView<?> tree)
    {
        ArrayList<TreeItem<?>> allNodes = new ArrayList<TreeItem<?>>();
    	
    	// Items come out in TreeIterator's default order, root first.
    	TreeIterator<?> it = new TreeIterator<>(tree.getRoot());
		
		while (it.hasNext())
		{
			TreeItem<?> node = it.next();
			allNodes.add(node);
		}

    	return allNodes;   	
    }
    
    public static void sort(TreeView<String> treeView, Comparator<TreeItem<String>> rootComparator, Comparator<TreeItem<String>> groupComparator)
    {
    	TreeItem<String> root = treeView.getRoot();
        if (root == null)
            return;

        // Only the root's children and their children are sorted; items three or more levels below
        // the root keep their order.
        ObservableList<TreeItem<String>> rootChildren = root.getChildren();
        rootChildren.sort(rootComparator);
        
        for (TreeItem<String> rootChild : rootChildren)
        {
        	ObservableList<TreeItem<String>> groupChildren = rootChild.getChildren();
        	groupChildren.sort(groupComparator);
        }     
    }
    
    public static void sort(TreeView<String> treeView, Comparator<TreeItem<String>> rootComparator, List<ChannelsTreeItem> channelsTreeItems)
    {
    	TreeItem<String> root = treeView.getRoot();
        if (root == null)
            return;

        ObservableList<TreeItem<String>> rootChildren = root.getChildren();
        rootChildren.sort(rootComparator);
        
        for (TreeItem<String> rootChild : rootChildren)
        {
        	String channelGroup = rootChild.getValue();
        	// A fresh comparator is built per group, from that group's value and the shared list.
        	Comparator<TreeItem<String>> groupComparator = new ChannelTreeChannelNameComparator(channelGroup, channelsTreeItems);
        	
        	ObservableList<TreeItem<String>> groupChildren = rootChild.getChildren();
        	groupChildren.sort(groupComparator);
        }     
    }
    
    public static int numberNodes(TreeView<String> treeView)
    {
    	int numberNodes = 0;
    	
    	// The root is counted, so a tree holding only a root gives 1.
    	TreeIterator<String> it = new TreeIterator<String>(treeView.getRoot());
		
		while (it.hasNext())
		{
			it.next();
			
			numberNodes++;
		}

    	return numberNodes;   	
    }
    public static int numberLeafNodes(TreeView<String> treeView)
    {
    	int numberLeafNodes = 0;
    	
    	TreeIterator<String> it = new TreeIterator<String>(treeView.getRoot());
		
		while (it.hasNext())
		{
			TreeItem<String> node = it.next();
			// A root with no children counts as a leaf here.
			if (node.isLeaf())
				numberLeafNodes++;
		}

    	return numberLeafNodes;   	
    }
    
    public static <T> boolean isRoot(TreeItem<T> treeItem)
    {
		// A detached item also has no parent, so it is reported as a root too.
		if (treeItem.getParent() == null)
			return true;
	
		return false;
    }
    
    public static boolean isEntireTreeSelected(CheckTreeView<String> checkTreeView)
    {
		TreeIterator<String> ti = new TreeIterator<>(checkTreeView.getRoot());
		
		while (ti.hasNext())
		{
			CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) ti.next();
			
			// Unlike the overload with includingRoot, the root must be selected as well.
			if (! checkBoxTreeItem.isSelected())
			{
				return false;
			}
		}
		
		return true;
    }
    
    public static boolean isEntireTreeSelected(CheckTreeView<String> checkTreeView, boolean includingRoot)
    {
    	// The cast makes the call resolve to the TreeView overload; without it, overload
    	// resolution would pick this method again and recurse forever.
    	return isEntireTreeSelected((TreeView<String>) checkTreeView, includingRoot);
    }
    
    public static boolean isEntireTreeSelected(TreeView<String> checkTreeView, boolean includingRoot)
    {
		TreeIterator<String> ti = new TreeIterator<>(checkTreeView.getRoot());
		
		while (ti.hasNext())
		{
			CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) ti.next();
			
			boolean isRoot = false;
			// With includingRoot false, the root's state is ignored, so a root that is unselected
			// but has every descendant selected still yields true.
			if (checkBoxTreeItem.getParent() == null)
				isRoot = true;	
			
			if (isRoot)
			{
				if (includingRoot)		
				{
					if (! checkBoxTreeItem.isSelected())
						return false;
				}
			}
			else
			{
				if (! checkBoxTreeItem.isSelected())
					return false;				
			}
		}
		
		return true;
    }
    

    public static <T> Queue<CheckBoxTreeItem<T>> allCheckedTreeNodes(TreeView<T> checkTreeView)
    {
    	// Holds the selected items in the order the iterator returns them.
    	Queue<CheckBoxTreeItem<T>> allCheckedNodes = new ConcurrentLinkedQueue<>();
    	
    	TreeIterator<T> it = new TreeIterator<T>(checkTreeView.getRoot());
		
		while (it.hasNext())
		{
			CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
			
			if (node.isSelected())
				allCheckedNodes.add(node);		
		}

    	return allCheckedNodes;   	
    }
    public static <T> Queue<CheckBoxTreeItem<T>> allCheckedTreeNodes(CheckTreeView<T> checkTreeView)
    {
    	Queue<CheckBoxTreeItem<T>> allCheckedNodes = new ConcurrentLinkedQueue<>();
    	
    	TreeIterator<T> it = new TreeIterator<T>(checkTreeView.getRoot());
		
		while (it.hasNext())
		{
			CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
			
			if (node.isSelected())
				allCheckedNodes.add(node);		
		}

    	return allCheckedNodes;   	
    }
    public static <T> Queue<CheckBoxTreeItem<T>> allCheckedTreeNodes(CheckTreeView<T> checkTreeView, boolean topDown)
    {
    	Queue<CheckBoxTreeItem<T>> allCheckedNodes = new ConcurrentLinkedQueue<>();
    	
    	// With topDown true, only the root and the two levels below it are checked.
    	TreeIterator<T> it = new TreeIterator<T>(checkTreeView.getRoot(), topDown);
		
		while (it.hasNext())
		{
			CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
			
			if (node.isSelected())
				allCheckedNodes.add(node);		
		}

    	return allCheckedNodes;   	
    }
    
    public static <T> void checkAll(TreeView<T> checkTreeView)
    {		
    	TreeIterator<T> it = new TreeIterator<T>(checkTreeView.getRoot());
		
		while (it.hasNext())
		{
			CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
			
			// Setting a CheckBoxTreeItem's selection can also change its parent and children
			// unless they are independent.
			if (! node.isSelected())
				node.setSelected(true);		
		}
    }
    
    
    /**
     * Returns true for an item with no children; every child must be a CheckBoxTreeItem.
     */
    public static <T> boolean isAllChildrenSelected(TreeItem<T> treeItem)
    {
		ObservableList<TreeItem<T>> childNodes = treeItem.getChildren();
		for (TreeItem<T> childNode : childNodes)
		{
			CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) childNode;
			if (! node.isSelected())
			{
				return false;
			}
		}
		
		return true;
    }
    
    /**
     * Also true when there are no children, so a leaf counts as both all-selected and
     * all-deselected.
     */
    public static <T> boolean isAllChildrenDeSelected(TreeItem<T> treeItem)
    {
		ObservableList<TreeItem<T>> childNodes = treeItem.getChildren();
		for (TreeItem<T> childNode : childNodes)
		{
			CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) childNode;
			if (node.isSelected())
			{
				return false;
			}
		}
		
		return true;
    }
    

    public static <T> void selectAllNodes(CheckTreeView<T> checkTreeView, boolean includeRoot)
    {   	
    	TreeIterator<T> it = new TreeIterator<T>(checkTreeView.getRoot());
		
		while (it.hasNext())
		{
			CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
			
			CheckBoxTreeItem<T> nodeParent = (CheckBoxTreeItem<T>) node.getParent();
			// With includeRoot false the root is not set directly, but it may still become
			// selected through CheckBoxTreeItem propagation from its children.
			if (nodeParent == null)
			{
				if (includeRoot)
				{
					node.setSelected(true);
				}
			}
			else
			{
				node.setSelected(true);
			}

		}
    }
    
    public static <T> void deselectAllNodes(CheckTreeView<T> checkTreeView, boolean includeRoot)
    {   	
    	TreeIterator<T> it = new TreeIterator<T>(checkTreeView.getRoot());
		
		while (it.hasNext())
		{
			CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
			
			CheckBoxTreeItem<T> nodeParent = (CheckBoxTreeItem<T>) node.getParent();
			// Same root rule as selectAllNodes, with selection cleared instead.
			if (nodeParent == null)
			{
				if (includeRoot)
				{
					node.setSelected(false);
				}
			}
			else
			{
				node.setSelected(false);
			}

		}
    }
    
    
    public static boolean isTreeNode(CheckTreeView<String> checkTreeView, String itemValue, String itemParentValue)
    {
		TreeIterator<String> it = new TreeIterator<>(checkTreeView.getRoot());
		
		while (it.hasNext())
		{
			CheckBoxTreeItem<String> node = (CheckBoxTreeItem<String>) it.next();
		
			CheckBoxTreeItem<String> nodeParent = (CheckBoxTreeItem<String>) node.getParent();
			// The root matches by value alone, whatever itemParentValue is; any other item must
			// match both its own value and its direct parent's value, ignoring case.
			if (nodeParent == null)
			{
				if (node.getValue().equalsIgnoreCase(itemValue))
					return true;
			}
			else
			{
				if (node.getValue().equalsIgnoreCase(itemValue) && nodeParent.getValue().equalsIgnoreCase(itemParentValue))
					return true;
			}
		}
		
		return false;
    }
    
    public static <T> boolean isInTree(CheckTreeView<String> checkTreeView, String itemValue)
    {
		TreeIterator<String> it = new TreeIterator<>(checkTreeView.getRoot());
		
		while (it.hasNext())
		{
			CheckBoxTreeItem<String> node = (CheckBoxTreeItem<String>) it.next();
		
			// Matches any item, root included, ignoring case.
			if (node.getValue().equalsIgnoreCase(itemValue))
				return true;

		}
		
		return false;
    }
    
    
    public static <T> boolean isRoot(CheckBoxTreeItem<T> treeItem)
    {
		if (treeItem.getParent() == null)
			return true;
	
		return false;
    }
    
    public static boolean isGroup(CheckBoxTreeItem<String> treeItem)
    {
    	// Root R with group G holding channel C: R is the root, C is a leaf and so a channel, and
    	// only G is a group. A group with no children is a leaf, so it counts as a channel.
    	if (isRoot(treeItem))
    		return false;
    	
    	if (isChannel(treeItem))
    		return false;
    		
    	return true;  	
    }

    public static boolean isChannel(CheckBoxTreeItem<String> treeItem)
    {
    	if (treeItem.isLeaf())
    		return true;
   		
    	return false;
    }
    
    public static CheckBoxTreeItem<String> treeItem(CheckTreeView<String> tree, String group)
    {    	
		TreeIterator<String> ti = new TreeIterator<>(tree.getRoot());
		
		while (ti.hasNext())
		{
			CheckBoxTreeItem<String> treeItem = (CheckBoxTreeItem<String>) ti.next();
			
			boolean isGroup = TreeUtilities.isGroup(treeItem);
			if (isGroup)
			{
				// Case-sensitive, unlike isTreeNode and isInTree; null when no group matches.
				if (treeItem.getValue().equals(group))
				{
					return treeItem;				
				}				
			}
		}
		
		return null;
    }
    
    
    public static CheckBoxTreeItem<String> treeItem(CheckTreeView<String> tree, String group, String channel)
    {    	
		TreeIterator<String> ti = new TreeIterator<>(tree.getRoot());
		
		while (ti.hasNext())
		{
			CheckBoxTreeItem<String> treeItem = (CheckBoxTreeItem<String>) ti.next();
			
			// The root check excludes a childless root, which isChannel alone would accept.
			boolean isChannel = TreeUtilities.isChannel(treeItem) && !TreeUtilities.isRoot(treeItem);
			if (isChannel)
			{
				CheckBoxTreeItem<String> treeItemParent = (CheckBoxTreeItem<String>) treeItem.getParent();
				// Only the channel's direct parent is compared, so a matching leaf under a nested
				// group is also found.
				if (treeItemParent.getValue().equals(group))
				{	
					if (treeItem.getValue().equals(channel))
					{
						return treeItem;
					}
				}
			}
		}
		
		return null;
    }
}
