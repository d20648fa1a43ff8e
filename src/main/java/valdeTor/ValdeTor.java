/*
 * Lets the user open a recording through a file chooser limited to .qps files, whose parent
 * directory counts as a recording only if it holds data000.idx. For a valid recording the
 * configuration is loaded or created, cache statistics are loaded or generated, and then the path
 * is published through Globals.selectedArchive. AppProperties, Configuration and CacheStats are
 * shared singletons that these static methods update in place.
 */
package valdeTor;

import application.Globals;
import application.configuration.Configuration;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import properties.AppProperties;

import src.com.quarch.utils.stats.CacheStats;

public class ValdeTor {

	/**
	 * Returns true only when a recording was chosen and loaded; a cancelled dialog or an invalid
	 * directory gives false.
	 */
	public static boolean selectValdeTor(Stage stage) {	

		return selectRecordingDirectory(stage);
		
	}
	
	private static boolean selectRecordingDirectory(Stage stage) {
		// bring up a file chooser
		
		FileChooser fileChooser = new FileChooser();
		
		// The previous user directory is used when it is set and exists. The archive root is tried
		// only when no previous directory is set, so a previous directory that no longer exists
		// leaves the chooser at its default.
		if(AppProperties.getPreviousUserDirectory() != null && !AppProperties.getPreviousUserDirectory().isEmpty()) {
			File prevUserDir = new File(AppProperties.getPreviousUserDirectory());
			if (prevUserDir.exists()) {
				fileChooser.initialDirectoryProperty().set(prevUserDir);
			}
		} else {
			if(!AppProperties.getArchiveRoot().isEmpty()) {
				fileChooser.initialDirectoryProperty().set(new File(AppProperties.getArchiveRoot()));
			}
		}

		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("QPS Recording", "*.qps");
		fileChooser.getExtensionFilters().addAll(extFilter);
		File selectedFile = fileChooser.showOpenDialog(stage);
		
		if(selectedFile != null) {
			// Validation works on the folder that holds the chosen .qps file, not on the file
			// itself.
			File selectedPath = selectedFile.getParentFile();
			AppProperties.setPreviousUserDirectory(selectedPath.getPath());
			
			String selected = parseDirectoryPath(selectedPath);
			
			if (selected != null) {
				
				// Configuration and statistics are loaded before selectedArchive is set, so the
				// recording's state is in place when the selection changes.
				readConfFile(selected);
				
				readStatsFile(selected);
				
				AppProperties.setPreviousUserDirectory(selected); // set the properties directory to the new value, if we have an invalid archive selected we are not saving it
				Globals.selectedArchive.set(selected);
				//valid selection
				return true; // signal the selection has occurred
			} else {
				//invalid selection
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setHeaderText("Recording Not Found");
				alert.setContentText("The selected directory did not contain a valid recording");
				alert.showAndWait();
			}
		}
		return false;
	}
	
	private static boolean selectArchiveDirectory () {
		// bring up a directory chooser
		
		DirectoryChooser directoryChooser = new DirectoryChooser();

		if (!AppProperties.getInstance().previousUserDirectory.equals("")) { 
			directoryChooser.initialDirectoryProperty().set(new File(AppProperties.getInstance().previousUserDirectory));
		}

		File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);
		if (selectedDirectory != null) {
			
			AppProperties.getInstance().previousUserDirectory = selectedDirectory.getPath();

			String selectedArchive = parseDirectoryPath(selectedDirectory);
			
			if (selectedArchive != null) {

				Globals.selectedArchive.set(selectedArchive);

				return true; // signal the selection has occurred
			} else {
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setHeaderText("Recording Not Found");
				alert.setContentText("The selected directory did not contain a valid recording");
				alert.showAndWait();
			}		
		}
		return false;
	}
	
	/**
	 * Returns the path only when the directory directly holds data000.idx, and also stores it as
	 * the archive directory. A directory holding the magic file is treated as an archive root
	 * instead: for /rec/arch the name arch and the parent /rec are stored, yet null is returned,
	 * so callers report that no recording was found.
	 */
	private static String parseDirectoryPath (File selectedDirectory) {
		//break up directory into relavent parts
		AppProperties ap = AppProperties.getInstance();
		
		String retVal = null;
		
		if (selectedDirectory.exists()) {
			if (new File(selectedDirectory.getPath()  + AppProperties.fileSeparator + AppProperties.magicFileName).exists()) {
				// we are looking at the root of an archive directory, not the selected archive db
				int pos = selectedDirectory.getPath().lastIndexOf(AppProperties.fileSeparator); 
				// lastIndexOf gives -1 when the path has no separator, and then nothing is stored.
				if (pos >=0) {
					String archDirName = selectedDirectory.getPath().substring(pos + AppProperties.fileSeparator.length());
					String archPathName = selectedDirectory.getPath().substring(0,pos);
					
					ap.setArchiveDirectory(archDirName);
					AppProperties.setArchiveRoot(archPathName);
				}				
			} else {
				String path = selectedDirectory.getPath()  + AppProperties.fileSeparator + "data000.idx";

				if (new File(path).exists()) {
					// we are looking at the selected db archive directory
					retVal = selectedDirectory.getPath();
					
					ap.setArchiveDirectory(retVal);

				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * An existing conf.xml is loaded from the recording directory; otherwise the Configuration
	 * singleton creates a new file there.
	 */
	public static void readConfFile(String recordingDir){
		File confFile = new File(recordingDir + File.separator + "conf.xml");
		if (confFile.exists()){
			Configuration.getInstance().setConfFileDir(recordingDir);

			Configuration.getInstance().loadConfig();
			
		} else {
			Configuration.getInstance().createNewFile(recordingDir);
		}
	}
	
	public static void readStatsFile(String recordingDir) {
		boolean isEnabled = true; 
		
		
		if(!isEnabled) {
			return;
		}

		CacheStats.getInstance();
		CacheStats cacheStats = null;
		
		
		// The shared CacheStats instance is closed before it is pointed at the new recording
		// directory.
		CacheStats.getInstance().close();
		CacheStats.getInstance().setEnabled(isEnabled);
		CacheStats.getInstance().setRecordingDir(recordingDir);
		
		// The first interval reported by the index files sets the bin size; for example, 1,000,000
		// nS becomes 1000 uS before binSizeFromSampleRate works from it.
		long dt_nS = CacheStats.getInstance().dtsFromIdxFiles_nS(false).get(0);
		
		long dt_uS = dt_nS / 1000;
		
		int binSize = CacheStats.getInstance().binSizeFromSampleRate(dt_uS);
		
		CacheStats.getInstance().setBinSize(binSize);
		
		CacheStats.getInstance().setTextStatsFile(true);
		
		CacheStats.getInstance().setGenerateTimelineStats(false);
		
		boolean isStatsFile = CacheStats.getInstance().isStatsFile();
		// An existing stats file and its range file are loaded; without one, statistics are
		// generated from the recording itself.
		if(isStatsFile) {
			CacheStats.getInstance().loadFromFile_Con();
			CacheStats.getInstance().loadCacheStatsRangeFile();
		} else {
			CacheStats.getInstance().generateStatsFileFromExistingRecording_Con(true);
		}
		
	}
}
