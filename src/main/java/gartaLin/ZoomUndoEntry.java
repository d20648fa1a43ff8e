/*
 * Holds one entry of zoom state, a record range plus zoom factor and a full-reset flag; the
 * two-argument constructor leaves zoom at 1.0 and fullReset false, and the copy constructor copies
 * all but actioned.
 */
package gartaLin;

public class ZoomUndoEntry 
{
	public boolean fullReset = false;
	public double zoom = 1.0;
	public long startRec;
	public long endRec;
	public boolean actioned = false;
	
	public ZoomUndoEntry(ZoomUndoEntry zue)
	{
		this.fullReset = zue.fullReset;
		this.startRec = zue.startRec;
		this.endRec = zue.endRec;
		this.zoom = zue.zoom;
	}
	
	public ZoomUndoEntry(boolean fullReset, long startRec, long endRec, double zoom)
	{
		this.fullReset = fullReset;
		this.startRec = startRec;
		this.endRec = endRec;
		this.zoom = zoom;
	}
	
	public ZoomUndoEntry(long startRec, long endRec)
	{
		this.startRec = startRec;
		this.endRec = endRec;
	}

	public void debugPrint(String prefix)
	{
		// Prints start, end, zoom and fullReset in that order after the prefix.
		System.out.println(prefix + " " + Long.toString(startRec)+ " " + Long.toString(endRec) + " " + Double.toString(zoom) + " " + Boolean.toString(fullReset));
	}
}
