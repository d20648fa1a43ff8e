package dataSource;

import FileIO.IndexListRangeRecord;

import annotations.Annotations;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SaveDataStruct {

	private final long rangeStart; ///< start record number
	private final long rangeEnd; ///< end record number
	public		 final File selectedDirectory;	 ///< top level directory we are saving to
	public       final String recordingName; ///< name of this recording (selects sub dir of top dir)
	public IndexListRangeRecord rangeList; ///< caches index records
	public String srcBaseDir; ///< base directory of the source data
	public String srcDataPath; ///< records path to data file
	public String dstBaseDir; ///< base directory of the files to be written
	public String dstDataPath; ///< records path to current data file
	public int fileSetIndex;///< records index into rangeList
	public int linesPerFile; ///< number of records per data file
	public boolean useOneFile; ///< save all data into a single file
	public BooleanProperty complete = new SimpleBooleanProperty(false); ///< did we complete this saveDataStruct
	public StringProperty currentDestFileName = new SimpleStringProperty(); ///< name of file currently being copied
	public final IntegerProperty fileCopyPercent = new SimpleIntegerProperty(0); ///< track file copy % done (for progress display)
	public final IntegerProperty numberOfFiles = new SimpleIntegerProperty(0); ///< number of files we will be copying
	public final IntegerProperty fileCount = new SimpleIntegerProperty(0); ///< file no. currently being copied
	public Annotations annotations; ///< holds sample time and user notes
	/**
	 * This is atomic so that a stop request set on one thread is seen by the thread doing the
	 * save, which polls isTerminate().
	 */
	public final AtomicBoolean terminate  = new AtomicBoolean(false); ///< used to terminate the saving action
	public DeviceChannels deviceChannelsRef = null; ///< at time of capture, device channel group configuration
	
	// cross thread atomics, kept up to date by listeners on the properties above (see linkAtomics)
	public final AtomicInteger linkedFileCopyPercent = new AtomicInteger(0); ///< track file copy % done (for progress display)
	public final AtomicInteger linkedNumberOfFiles = new AtomicInteger(0); ///< number of files we will be copying
	public final AtomicInteger linkedFileCount = new AtomicInteger(0); ///< file no. currently being copied
	
	public final SourceDetails[] sourceDetailsArray;
	public final SourceDetails sourceDetailsItem;
	
	
	/**
	 * Constructor - used to copy data from multiple data sources
	 * @param sourceDetails details (name etc.) of the data sources being copied.
	 * @param selectedDirectory top level folder to copy to
	 * @param recordingName name of the recording (used to create sub-folder)
	 */
	public SaveDataStruct(SourceDetails[] sourceDetails,  File selectedDirectory, String recordingName, Annotations annotations ) {
		this.sourceDetailsItem = null;
		this.sourceDetailsArray = sourceDetails;
		// Sources with a negative first or last record number are skipped, so the range covers
		// only sources that report data.
		this.rangeStart = getMinRangeStart(sourceDetails);
		this.rangeEnd = getMaxRangeEnd(sourceDetails);
		this.selectedDirectory = selectedDirectory;
		this.recordingName = recordingName; 
		this.annotations = annotations;
	}
	
	/**
	 * Constructor - used to copy data from multiple data sources
	 * @param sourceDetails details (name etc.) of the data sources being copied.
	 * @param selectedDirectory
	 * @param recordingName
	 */
	public SaveDataStruct(SourceDetails[] sourceDetails,  File selectedDirectory, String recordingName, DeviceChannels channelGroupRef, Annotations annotations ) {
		this.sourceDetailsItem = null;
		this.sourceDetailsArray = sourceDetails;
		this.rangeStart = getMinRangeStart(sourceDetails);
		this.rangeEnd = getMaxRangeEnd(sourceDetails);
		this.selectedDirectory = selectedDirectory;
		this.recordingName = recordingName;
		this.deviceChannelsRef = channelGroupRef;
		this.annotations = annotations;
	}

	/**
	 * Constructor - used to copy data from multiple data sources
	 * @param sourceDetails details (name etc.) of the data sources being copied.
	 * @param endRecNo make copy from 0 to this value
	 * @param selectedDirectory
	 * @param recordingName
	 */
	public SaveDataStruct(SourceDetails[] sourceDetails, long endRecNo, File selectedDirectory, String recordingName, Annotations annotations ) {
		// There are no sources to scan, so the range is fixed at 0..endRecNo inclusive, which is
		// endRecNo + 1 records.
		this.sourceDetailsItem = null;
		this.sourceDetailsArray = sourceDetails;
		this.rangeStart = 0;
		this.rangeEnd = endRecNo;
		this.selectedDirectory = selectedDirectory;
		this.recordingName = recordingName; 
		this.annotations = annotations;
	}
	/**
	 * Constructor to create this class
	 * @param sourceDetailsItem
	 */
	public SaveDataStruct(SourceDetails sourceDetailsItem,  File selectedDirectory, String recordingName, Annotations annotations ) {
		// sourceDetailsItem must not be null because it is dereferenced here. Exactly one of
		// sourceDetailsItem and sourceDetailsArray is set, and the other stays null.
		this.sourceDetailsItem = sourceDetailsItem;
		this.sourceDetailsArray = null;
		this.rangeStart = sourceDetailsItem.firstRecordNumber;
		this.rangeEnd = sourceDetailsItem.lastRecordNumber;
		this.selectedDirectory = selectedDirectory;
		this.recordingName = recordingName; 
		this.annotations = annotations;
	}

	/**
	 * calculate the minimum start position of data in this recording
	 * @param sourceDetails
	 * @return
	 */
	private long getMinRangeStart(SourceDetails[] sourceDetails) {
		long retVal = Long.MAX_VALUE;
		for(SourceDetails sd: sourceDetails) {
			if (sd.firstRecordNumber >= 0) {
				retVal = Math.min(retVal, sd.firstRecordNumber);
			}
		}
		return retVal;
	}
	
	/**
	 * calculate the maximum end position of data in this recording
	 * @param sourceDetails
	 * @return
	 */
	private long getMaxRangeEnd(SourceDetails[] sourceDetails) {
		long retVal = Long.MIN_VALUE;
		for(SourceDetails sd: sourceDetails) {
			if (sd.lastRecordNumber >= 0) {
				retVal = Math.max(retVal, sd.lastRecordNumber);
			}
		}
		return retVal;
	}
	
	
	/**
	 * Call once per struct: each call adds another set of listeners. The atomics are seeded with
	 * the current values first, so readers don't see 0 until the next change. The listeners run on
	 * whichever thread sets the property.
	 */
	public void linkAtomics() {
		linkedFileCopyPercent.set(fileCopyPercent.get());
		fileCopyPercent.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				linkedFileCopyPercent.set(newValue.intValue());
			}
		});
		linkedFileCount.set(fileCount.get());
		fileCount.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				linkedFileCount.set(newValue.intValue());
			}
		});
		linkedNumberOfFiles.set(numberOfFiles.get());
		numberOfFiles.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				linkedNumberOfFiles.set(newValue.intValue());
			}
		});

	}
	
	
	
	
	public void setComplete() { complete.set(true);}
	public int getFileCount() { return fileCount.get(); }
	public void setFileCount(final int n) { fileCount.set(n); }
	public int getNumberOfFiles() { return numberOfFiles.get(); }
	public void setNumberOfFiles(int n) { numberOfFiles.set(n); }
	/**
	 * The read and the set are separate steps, so calls must come from one thread at a time.
	 */
	public void incrementFileCount() { fileCount.set(fileCount.get()+1); }
	public void setFileCopyPercent(int pc) { fileCopyPercent.set(pc);	}
	public void setCurrentDestFileName(final String name) { currentDestFileName.set(name); }
	public void setComplete(boolean b) { complete.set(b); }
	public boolean isTerminate() { return terminate.get(); }
	
	 /**
	   * get number of records in this save
	   * @return
	   */
	  public long getNumberOfRecords() {
		  return getRangeEnd() - getRangeStart() + 1;
	  }

	/**
	 * @return the rangeStart
	 */
	public long getRangeStart() {
		return rangeStart;
	}

	/**
	 * @return the rangeEnd
	 */
	public long getRangeEnd() {
		return rangeEnd;
	}
	
};
