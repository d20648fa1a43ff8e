package application.chartWindow.tabPanes;

import application.Globals;
import application.chartWindow.tabPanes.controls.PatternLoadTaskWorker;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import org.controlsfx.dialog.ProgressDialog;

/**
 * Wraps a ControlsFX ProgressDialog around a PatternLoadTaskWorker, showing it only for larger
 * loads.
 */
public final class PatternFileIOProgressDialog 
	{
	private PatternsTabPane patternsTabPane;
	private PatternLoadTaskWorker taskWorker;
	private ProgressDialog dialog;  // a dialog with a progress indicator
	/**
	 * Example: 9 entries run with no dialog; 10 or more show it.
	 */
	private final int numPatternEntriesToShowDialog = 10; // only show dialog if uploading this many or more items
	
	public PatternFileIOProgressDialog(PatternsTabPane patternsTabPane, PatternLoadTaskWorker task) 
		{
		this.patternsTabPane = patternsTabPane;
		this.taskWorker = task;
		}


	/*******************************************************
	 * show the dialog but only if we have more than a few items to load
	 *******************************************************/
	public void show()
		{
		this.dialog = new ProgressDialog(this.taskWorker);
		
		this.dialog.initOwner(Globals.primaryStage);
		this.dialog.initStyle(StageStyle.TRANSPARENT);
		this.dialog.setGraphic(null);
		this.dialog.initStyle(StageStyle.TRANSPARENT);
		this.dialog.setTitle("Loading Patterns");
		this.dialog.setContentText("Loading patterns ...");
		this.dialog.setHeaderText(null);
		this.dialog.setGraphic(null);
		
		this.dialog.initStyle(StageStyle.UTILITY);
		// Non-modal, so the main window stays usable while the task runs.
		this.dialog.initModality(Modality.NONE);
		
		
		final DialogPane dialogPane = this.dialog.getDialogPane();
		dialogPane.getButtonTypes().setAll(ButtonType.CANCEL);

		// cancel the task when the dialog is asked to close
		this.dialog.setOnCloseRequest((DialogEvent e)->this.taskWorker.cancel());

		// Start the background task in the background
		Thread t = new Thread(this.taskWorker);
		// The task starts whether or not the dialog is shown, so small loads run with no visible
		// progress.
		t.start();
		
		// if we have more than a few items to write to the device then show the progress dialog
		int totalNumPatternEntries = this.taskWorker.getTotalNumPatternEntries();
		if (totalNumPatternEntries >= this.numPatternEntriesToShowDialog)
			{
			this.dialog.show();
			}
		}


	/*******************************************************
	 * return the dialog
	 * @return the progress dialog
	 */
	public ProgressDialog getDialog()
		{
		// Null until show() has been called.
		return this.dialog;
		}


	
	}
