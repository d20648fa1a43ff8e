/*
 * Builds a JavaFX window from RecordingCleanupDialog.fxml that lists, as checkable items, the QTL
 * directory names held in the qtlDirs map of the RecordingCleanup passed in, all checked at the
 * start. The buttons check or uncheck everything, hide the window, or delete the checked
 * directories after a confirmation prompt. Deletion goes through RecordingCleanup.deleteDir and
 * also removes each entry from qtlDirs, then the list is rebuilt from that map so the two stay in
 * step. The Clean button is disabled whenever nothing is checked.
 */
package application.recordingCleanup;

import appBase.AboutDialog;

import application.Globals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import properties.AppProperties;

public class RecordingCleanupDialog {
	
	/**
	 * Shared with the caller; its qtlDirs map is both read and changed here.
	 */
	protected RecordingCleanup recordingCleanup;
	protected RecordingCleanupDialogController controller;
	
	protected Stage stage;
	
	public RecordingCleanupDialog(RecordingCleanup recordingCleanup) {
        this.recordingCleanup = recordingCleanup;
		
		FXMLLoader fxmlLoader = new FXMLLoader();

		// Sets the default loader only when none is set yet, so classes named in the FXML resolve
		// through this class's loader.
		if (FXMLLoader.getDefaultClassLoader() == null)
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());

		URL url = getClass().getResource("RecordingCleanupDialog.fxml");

		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		
		try {
			// If loading throws, the constructor returns early and leaves stage and controller
			// null.
			Pane root = (Pane) fxmlLoader.load(url.openStream());
			Scene scene = new Scene(root);
			stage = new Stage();
			stage.setTitle("Clean Recording Directory");
			stage.getIcons().add(new Image(AboutDialog.class.getResourceAsStream("icons/QPS_16x16.png")));
			stage.setScene(scene);
			stage.setAlwaysOnTop(true);
			stage.setResizable(false);
			stage.initOwner(Globals.primaryStage);

		}
		catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Returns the controller object created for the FXML; the list setup and listeners below
		// need its injected controls.
		controller = (RecordingCleanupDialogController) fxmlLoader.getController();
		
		initialiseCheckListView();
		
		addListeners();
	}
	
	private void initialiseCheckListView() {
		String userRecDir = AppProperties.getUserRWDirectoryPath();
		controller.labelRecordingsDirectory.setText(userRecDir);
		
		// Clearing first lets this method be called again after a cleanup without listing names
		// twice.
		controller.checkListView.getItems().clear();
		for(Map.Entry<String, String> entry : recordingCleanup.qtlDirs.entrySet()){
	        String qtlDirName = entry.getKey(); 	// directory name
	    	
	    	// Add the dir to the controller
	    	controller.checkListView.getItems().add(qtlDirName);
	    }
		
		// Runs after the items are added, so every listed directory starts out checked.
		checkAll();
		
		// The map is empty, for example, once the last directory has been deleted, which leaves
		// nothing to clean.
		if (recordingCleanup.qtlDirs.isEmpty()) {
			controller.btnClean.setDisable(true);
		}
		else {
			controller.btnClean.setDisable(false);
		}
	}
	
	private void addListeners() {
		controller.btnCheckAll.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent e) {
				checkAll();
			}
		});
		
		controller.btnUncheckAll.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent e) {
				uncheckAll();
			}
		});
		
		controller.btnClean.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent e) {
				clean();
			}
		});
		
		controller.btnClose.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent e) {
				hide();
			}
		});
		
		controller.btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent e) {
				hide();
			}
		});
		
		// Recomputes the Clean button state whenever the items are replaced, as happens when the
		// list is rebuilt.
		controller.checkListView.getItems().addListener(new ListChangeListener<String>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends String> c) {
            	ObservableList<String> checkedDirs = controller.checkListView.getCheckModel().getCheckedItems();
        		
        		if (checkedDirs.isEmpty()) {
        			controller.btnClean.setDisable(true);
        		}
        		else {
        			controller.btnClean.setDisable(false);
        		}
            }
		});
		
		// Keeps Clean enabled only while at least one directory is checked.
		controller.checkListView.getCheckModel().getCheckedItems().addListener(new ListChangeListener<String>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends String> c) {
            	ObservableList<String> checkedDirs = controller.checkListView.getCheckModel().getCheckedItems();
        		
        		if (checkedDirs.isEmpty()) {
        			controller.btnClean.setDisable(true);
        		}
        		else {
        			controller.btnClean.setDisable(false);
        		}
            }
        });
	}

	private void checkAll() {
		controller.checkListView.getCheckModel().checkAll();
	}
	
	private void uncheckAll() {
		controller.checkListView.getCheckModel().clearChecks();
	}
	
	private void clean() {
		/*  Remove the contents of each checked directory.
		 * 
		 *  Once a qtlDirectory is deleted, remove that qtlDirectory from the
		 *  qtlDirs map and then rebuild the CheckListView.
		 */
				
		// Ask the user whether they are sure they want to delete the files
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(stage);
	    alert.setTitle("Confirm Cleanup");
		String userMessage = "Permanently delete the selected recordings?";
	    alert.setContentText(userMessage);

	    // Blocks until the alert closes; Cancel or closing the alert yields no OK, so nothing is
	    // deleted.
	    Optional<ButtonType> request = alert.showAndWait();
	    
	    if (request.isPresent() && request.get().equals(ButtonType.OK)) {	    		    	
	    	// Proceed to delete the files
	    	ObservableList<String> checkedDirs = controller.checkListView.getCheckModel().getCheckedItems();
	    	
	    	// Removal happens in the qtlDirs map, not in the list being looped over, which is
	    	// rebuilt only after the loop.
	    	for(String checkedDir : checkedDirs){
	    		// Maps the listed directory name back to its full path; a name with no entry is
	    		// skipped.
	    		String checkedDirFullPath = recordingCleanup.qtlDirs.get(checkedDir);
	    		if (checkedDirFullPath == null) {
	    	    	// This shouldn't happen really -- all items in the array should have a full path
	    			// somewhere in qtlDirs.
	    			continue;
	    		}
	    		
	    		File fileToDelete = new File(checkedDirFullPath);
		        recordingCleanup.deleteDir(fileToDelete);
		        
		        // Remove entry from qtlDirs;
		        recordingCleanup.qtlDirs.remove(checkedDir);
	    	}	    	
	    	
	    	// Rebuilds the list from the remaining map entries and checks all of them again.
	    	initialiseCheckListView();
	    	
	    }
	    
	}
	
	public void show() {
		stage.show();
	}
	/**
	 * Both Close and Cancel call this; it only hides the window and leaves the files alone.
	 */
	public void hide() {
		stage.hide();
	}

}
