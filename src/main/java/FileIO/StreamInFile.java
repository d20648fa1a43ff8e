/*
 * Reads a file in order through its channel, either directly or through a 16 MB ring buffer that
 * is shared by readers with the same group id and file path. setCacheMode picks or creates that
 * shared buffer before reading, and open opens the file read-only and registers a tracker. read
 * then lets the channel or the ring buffer fill the caller's buffer, and rewinds it afterwards.
 */
package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class StreamInFile extends StreamFile {
	
	CacheRingBuffer cacheRingBuffer; 
	private boolean cacheEnabled = false;	
	
	/**
	 * Buffers stay in this static map, so a later reader with the same key reuses the bytes cached
	 * earlier.
	 */
	static Map<String,CacheRingBuffer> cacheMap = new HashMap<>();
	String dicEntry;

	public StreamInFile(String fileBaseDir,String baseFileName,int fileIndex,int fileNumber) {
		this.fileBaseDir = fileBaseDir;
		this.baseFileName = baseFileName;
		this.fileIndex = fileIndex;
		this.fileNumber = fileNumber;
	}

	public StreamInFile(String fileBaseDir,String fileName) {
		this.fileBaseDir = fileBaseDir;
		parseFileName(fileName);
	}
	

	
	@Override
	public void setCacheMode(String groupId, boolean cacheOn) {
		
		if(cacheOn) {
			// For example, group "g1", directory "/d/" and base "x" give "g1::/d/x"; fileIndex is
			// not part of the key.
			dicEntry = groupId + "::" + fileBaseDir + baseFileName;
			if(cacheMap.containsKey(dicEntry)) {
				cacheRingBuffer = cacheMap.get(dicEntry);
			}else {
				cacheRingBuffer = new CacheRingBuffer(16*1024*1024);	//16MB
				cacheMap.put(dicEntry, cacheRingBuffer);			
			}			
		}
		
		// Turning the cache off keeps the buffer reference, but read then bypasses it.
		this.cacheEnabled = cacheOn;
	}	
	

	public void open() throws FileNotFoundException {		
		raFile = new RandomAccessFile(fileBaseDir + fileName(), "r");	
		fChannel = raFile.getChannel();
		isOpen = true;
		
		fileTracker = new FileTracker("IN", fileBaseDir + fileName(), Thread.currentThread().getName(), raFile, fChannel);
		debugOpenFiles.add(fileTracker);
		
	}
	


	public long position() {	
		
		try {
			return fChannel.position();
		} catch (IOException e) {
			// Returns -1 to signal failure instead of throwing.
			return -1;
		}
	}

	public boolean position(long pos) {
		
		try {
			fChannel.position(pos);
			return true;
		} catch (IOException e) {
			return false;
		}
	}	

		
	@Override
	public int read(ByteBuffer buff) throws IOException {	
		
		int retVal=0;
		
		if(cacheEnabled){
			retVal = cacheRingBuffer.fillByteBufffer(fChannel,buff);
		}else {				
			retVal = fChannel.read(buff);
		}
		
		// Resets the position to 0 and leaves the limit as it is, so the caller reads from the
		// start.
		buff.rewind();
		
		return retVal;
	}

			
		


/**
 * A byte ring in which head and headFilePosition mark the end of the cached file bytes, and tail
 * and tailFilePosition mark the oldest byte still held.
 */
class CacheRingBuffer{
	
	final byte[] data;
	final int dataSizeMinusOne; 
	int head=0;
	int tail=0;
	long headFilePosition=0;
	long tailFilePosition=0;
	
	public CacheRingBuffer(int size) {
				
		dataSizeMinusOne = size - 1;
		data = new byte[size];		
	}
	



	/**
	 * Example with an empty cache: for 100 bytes at position 0, it reads file bytes 0 to 99 into
	 * data[0..99], sets headFilePosition to 100, copies them back into bb and moves the channel to
	 * 100.
	 */
	public int fillByteBufffer(FileChannel fChannel,ByteBuffer bb) throws IOException {
		
		int retVal=0;
		int bbLimitInitial = bb.limit();
		int bbSizeReq = bb.limit() - bb.position();
		long positionReq = fChannel.position();
		long endPositionReq = positionReq + bbSizeReq;
		int bbPositionInitial = bb.position();
	
		
		//read the missing part of the requested range from the file into the cache
		if(endPositionReq > headFilePosition) {			
			int bytesToRead = (int)(endPositionReq - headFilePosition);
			
			// bb also serves as the staging buffer, so one fill is capped at its limit.
			if(bytesToRead > bb.limit()) {
				bytesToRead = bb.limit();
			}			
			
			bb.position(0);		
			bb.limit(bytesToRead);
			// This positional read leaves the channel position unchanged.
			int bytesRead = fChannel.read(bb,headFilePosition);
			bb.rewind();
			if(bytesRead > 0) {
				int firstPart = Math.min(bytesRead, data.length - head);
				bb.get(data,head, firstPart);	//copies bytesRead bytes from bb into data starting at head, wrapping to 0
				bb.get(data,0, bytesRead - firstPart);
				updateHead(bytesRead, headFilePosition + bytesRead);
			}
			bb.position(bbPositionInitial);
			bb.limit(bbLimitInitial);
						
		}
		
		// Turns the file offset into a ring index by counting forward from tail.
		int startIdx = (int)((tail + (positionReq - tailFilePosition)) % data.length); 
		retVal = (int)Math.min(bbSizeReq, headFilePosition - positionReq);
		if(retVal <= 0) {
			// Returns -1 when nothing is cached at or after positionReq, which matches the
			// end-of-stream result of a channel read.
			return bbSizeReq > 0 ? -1 : 0;
		}
		int firstPart = Math.min(retVal, data.length - startIdx);
		bb.rewind();
		bb.put(data,startIdx,firstPart);
		bb.put(data,0,retVal - firstPart);
		// Advances the channel by hand, because the reads above did not move it.
		fChannel.position(positionReq + retVal);
						
		return retVal;
	}
	
	
	/**
	 * Example with size 16, head 10 and tailFilePosition 0: reading 8 bytes up to offset 18 wraps
	 * head to 2, and since 18 - 0 exceeds 16, tail moves to 2 and tailFilePosition to 2.
	 */
	private void updateHead(int bytesRead,long filePosition) {
				
		headFilePosition = filePosition;
		head += bytesRead;
			
		if(head >= data.length) {
			head -= data.length;
		}
		
		if(headFilePosition - tailFilePosition > data.length) {
			tailFilePosition = headFilePosition - data.length;
			tail = head;
		}
	}


}




	
}
