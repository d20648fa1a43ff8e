/*
 * Builds the timeline chart's right-click menu with three actions: open the time-range dialog,
 * save the highlighted region, and export it to CSV. Save and export are disabled whenever the
 * chart window's stream flag changes to true and enabled when it changes to false. Both compute
 * record bounds for each source from the chart's enclosed time range and act only if the first
 * source's range is valid. The menu also keeps the time unit last confirmed in the range dialog,
 * so the next dialog starts with it.
 */
package gartaLin;

import ElraVio.FXChart2d;

import application.ChartWindowController;

import dataSource.SourceDetails;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class TimelineContextMenu {
	
	
	private ChartWindowController 	chartWindowController;
	private FXChart2d 				timeline2dCanvas;
	private ContextMenu 			timelineContextMenu;
	
	/**
	 * Unit string last confirmed with OK in the time-range dialog; null until then, which makes
	 * the dialog start in nS.
	 */
	private String timelineBetweenTimesPreviousSelection = null;
	
	public TimelineContextMenu(ChartWindowController chartWindowController) {
		
		this.chartWindowController = chartWindowController;
		this.timeline2dCanvas= chartWindowController.getTimelineCanvas();
		
		timelineContextMenu = new ContextMenu();

		initTimelineCanvasContextMenus();
	}


		
	private void initTimelineCanvasContextMenus() {

		MenuItem miBetweenTimes = new MenuItem("Between Times...");
		miBetweenTimes.setOnAction(
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {				
						selectTimelineBetweenTimes();
					}
				});
		timelineContextMenu.getItems().add(miBetweenTimes);

		MenuItem miSaveRegion = new MenuItem("Save Region As...");		
		miSaveRegion.setOnAction(
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {				
						saveTimelineRangeAction();
					}
				});
		timelineContextMenu.getItems().add(miSaveRegion);		

		MenuItem miExportToCSV = new MenuItem("Export to CSV...");
		miExportToCSV.setOnAction(
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {		
						exportTimelineRangeAction();
					}
				});
		timelineContextMenu.getItems().add(miExportToCSV);


		// Reacts only to changes, so both items keep their initial enabled state until the flag
		// first changes.
		chartWindowController.getisStreamRunning().addListener(
				new ChangeListener<Boolean>() {
					public void changed(ObservableValue<? extends Boolean> observable, 
							Boolean oldValue, Boolean newValue) {

						miSaveRegion.setDisable(newValue);
						miExportToCSV.setDisable(newValue);
					}
				});		

	}

	
	/**
	 * A new dialog is built on each call; show() blocks until it closes, and only the remembered
	 * unit carries across openings.
	 */
	private void selectTimelineBetweenTimes() {
				
		TimelineBetweenTimes timelineBetweenTimes = new TimelineBetweenTimes(chartWindowController, this );
		timelineBetweenTimes.show();

	}

	/**
	 * Tidies the chart window before reading the range, then saves through the chart window with
	 * the chart's main view and the per-source record bounds.
	 */
	public void saveTimelineRangeAction() {
		
		chartWindowController.preSaveTidyUp();
		
		SourceDetails sourceDetails[] = getSourceDetailsForEnclosedRange();
		
		// Only the first source's validity is checked before all sources are passed on.
		if ( sourceDetails[0].isRangeValid() ) { 
			chartWindowController.saveRange(timeline2dCanvas.mainView, sourceDetails); 
		}

	}
	
	public void exportTimelineRangeAction() {
		
		chartWindowController.preSaveTidyUp();

		SourceDetails sourceDetails[] = getSourceDetailsForEnclosedRange();
		
		if ( sourceDetails[0].isRangeValid() ) { 
			chartWindowController.exportRange(sourceDetails); 
		}
	}	
	
	

	// This gets the source details for the timeline
	// but correctly sets the range of records rather than all
	private SourceDetails[] getSourceDetailsForEnclosedRange() {

		// Each source gets bounds from its own sample period by integer division, e.g. a 0 to
		// 2000000 ns range gives records 0 to 2000 at 1000 ns and 0 to 200 at 10000 ns.
		long rangeTimes_nS[] = timeline2dCanvas.getEnclosedTimeRange_nS();

		SourceDetails sourceDetails[] = timeline2dCanvas.getSourceDetails();

		for (SourceDetails sd : sourceDetails) {
			sd.firstRecordNumber = rangeTimes_nS[0] / sd.samplePeriod_nS;
			sd.lastRecordNumber = rangeTimes_nS[1] / sd.samplePeriod_nS;
		}

		return sourceDetails;
	}	
	
	public ContextMenu getTimelineContextMenu() {
	
		return timelineContextMenu;
	}	
	
	public boolean isShowing() {
	
		return timelineContextMenu.isShowing();
	}

	/**
	 * Shows the menu at the given screen coordinates, anchored to the node.
	 */
	public void show(Node anchor, double screenX, double screenY) {
	
		timelineContextMenu.show(anchor, screenX, screenY);
	}

	public void hide() {
	
		timelineContextMenu.hide();
	}

	public String getTimelineBetweenTimesPreviousSelection() {
		return timelineBetweenTimesPreviousSelection;
	}

	public void setTimelineBetweenTimesPreviousSelection(
			String timelineBetweenTimesPreviousSelection) {
		this.timelineBetweenTimesPreviousSelection = timelineBetweenTimesPreviousSelection;
	}	
}
