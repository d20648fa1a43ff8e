/*
 * Pools objects for reuse in a lock-free concurrent queue, with an atomic count of entries. The
 * count is raised on each add and lowered only when poll returns an item. isInRange checks a
 * length against the size limit, but add does not enforce that limit.
 */
package src.com.quarch.utils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SizedRetireBuffer<T> 
{
	public final int bufferMaxByteSize;
	private final AtomicInteger qEntryCount = new AtomicInteger(0);

	private final ConcurrentLinkedQueue<T> bufferPoolQ;

	public SizedRetireBuffer(int size) {
		super();
		bufferPoolQ = new ConcurrentLinkedQueue<T>();
		
		// Todo: Note that we should do some sanity checking here.
		bufferMaxByteSize = size;
	}
	
	public boolean isInRange(int len) {
		return (len <= this.bufferMaxByteSize);
	}

	public boolean isQEmpty()		{ return bufferPoolQ.isEmpty(); }
	public void add(T buffer) 		{ bufferPoolQ.add(buffer); qEntryCount.incrementAndGet(); }
	/**
	 * An empty poll returns null and leaves the count unchanged.
	 */
	public T poll()					{ T retVal = bufferPoolQ.poll(); if (retVal != null) qEntryCount.decrementAndGet(); return retVal; }
}
