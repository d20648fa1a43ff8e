package dataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SaveDataStructList {
	private List<SaveDataStruct> saveDataStructList = new  ArrayList<SaveDataStruct>();
	public final AtomicInteger fileCopyPercent = new AtomicInteger(0); ///< track file copy % done (for progress display)
	public final AtomicInteger numberOfFiles = new AtomicInteger(0); ///< number of files we will be copying
	public final AtomicInteger fileCount = new AtomicInteger(0); ///< file no. currently being copied
	private StringProperty currentDestFileNameProperty = new SimpleStringProperty(); ///< name of file currently being copied

	private final ChangeListener<Number> percentageTracker;
	private final ChangeListener<Number> numberOfFilesTracker;
	private final ChangeListener<Number> fileCountTracker;
	private final ChangeListener<String> currentDestFileNameTracker;
	private BooleanProperty completeProperty = new SimpleBooleanProperty();

	/**
	 * Constructor
	 */
	public SaveDataStructList() {
		// initialise() does not touch the trackers, so calling it before they are assigned is
		// fine.
		initialise();
		percentageTracker = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// update percentage progress according to whichever stage is currently active
				fileCopyPercent.set(newValue.intValue());
			}
		};
		numberOfFilesTracker = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Each listener only sees the one struct that changed, so the total is summed
				// again over the whole list rather than taken from newValue.
				numberOfFiles.set(calcNumberOfFiles());
			}
		};
		fileCountTracker = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				fileCount.set(calcFileCount());
			}
		};
		currentDestFileNameTracker = new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// The getter is called on each change, so after setCurrentDestFileNameProperty the
				// forwarding goes to the new property.
				getCurrentDestFileNameProperty().set(newValue);
			}
		};

	}

	/**
	 * @return total number of files in all saves
	 */
	private int calcNumberOfFiles() {
		int retVal = 0;
		for (SaveDataStruct sds: saveDataStructList) {
			retVal += sds.getNumberOfFiles();
		}
		return retVal;
	}
	/**
	 * calculate a running total of total file count
	 * @return
	 */
	private int calcFileCount()  {
		int retVal = 0;
		for (SaveDataStruct sds: saveDataStructList) {
			retVal += sds.getFileCount();
		}
		return retVal;
	}


	/**
	 * get save data struct from the list
	 * @param idx element reference
	 * @return save data struct
	 */
	public SaveDataStruct get(int idx) {
		return saveDataStructList.get(idx);
	}
	
	/**
	 * 
	 * @return number of save data structs held in this collection
	 */
	public int numberSaveDataStructs() {
		return saveDataStructList.size();
	}
	
	/**
	 * add a SaveDataStruct to the collection
	 * @param sds structure to add
	 */
	public void addSaveDataStruct(SaveDataStruct sds) {
		// The same listener instances are shared by every struct, so clear() can remove them again
		// by identity.
		sds.fileCopyPercent.addListener(percentageTracker);
		sds.numberOfFiles.addListener(numberOfFilesTracker);
		sds.fileCount.addListener(fileCountTracker);
		sds.currentDestFileName.addListener(currentDestFileNameTracker);

		// Totals are recomputed only when a struct's property changes. A struct added with nonzero
		// counts leaves the totals unchanged until its next change.
		saveDataStructList.add(sds);
	}
	/**
	 * Clear info to prepare for re-use
	 */
	public void clear() {
		// Listeners are removed before the list is emptied. Otherwise the dropped structs would
		// keep writing into the totals after re-use.
		for (SaveDataStruct sds : saveDataStructList) {
			sds.fileCopyPercent.removeListener(percentageTracker);
			sds.numberOfFiles.removeListener(numberOfFilesTracker);
			sds.fileCount.removeListener(fileCountTracker);
			sds.currentDestFileName.removeListener(currentDestFileNameTracker);

		}
		saveDataStructList.clear();
		initialise();
	}
	/**
	 * Inittialise  all attributes
	 */
	private void initialise() {
		fileCopyPercent.set(0);
		numberOfFiles.set(0);
		fileCount.set(0);
		getCurrentDestFileNameProperty().set("");
	}

	public int getFileCopyPercent() { return fileCopyPercent.get(); }
	public int getFileCount() { return fileCount.get(); }
	public int getNumberOfFiles() { return numberOfFiles.get(); }
	public boolean getComplete() {
		return getCompleteProperty().get();
	}
	public void setComplete(boolean complete) {
			getCompleteProperty().set(complete);
	}
	/**
	 * @return the completeProperty
	 */
	public BooleanProperty getCompleteProperty() {
		return completeProperty;
	}

	/**
	 * @param completeProperty the completeProperty to set
	 */
	public void setCompleteProperty(BooleanProperty completeProperty) {
		// Anything bound to the old property stays attached to the old property, not this one.
		this.completeProperty = completeProperty;
	}

	/**
	 * @return the currentDestFileNameProperty
	 */
	public StringProperty getCurrentDestFileNameProperty() {
		return currentDestFileNameProperty;
	}

	/**
	 * @param currentDestFileNameProperty the currentDestFileNameProperty to set
	 */
	public void setCurrentDestFileNameProperty(StringProperty currentDestFileNameProperty) {
		this.currentDestFileNameProperty = currentDestFileNameProperty;
	}
	
	

}
