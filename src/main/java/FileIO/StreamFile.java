/*
 * Holds the random-access file and channel behind a stream and closes them, while a list shared by
 * every instance records each file that is currently open. Subclasses open the file and add their
 * own FileTracker to that list. closeRW closes the channel and then the file, removes the tracker
 * and clears the handles, and closeRO does the same.
 */
package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StreamFile extends DataInFileBase {

	protected RandomAccessFile raFile;
	protected FileChannel fChannel;	


	/**
	 * Wrapped as synchronized so that adds and removes made from different threads don't corrupt
	 * the list.
	 */
	static List<FileTracker> debugOpenFiles = Collections.synchronizedList(new LinkedList<FileTracker>());


	FileTracker fileTracker;

	class FileTracker{

		String note;
		String name;
		String taskName;
		RandomAccessFile raFile;
		FileChannel fChannel;

		public FileTracker(String note,String name,String taskName,RandomAccessFile raFile, FileChannel fChannel) {
			super();
			this.note = note;
			this.name = name;
			this.taskName = taskName;
			this.raFile = raFile;
			this.fChannel = fChannel;
		}		
	}			


	@Override
	public void open() throws FileNotFoundException {		
	}

	@Override
	public void closeRW() {

		try {
			if(fChannel!=null) fChannel.close();
			if(raFile!=null) raFile.close();
			// FileTracker does not override equals, so this removes only this instance's own
			// tracker.
			debugOpenFiles.remove(fileTracker);
			
			fChannel = null;
			raFile = null;
			isOpen = false;
			
						
		} catch (IOException e) {
			// If a close throws, the handles and isOpen keep their old values.
			e.printStackTrace();
		}
	}


	@Override
	public void closeRO() {
		closeRW();
	}

	
	protected String makeDebugString() {
		// Needs raFile to be set, so it works only between open and close.
		return Thread.currentThread().getName() + " " + raFile.toString();
	}



	public static void sanityCheckClosedFiles() {
		//no checks performed
	}

	

	public FileChannel getFChannel() {
		return fChannel;
	}
	

}
