package src.com.quarch.utils;

import java.util.ArrayList;
import java.util.List;

// Todo: Not completed
public class SizedRetireBufferList<T>
{
	private final List<SizedRetireBuffer<T>> retireBufferList;

	public SizedRetireBufferList(int[] orderedSizeOfListEntries) {
		super();
		retireBufferList = new ArrayList<SizedRetireBuffer<T>>();
		
		// Todo: Still needs to initialize and set up list
		// Note that we should do some sanity checking here and force ordering
	}
	
	// Todo: Develop bufferLength
	public void addToRetireQ(T buffer, int bufferLen) { }
	public int getModifiedLength(int len) { return len;  }
	/**
	 * Always returns null, so callers must treat every lookup as a miss.
	 */
	public SizedRetireBuffer<T> getMatchingRetiredBuffer(int len) { return null; }
}
