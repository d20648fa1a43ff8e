package application.recordingCleanup;

import appBase.AppVersion;

import application.userMessages.UserMessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Finds QTL directories in the recordings directory whose single .qps file has no "Saved:" line,
 * and deletes them either directly or through RecordingCleanupDialog. qtlDirs maps each directory
 * name to its full path and is shared with the dialog, which removes entries as it deletes them.
 */
public class RecordingCleanup {
	
	protected String recordingDir;
	protected boolean userConfirmation;
	
	protected Map<String, String> qtlDirs = new HashMap<>();
	
	public RecordingCleanup(String recordingDir, boolean userConfirmation) {
		this.recordingDir = recordingDir;
		this.userConfirmation = userConfirmation;
	}

    public void cleanup()
    {
    	/*
    	 *  Cleans up QTL directories left behind in the recordings directory.
    	 *  
    	 *  If user confirmation is required, a warning is shown that lets the user open
    	 *  the cleanup dialog. Otherwise the QTL directories found by cleanupCheck() are
    	 *  deleted directly.
    	 */
    	
    	double majorVersioNumber = AppVersion.majorVersionNumber();			
		if (majorVersioNumber < 1.19) {
			// Prior to version 1.19, this function has no effect.
			return;
		}
		
		// Call cleanupCheck() in order to find out whether the recordingDir is clean.
		// Regardless of whether cleanupCheck() returns true or false, cleanupCheck()
		// will leave the results in qtlDirs.
		boolean ok = cleanupCheck();
		if (ok) {
			// Recordings directory is clean. Return.
			return;
		}
		
		if (this.userConfirmation) {
			
			// LinkedHashMap keeps the button entries in insertion order.
			Map<String, EventHandler<ActionEvent>> additionalButtonActions = new LinkedHashMap<>();
			
			additionalButtonActions.put("Manage", 					
					event -> {
						// The dialog is built only when Manage is pressed, and it lists qtlDirs as
						// left by the latest cleanupCheck().
						cleanup_userConfirmation(); 
					}					
					);

			UserMessageDialog.showWarning("QPS exited without cleaning up old recordings", 
					"There are old recordings that have not been deleted.", 
					additionalButtonActions, UserMessageDialog.DuplicateBehaviour.RETAIN, UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW);			
			
		}
		else {
			cleanup_no_userConfirmation();
		}		
    	
    }
    
    private void cleanup_userConfirmation() {
		
		RecordingCleanupDialog recordingCleanupDialog = new RecordingCleanupDialog(this);
		recordingCleanupDialog.show();
	}

	private void cleanup_no_userConfirmation() {
		// Iterate through qtlDirs and delete them all. This function is called by cleanup() after
		// cleanupCheck() has found out that there are some undeleted directories in the user-writable 
		// recordings directory.
		// No need to call cleanupCheck() here, since it is called by cleanup() before calling this function.
		
		for(Map.Entry<String, String> entry : qtlDirs.entrySet()){
	        String qtlDir = entry.getValue();
	
	        // Delete the qtlDir
	        File fileToDelete = new File(qtlDir);
	        // deleteDir ignores delete failures, so a partly deleted directory is not reported
	        // here.
	        deleteDir(fileToDelete);	        
	    }
	}

    /**
     * Deletes a file or directory, including all of its contents.
     */	
    protected void deleteDir(File file) {
        // listFiles gives null for a plain file or an unreadable directory, so recursion stops
        // there and only delete() is tried. Children go first because File.delete() fails on a
        // non-empty directory.
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDir(f);
            }
        }
        file.delete();
    }
    
    /**
     * Returns true if the recording directory is clean. Otherwise leaves the QTL
     * directories that need cleaning up in the map qtlDirs.
     *
     * @return                        True if the recording directory is clean.
     *                                If false, then qtlDirs contains the full pathnames of QTL directories
     *                                that might need deleting.
     */
    private boolean cleanupCheck()
    {
    	// findQTLDirs clears qtlDirs first, so each check starts from a fresh listing.
    	findQTLDirs();
    	
    	if (qtlDirs.isEmpty()) {
            /*
             * No QTL directories were found in the user-writable recordings directory, so it is "clean".
             */
            return true;
    	}
    	
    	/* 
    	 * Step through each QTL dir. A QTL directory needs cleaning up if it contains a single
    	 * *.qps file and that file has no line starting with "Saved:". Directories that don't
    	 * contain exactly one *.qps file are left alone.
    	 * At the end of this method, qtlDirs will only contain the directories that need cleaning up.
    	 */
    	Map<String, String> problem_qtlDirs = new HashMap<> ();
    	// Matches are collected in a separate map rather than removed in place, since removing
    	// from qtlDirs while iterating its entrySet would throw ConcurrentModificationException.
    	for(Map.Entry<String, String> entry : qtlDirs.entrySet()){
    		String qtlDirName = entry.getKey(); 	// directory name
            String qtlDir = entry.getValue();       // full pathname
            
            File qpsFile = qpsFile(qtlDir);
            if (qpsFile == null) {
            	// QTL directory doesn't contain a .qps file, or has more than one .qps files.
            	// Leave this QTL directory alone.
            	continue;
            }
            else {
            	// QTL directory contains a single *.qps file. Check whether this file contains a "Saved:" line.
                String line = qpsFileSavedLine(qpsFile);
                
                // null means the file was read and has no "Saved:" line. The "" returned on a read
                // error is non-null, so unreadable files are kept.
                if (line == null) {
                	// The *.qps file has no "Saved:" line, so the recording was never saved.
                	problem_qtlDirs.put(qtlDirName, qtlDir);
                }
            }
    	}
    	
    	// On this path qtlDirs still holds every QTL directory found. cleanup() returns straight
    	// away on true, so that content is not used.
    	if (problem_qtlDirs.isEmpty()) {
    		return true;
    	}
    	else {
    		// The contents are replaced rather than the map itself, so the dialog keeps reading
    		// the same instance.
    		qtlDirs.clear();
    		for(Map.Entry<String, String> entry : problem_qtlDirs.entrySet()){
    			qtlDirs.put(entry.getKey(), entry.getValue());
    		}
    		return false;
    	}
    }
    
	/**
	 * Finds directories whose names start with "QTL" in the user-writable recordings directory
	 * and stores them in qtlDirs, mapping each directory name to its full path.
	 */
    private void findQTLDirs() {
    	qtlDirs.clear();
    	
    	// Find all directories in the user-writable recordings directory.
		File recDirFile = new File(recordingDir);
		// Only directories are listed; a plain file named "QTL..." is ignored.
		String[] directories = recDirFile.list(new FilenameFilter() {
		  @Override
		  public boolean accept(File current, String name) {
			  return new File(current, name).isDirectory();
		  }
		});                
		if (directories == null) {
			// The user-writable recordings directory doesn't exist or can't be read.
			// Either way, there's nothing to clean up.
		    return;
		}
		
		ArrayList<String> qtlDirectorires = new ArrayList<> ();
		for(int i = 0; i < directories.length; i++) {
			String dir = directories[i];
			// The prefix match is case-sensitive: "QTL_1" matches, "qtl_1" does not.
			if (dir.startsWith("QTL")) {
				qtlDirectorires.add(dir);
				
				// For example, recordingDir "/rec" and "QTL7" give "/rec/QTL7" where the separator
				// is '/'.
				String fullPath = recordingDir + File.separator + dir;
				qtlDirs.put(dir, fullPath);
			}
		}
    }
    
    /**
     * Returns the single *.qps file contained by a QTL directory. If the QTL directory
     * does not contain exactly one *.qps file, then this method returns null.
     * 
     * @param qtlDir    QTL directory.
     * @return          The single *.qps file contained by the QTL directory.
     *                  If it does not contain exactly one *.qps file, then returns null.
     */
    private File qpsFile(String qtlDir) {
    	// List the *.qps files in the QTL directory.
    	
    	File qtlDirFile = new File(qtlDir);
    	File[] dirFiles = qtlDirFile.listFiles(new FileFilter() {
	        public boolean accept(File file) {
	           // Any entry whose name ends in ".qps" counts, directories included. The match is
	           // case-sensitive, so "a.QPS" is not counted.
	           if (file.getName().endsWith(".qps")) {
	        	   return true;
	           }
	           else {
	               return false;
	           }
	        }
    	});
    	
    	// A null result, when the directory can't be listed, is treated the same as not exactly
    	// one match.
    	if (dirFiles == null || dirFiles.length != 1) {
    		// The QTL directory doesn't contain a .qps file, or has more than one .qps files
    		return null;
    	}
    	else {
    		File saveDir = dirFiles[0];
    		File file = new File(saveDir.getAbsolutePath());
    		return file;
    	}
    }
    
    private String qpsFileSavedLine(File qpsFile) {
    	// Returns the first line of the qpsFile that starts with "Saved:", or null if there is
    	// no such line. If the file can't be read, returns an empty string so it is left alone.
		try (BufferedReader reader = new BufferedReader(new  FileReader(qpsFile))) {
	        String line;
	        // Reads line by line and stops at the first "Saved:" line.
	        while ((line = reader.readLine()) != null) {
	        	// inspect the line
	        	boolean found = line.startsWith("Saved:");
	        	if (found == true) {
	        		return line;
	        	}
	        }
	        return null;
		}
		catch (IOException e) {
	            return "";
	    }
    }

}
