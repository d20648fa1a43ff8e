package dataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import src.com.quarch.utils.SizedRetireBuffer;
import src.com.quarch.utils.SizedRetireBufferList;

// A list of data buffers, one per channel of a channel group. Retired lists are kept
//  and reused for later requests of a matching size

public class SourceDataBufferList {

	// retired buffers are returned to Q here
	private static final SizedRetireBufferList<SourceDataBufferList>  retireBufferList = 
			new SizedRetireBufferList<SourceDataBufferList>(
					// this list determines the minimum and maximum approved buffer lengths. Tune as 
					//  required.
					new int[] { 256, 512, 1024, 1024*10, 1024*100, 1024*1000, 1024*10000, 1024*100000 });

	public SourceDataBufferListErrorCode errorCode;
    /**
     * -1 means no dataset range is set; initialise puts both back to -1 before the list is pooled.
     */
    public long datasetStartRecNo = -1;
    public long datasetFinalRecNo = -1;
	public List<SourceDataBuffer_double> bufferList = null;
	LinkedBlockingQueue<SourceDataBufferList> returnQ = null;

	
	/**
	 * Builds elementsPerStripe channel buffers, all with the same backing byte length; a count of
	 * zero or less leaves the list empty.
	 */
	public SourceDataBufferList(int elementsPerStripe, long startRecordNum, int backingBufferByteLen, int nElements) {
		errorCode = SourceDataBufferListErrorCode.Ok;
		bufferList = makeBuffer();
		for (int i = 0; i < elementsPerStripe; i++) {
			bufferList.add(new SourceDataBuffer_double(startRecordNum, backingBufferByteLen, nElements));
		}	
	}
		
	public SourceDataBufferList(int elementsPerStripe, long startRecordNum, int backingBufferByteLen, int nElements, 
			LinkedBlockingQueue<SourceDataBufferList> returnQ) {
		this.returnQ = returnQ;
		errorCode = SourceDataBufferListErrorCode.Ok;
		bufferList = makeBuffer();
		for (int i = 0; i < elementsPerStripe; i++) {
			bufferList.add(new SourceDataBuffer_double(startRecordNum, backingBufferByteLen, nElements));
		}	
	}

	/**
	 * Clears per-use state before the list is pooled. bufferList is kept, so its channel buffers
	 * are reused as they are.
	 */
	private static void initialise(SourceDataBufferList sdbl) {
		sdbl.errorCode = SourceDataBufferListErrorCode.Ok;
	    sdbl.datasetStartRecNo = -1;
	    sdbl.datasetFinalRecNo = -1;
		sdbl.returnQ = null;
	}
	
	private static void addToRetireQ(SourceDataBufferList sdbl) {
		// Empty lists, such as the shutdown and no-data markers, are never pooled because they
		// have no buffer length to file them under.
		if (sdbl.bufferList.size() > 0) {
			retireBufferList.addToRetireQ(sdbl, sdbl.bufferList.get(0).backingBufferByteLength);
		}
	}
	
	private static int getModifiedLength(int len) {
		return retireBufferList.getModifiedLength(len);
	}

	private static SizedRetireBuffer<SourceDataBufferList> getMatchingRetiredBuffer(int len) {
		return retireBufferList.getMatchingRetiredBuffer(len);
	}

	public void returnToQ() {
		initialise(this);
		addToRetireQ(this);
	}

	private static SourceDataBufferList getRetiredBufferList(int elementsPerStripe, long startRecordNum, int nElements, int elementByteSize) {

		// Pooled lists are found by size class. A polled list with a different channel count is
		// dropped here and not put back.
		SizedRetireBuffer<SourceDataBufferList> matchingRetiredBuffer = getMatchingRetiredBuffer(nElements);
		if (matchingRetiredBuffer == null || matchingRetiredBuffer.isQEmpty()) {
			// no buffers available of appropriate size yet
			return null;
		}
		
		SourceDataBufferList match = matchingRetiredBuffer.poll();
		if (match != null) {				
			// still need to double check the match is still valid 
			if (match.bufferList.size() != elementsPerStripe) {
				// it's actually no match
				match = null;
			} else {
				// match is still OK
				for (SourceDataBuffer sdb : match.bufferList) {
					// need to reset the record number on each of the sub-bufferList-elements
					sdb.reset(startRecordNum);
				}
			}
		}
		return match;
	}


	public static SourceDataBufferList newSourceDataBufferList(int elementsPerStripe, long startRecordNum, 
            int nElements, int elementByteSize) {
		
	    // Byte count before rounding, e.g. 1000 doubles of 8 bytes gives 8000. The int product
	    // overflows for very large requests.
	    int nBytes = calcNumberOfBytes(nElements, elementByteSize);    

	    SourceDataBufferList retVal = getRetiredBufferList(elementsPerStripe, startRecordNum, nElements, elementByteSize);
		if (retVal == null) {
	    	// SourceDataBufferList makes elementsPerStripe elements. The byte length is rounded to one of the
	    	// approved lengths, so sizes can be used to sort buffers.
	    	return new SourceDataBufferList(elementsPerStripe, startRecordNum, getModifiedLength(nBytes), nElements);
	    }
		
		// A reused list keeps its rounded backing length; only the valid element and byte counts
		// change for this request.
		retVal.setValidDataLengths(nElements, nBytes);
		return retVal;
        }
		

    public static SourceDataBufferList newSourceDataBufferList(int elementsPerStripe, long startRecordNum, 
            int nElements, int elementByteSize, LinkedBlockingQueue<SourceDataBufferList> returnQ) {
		
	    int nBytes = calcNumberOfBytes(nElements, elementByteSize);    

	    SourceDataBufferList retVal = getRetiredBufferList(elementsPerStripe, startRecordNum, nElements, elementByteSize);
		if (retVal == null) {
	    	// SourceDataBufferList makes elementsPerStripe elements. The byte length is rounded to one of the
	    	// approved lengths, so sizes can be used to sort buffers.
	    	return new SourceDataBufferList(elementsPerStripe, startRecordNum, getModifiedLength(nBytes), nElements, returnQ);
	    }

		// initialise cleared returnQ when the list was retired, so it is set again here.
		retVal.returnQ = returnQ;
		retVal.setValidDataLengths(nElements, nBytes);
		return retVal;
	}
	
	private static int calcNumberOfBytes(int nElements, int elementByteSize) {
		return nElements * elementByteSize;
	}
	
	public static SourceDataBufferList newShutdownBuffer() {
		// Shutdown marker with no channel buffers: size() is 0 and hasData() is false.
		SourceDataBufferList sdbl = new SourceDataBufferList(0, 0, 0, 0, null);
		return sdbl;
	}

	public static SourceDataBufferList newNoDataForRangeBuffer() {
		// Negative counts add no buffers, so this list is empty too; only errorCode tells it apart
		// from the shutdown marker.
		SourceDataBufferList retVal = new SourceDataBufferList(-1, -1, -1, -1, null);	
		retVal.errorCode = SourceDataBufferListErrorCode.NoDataForRange;
		return retVal;
	}
	
	
	private List<SourceDataBuffer_double> makeBuffer() {
		return new ArrayList<SourceDataBuffer_double>();
	
	}
	
	public SourceDataBuffer getSourceDataBuffer(int i) {
		return bufferList.get(i);
	}
	
	public int size() {
		return bufferList.size();
	}
	
	public void setValidDataLengths(int validDataElementLen, int nBytes) {
		for (SourceDataBuffer_double sdb : bufferList) {
			sdb.setValidDataElementLen(validDataElementLen);
			sdb.setValidDataByteLen(nBytes);
		}
	}
	
	/**
	 * Tags are the channel positions 0 to size()-1 in list order.
	 */
	public void setTags() {
		int i = 0;
		for (SourceDataBuffer_double sdb : bufferList) {
			sdb.tag = i++;
		}
	}
	
	public boolean hasData() {
		// A channel buffer made with a data length of zero or less has a null array, so it counts
		// as no data.
		return (bufferList.size() > 0 && bufferList.get(0).getData() != null);
	}

	public long getLastRecordRead() {
		// Returns 0 when there is no data, not -1.
		return (hasData() ? bufferList.get(0).getEndRecNumber() : 0);
	}
	
	

}
