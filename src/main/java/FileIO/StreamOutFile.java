/*
 * Writes a file in order through a read-write channel. open registers a tracker, and write sends
 * the buffer to the channel.
 */
package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StreamOutFile extends StreamFile implements IfDataOutFile {


	public StreamOutFile(String fileBaseDir, String baseFileName, int fileIndex, int fileNumber) {
		this.fileBaseDir = fileBaseDir;
		this.baseFileName = baseFileName;
		this.fileIndex = fileIndex;
		this.fileNumber = fileNumber;
	}

	public void open() throws FileNotFoundException {	
		
		// Mode "rw" creates the file if it does not exist.
		raFile = new RandomAccessFile(fileBaseDir + fileName(), "rw");	
		fChannel = raFile.getChannel();
		
		fileTracker = new FileTracker("OUT", fileBaseDir + fileName(), Thread.currentThread().getName(), raFile, fChannel);
		debugOpenFiles.add(fileTracker);
		
		isOpen = true;
		
	}


	public void write(ByteBuffer buff) throws IOException {	
		
		// Before open, or after close, the write is skipped silently.
		if(fChannel!=null) {
		
			fChannel.write(buff);
			
		}
		
	}


	/**
	 * This per-record write does nothing.
	 */
	@Override
	public void write(long recNumber,double value) throws IOException {		
	}	

}
