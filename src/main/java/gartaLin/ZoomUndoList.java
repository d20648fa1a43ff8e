/*
 * Keeps zoom undo entries as a last-in, first-out stack on an ArrayList. put and the two add
 * helpers push onto the end, take pops the newest and peek reads it without removing; both return
 * null when empty.
 */
package gartaLin;

import java.util.ArrayList;
import java.util.List;

public class ZoomUndoList 
{
	private List<ZoomUndoEntry> undoList = new ArrayList<>(); 

	public ZoomUndoEntry take()
	{
		ZoomUndoEntry retVal = null;
		
		if (undoList.size() > 0)
		{
			retVal = undoList.get(undoList.size() - 1);
			// Removes the object it just read, so the element taken is the same one returned.
			undoList.remove(retVal);
		}
		
		return retVal;
	}
	
	public ZoomUndoEntry peek()
	{
		ZoomUndoEntry retVal = null;
		
		if (undoList.size() > 0) { retVal = undoList.get(undoList.size() -1); }

		return retVal;
	}
	
	public void put(ZoomUndoEntry zue)
	{
		undoList.add(zue);
	}
	
	public int size()
	{
		return undoList.size();
	}
	
	public void addFullReset(long startRec, long endRec, double zoom)
	{
		// Full-reset entries carry their own zoom, while addRecNumbers entries keep the default
		// zoom of 1.0.
		put(new ZoomUndoEntry(true, startRec, endRec, zoom));
	}
	
	public void addRecNumbers(long startRec, long endRec)
	{
		put(new ZoomUndoEntry(startRec, endRec));
	}
	
	public void clear()
	{
		undoList.clear();
	}
}
