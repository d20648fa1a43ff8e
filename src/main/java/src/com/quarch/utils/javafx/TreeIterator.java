/*
 * Walks a JavaFX TreeItem hierarchy through the standard Iterator interface, by one of two
 * strategies picked once in the constructor and kept in a single delegate field. The default
 * strategy is a stack-based depth-first pre-order over the whole tree that reads each item's
 * children lazily, as the item is returned. The top-down strategy instead snapshots the root and
 * only its next two levels into a queue up front, so later tree changes are not seen. hasNext and
 * next simply forward to the delegate.
 */
package src.com.quarch.utils.javafx;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public final class TreeIterator<TT> implements Iterator<TreeItem<TT>>
{
	/**
	 * Common base type, so the outer class can hold either strategy in one field.
	 */
	private abstract class TreeIteratorImpl<T> implements Iterator<TreeItem<T>>
	{
		public TreeIteratorImpl(TreeItem<T> root)
		{
			
		}
		
		abstract public boolean hasNext();
		abstract public TreeItem<T> next();
	}
	
	private class StackTreeIterator<T> extends TreeIteratorImpl<T> implements Iterator<TreeItem<T>> 
	{
		/**
		 * Holds items returned next; an item's children are pushed only when that item itself is
		 * returned.
		 */
		private Stack<TreeItem<T>> stack = new Stack<TreeItem<T>>();

		public StackTreeIterator(TreeItem<T> root)
		{
			super(root);
			stack.push(root);
		}

		@Override
		public boolean hasNext() 
		{
			return ! stack.isEmpty();
		}

		@Override
		public TreeItem<T> next() 
		{
			// Stack.pop throws EmptyStackException once hasNext is false. Children are pushed in
			// list order, so the last child comes out first: root R with children A, B and A's
			// child C gives R, B, A, C.
			TreeItem<T> nextItem = stack.pop();
			nextItem.getChildren().forEach(stack::push);
			return nextItem;
		}
	}
	
	class QueueTreeIterator<T> extends TreeIteratorImpl<T> implements Iterator<TreeItem<T>>
	{
		/**
		 * Filled entirely in the constructor; next only drains it.
		 */
		private Queue<TreeItem<T>> queue = new LinkedList<TreeItem<T>>();

		// Queues the root, then each child followed by that child's own children (two levels only)
		public QueueTreeIterator(TreeItem<T> root)
		{
			super(root);
			
			// With root R, children A, B and A's child C, the order is R, A, C, B: each child is
			// followed directly by its own children, not after all its siblings.
			queue.add(root);
			ObservableList<TreeItem<T>> children = root.getChildren();
			for (int i = 0; i < children.size(); i++)
			{
				TreeItem<T> child = children.get(i);
				queue.add(child);
				
				ObservableList<TreeItem<T>> childChildren = child.getChildren();
				for (int j = 0; j < childChildren.size(); j++)
				{
					TreeItem<T> childChildItem = childChildren.get(j);
					queue.add(childChildItem);
				}
			}
		}

		@Override
		public boolean hasNext()
		{
			return ! queue.isEmpty();
		}

		@Override
		public TreeItem<T> next()
		{
			// Queue.remove throws NoSuchElementException when called on an empty queue.
			TreeItem<T> nextItem = queue.remove();
			return nextItem;
		}
	}
	
	/**
	 * Assigned once by a constructor and never replaced.
	 */
	private TreeIteratorImpl<TT> treeIterator;
	

	public TreeIterator(TreeItem<TT> root) 
	{
		treeIterator = new StackTreeIterator<TT>(root);
	}

	/**
	 * True selects the queue strategy limited to the root and two levels below it; false gives the
	 * same order as the one-argument constructor.
	 */
	public TreeIterator(TreeItem<TT> root, boolean topDown) 
	{
		if (topDown)
			treeIterator = new QueueTreeIterator<TT>(root);
		else
			treeIterator = new StackTreeIterator<TT>(root);
	}

	@Override
	public boolean hasNext() 
	{
		return treeIterator.hasNext();
	}

	@Override
	public TreeItem<TT> next() 
	{
		return treeIterator.next();
	}
}
