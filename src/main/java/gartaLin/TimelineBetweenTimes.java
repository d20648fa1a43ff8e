/*
 * Runs a modal dialog in which the user types a start and end time, in a unit picked from a choice
 * box, and turns that range into a highlighted area on the timeline chart. show() builds the stage
 * from FXML, wires the handlers, restores the unit the user last confirmed (kept on the context
 * menu object that opened the dialog) and blocks until the dialog closes. OK validates both
 * fields, converts them to nanoseconds and checks them against the full record range times the
 * first source's sample period. It then maps them to record numbers and chart x positions to place
 * the highlight. Field errors show as a red border and leave the dialog open.
 */
package gartaLin;

import ElraVio.FXChart2d;

import application.ChartWindowController;
import application.Globals;

import dataSource.SourceDetails;

import java.io.IOException;
import java.net.URL;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.AppProperties;

import src.com.quarch.utils.TimeFormatRecord;
import src.com.quarch.utils.TimeFormatRecordOptions;
import src.com.quarch.utils.TimeUnit;

public class TimelineBetweenTimes {

	/**
	 * Chart whose full record range, source details and highlight area this dialog reads and sets.
	 */
	private FXChart2d timeline2dCanvas;

	private Stage stage;

	/**
	 * Set from the FXML loader in initialise(); every later step reaches the controls through it.
	 */
	private TimelineBetweenTimesController controller = null;

	/**
	 * Full-range bounds in nanoseconds, each a record number times the first source's sample
	 * period; ok() range-checks input against them.
	 */
	private long minTime_nS;
	private long maxTime_nS;

	/**
	 * Holder of the remembered unit selection, which is read when the dialog opens and written on
	 * a successful OK.
	 */
	private TimelineContextMenu timelineContextMenu;

	public TimelineBetweenTimes(ChartWindowController	chartWindowController,
			TimelineContextMenu timelineContextMenu) {
		this.timeline2dCanvas = chartWindowController.getTimelineCanvas();
		this.timelineContextMenu = timelineContextMenu;
	}

	/**
	 * Order matters: initialise() must create the stage and controller before listeners are
	 * attached, and the selection is applied again after the listeners exist so the fired action
	 * can reformat the min/max labels. showAndWait blocks the caller until hide() closes the
	 * stage.
	 */
	public void show() {

		initialise();
		addListeners();
		initialSelection();

		stage.showAndWait();
	}

	public void hide() {

		stage.hide();
	}

	/**
	 * Loads the FXML, builds a non-resizable, application-modal stage owned by the primary stage,
	 * fills the unit choices and shows the min/max times in nanoseconds.
	 */
	private void initialise() {

		URL url = getClass().getResource("TimelineBetweenTimes.fxml");

		FXMLLoader fxmlLoader = new FXMLLoader();

		// Sets a default class loader only when none is set, so one already configured is left
		// alone.
		if ( FXMLLoader.getDefaultClassLoader() == null)
			FXMLLoader.setDefaultClassLoader(	this.getClass().getClassLoader() );

		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());  

		try {			
			AnchorPane root = (AnchorPane)fxmlLoader.load(url.openStream());
			Scene scene = new Scene(root);

			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Time Range Selection");
			stage.setScene(scene);
			stage.initOwner(Globals.primaryStage);
			stage.setResizable(false);
			// Closing the window goes through hide(), the same path as Cancel.
			stage.setOnCloseRequest(		
					new EventHandler<WindowEvent>() {
						public void handle(WindowEvent we) {

							hide();
						}
					} 
					);
			stage.initModality(Modality.APPLICATION_MODAL);

		} catch (IOException e) {
			// On a load failure the stage and controller stay unset and the method returns before
			// the controller is fetched.
			e.printStackTrace();
			return;
		}

		controller = (TimelineBetweenTimesController)fxmlLoader.getController();

		// These strings are the exact keys every conversion method compares against; adding a unit
		// means adding a branch to each of those methods.
		controller.cbTimeFormat.getItems().add("nS");
		controller.cbTimeFormat.getItems().add("uS");
		controller.cbTimeFormat.getItems().add("mS");
		controller.cbTimeFormat.getItems().add("S");
		controller.cbTimeFormat.getItems().add("hms");

		// No action handler is attached yet, so the event fired here only selects the item; the
		// labels are filled in nanoseconds just below.
		initialSelection();

		initialiseMinMaxTimes();
	}

	/**
	 * Derives the time bounds from the chart's full record range; e.g. records 0 to 1000 with a
	 * 500 ns sample period give 0 and 500000 ns.
	 */
	private void initialiseMinMaxTimes() {

		long rangeRecNos[] = timeline2dCanvas.getFullRecordRange();

		SourceDetails sourceDetails[] = timeline2dCanvas.getSourceDetails();		
		long dt = sourceDetails[0].samplePeriod_nS;

		minTime_nS = rangeRecNos[0] * dt;		
		maxTime_nS = rangeRecNos[1] * dt;		

		controller.labelMinTime.setText(String.valueOf(minTime_nS));
		controller.labelMaxTime.setText(String.valueOf(maxTime_nS));
	}

	private void addListeners() {

		// Each time the choice box fires an action, the min/max labels are reformatted in the
		// chosen unit, recomputed from the chart rather than from minTime_nS and maxTime_nS.
		controller.cbTimeFormat.setOnAction(   
				event->{ 

					String selection = controller.cbTimeFormat.getSelectionModel().getSelectedItem();

					long rangeRecNos[] = timeline2dCanvas.getFullRecordRange();

					SourceDetails sourceDetails[] = timeline2dCanvas.getSourceDetails();		
					long samplePeriod_nS = sourceDetails[0].samplePeriod_nS;

					String minmaxTimes[] = recNosToTimes((int)rangeRecNos[0], (int)rangeRecNos[1], samplePeriod_nS, selection);

					controller.labelMinTime.setText(minmaxTimes[0]);
					controller.labelMaxTime.setText(minmaxTimes[1]);

				} );		


		controller.btnOK.setOnAction(
				new EventHandler<ActionEvent>() {
					@Override public void handle(ActionEvent t) {         	
						ok();        
					}});

		controller.btnCancel.setOnAction(
				new EventHandler<ActionEvent>() {
					@Override public void handle(ActionEvent t) {         	
						cancel();        
					}});		

	}

	/**
	 * Selects nS on first use; otherwise restores the last confirmed unit and fires an ActionEvent
	 * on the choice box so that, once addListeners has run, the labels are redrawn in that unit.
	 */
	private void initialSelection() {

		if ( timelineContextMenu.getTimelineBetweenTimesPreviousSelection() == null) {
			controller.cbTimeFormat.getSelectionModel().select("nS");
		} else {
			controller.cbTimeFormat.getSelectionModel().select(timelineContextMenu.getTimelineBetweenTimesPreviousSelection());

			Event.fireEvent(controller.cbTimeFormat, new ActionEvent() );
		}

	}

	/**
	 * Checks run in this order: the text form of each field, conversion to nanoseconds, sign and
	 * ordering, then range against the full-range bounds. Each failure marks the offending field
	 * red and returns with the dialog still open; only when all pass is the highlight moved, the
	 * unit remembered and the dialog closed.
	 */
	private void ok() {

		String selection = controller.cbTimeFormat.getSelectionModel().getSelectedItem();

		String startTime = controller.tfStartTime.getText();
		String endTime = controller.tfEndTime.getText();

		startTime = startTime.trim();
		endTime = endTime.trim();

		boolean validStartTime = validateUserInput(startTime, selection);
		if ( !validStartTime ) {
			controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		}
		// Clears an earlier error marker once the field passes this check.
		controller.tfStartTime.setStyle(null);	

		boolean validEndTime = validateUserInput(endTime, selection);
		if ( !validEndTime ) {
			controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		}
		controller.tfEndTime.setStyle(null);

		double startTimeNS;
		double endTimeNS;

		// Scales the entered value to nanoseconds; e.g. 2.5 in mS becomes 2.5e6 ns, and 0:01:30 in
		// hms becomes 90 s, then 9e10 ns.
		if (selection.equals("hms")) {
			startTimeNS = hms_to_seconds( startTime );
			endTimeNS = hms_to_seconds( endTime );
			startTimeNS *= 1e9;
			endTimeNS *= 1e9;
		} else {
			startTimeNS = Double.parseDouble(startTime);
			endTimeNS = Double.parseDouble(endTime);
			if (selection.equals("nS")) {
				// do nothing	
			} else if (selection.equals("uS")) {
				startTimeNS *= 1e3;
				endTimeNS *= 1e3;
			} else if (selection.equals("mS")) {
				startTimeNS *= 1e6;
				endTimeNS *= 1e6;
			} else if (selection.equals("S")) {
				startTimeNS *= 1e9;
				endTimeNS *= 1e9;
			}
		}

		boolean startIsMin = false;
		boolean endIsMax = false;

		// Treats a start within 0.1% of the minimum as equal to it, so a value retyped from a
		// rounded label still passes; e.g. min 1000000 ns and input 1000500 ns give a ratio of
		// 1.0005. Skipped when the bound is zero, which would otherwise be a divisor.
		if ( minTime_nS != 0 ) {
			double s = startTimeNS / minTime_nS;
			if ( Math.abs(s - 1.0) < 0.001 ) {
				startIsMin = true;
			}
		}

		if ( maxTime_nS != 0 ) {
			double e = endTimeNS / maxTime_nS;
			if ( Math.abs(e - 1.0) < 0.001 ) {
				endIsMax = true;
			}
		}

		// The start must be non-negative and strictly before the end; equal start and end are
		// rejected.
		if ( (startTimeNS < 0) || ( startTimeNS >= endTimeNS ) ) {
			controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		}
		controller.tfStartTime.setStyle(null);

		if ( endTimeNS < 0 ) {
			controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		}
		controller.tfEndTime.setStyle(null);

		// A start matched to the minimum by the tolerance skips this check; any other start must
		// lie between min and max inclusive.
		if (!startIsMin) {
			if ( ( startTimeNS < minTime_nS ) || ( startTimeNS > maxTime_nS ) ) {
				controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
				return;
			}
		}
		controller.tfStartTime.setStyle(null);	

		if (!endIsMax) {
			if ( ( endTimeNS < minTime_nS ) || ( endTimeNS > maxTime_nS ) ) {
				controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
				return;
			}
		}
		controller.tfEndTime.setStyle(null);	

		SourceDetails sourceDetails[] = timeline2dCanvas.getSourceDetails();		
		long samplePeriod_nS = sourceDetails[0].samplePeriod_nS;
		// Converts the texts again, this time to chart x positions; a null result means an hms
		// field failed its form check.
		double startEndXs[] = timesToXs(startTime,  endTime, samplePeriod_nS, selection);
		if ( startEndXs == null ) {
			controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");				
			return;
		}

		double xStart = startEndXs[0];	
		double xWidth = startEndXs[1] - startEndXs[0];

		// Calls the chart's highlight methods in this order: dragging flag on, then x and width,
		// then full y height.
		timeline2dCanvas.highlightArea_setDragging(true);		
		timeline2dCanvas.highlightArea_adjustXandWidth(xStart, xWidth);		
		timeline2dCanvas.highlightArea_maximiseYHeight();


		timesToRecNos( startTime,  endTime, samplePeriod_nS, selection);


		// Stored only after a successful OK, so a cancelled or rejected entry does not change the
		// unit offered next time.
		timelineContextMenu.setTimelineBetweenTimesPreviousSelection(selection);

		hide();
	}

	private void cancel() {

		hide();	
	}

	/**
	 * Checks form only: rejects null, empty or any text containing a space. hms needs exactly two
	 * colons, e.g. 1:02:03; other units need text Double.parseDouble accepts, so 1e3 passes.
	 */
	private boolean validateUserInput(String time, String selection) {

		if ( (time == null ) || ( time.isEmpty() ) || (time.contains(" ")) ) {
			return false;
		}

		if (selection.equals("hms")) {

			int colonCount = 0;

			int index = time.indexOf(":");
			while ( index >= 0 ) {
				colonCount ++;
				index = time.indexOf(":", index + 1);
			}

			if ( colonCount != 2)
				return false;

		} else {
			try {
				Double.parseDouble( time );
			} catch (NumberFormatException exception) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Parses h:m:s, where the hour part may carry a day prefix, as in 1d2:03:04.5 giving 86400 +
	 * 7200 + 180 + 4.5 = 93784.5 s. Hours, days and minutes must be integers, seconds may be
	 * fractional. Returns -1 when the form check fails; a non-numeric part throws
	 * NumberFormatException.
	 */
	private double hms_to_seconds(String time) {

		boolean ok = validateUserInput( time, "hms");
		if (!ok) {
			return -1;
		}

		int colon1stIndex = time.indexOf(":");
		int colon2ndIndex = time.indexOf(":", colon1stIndex+1);

		if ( ( colon1stIndex == -1) || ( colon2ndIndex == 1) )
			return -1;			

		double numberSecs = 0;

		String hr = time.substring(0,  colon1stIndex);
		String min = time.substring( colon1stIndex+1, colon2ndIndex);
		String sec = time.substring( colon2ndIndex+1);

		if ( hr.contains("d") ) {				
			String days = hr.substring(0, hr.indexOf("d"));
			String hrs = hr.substring(hr.indexOf("d")+1);
			hrs = hrs.trim();
			int daysInt = Integer.parseInt( days );
			int hrsInt = Integer.parseInt( hrs );				
			numberSecs += 60*60*24*daysInt;
			numberSecs += 60*60*hrsInt;
		} else {
			int hrsInt = Integer.parseInt( hr );
			numberSecs += 60*60*hrsInt;
		}

		int minInt = Integer.parseInt( min );
		double secsDbl = Double.parseDouble( sec );

		numberSecs += 60*minInt;
		numberSecs += secsDbl;

		return numberSecs;
	}	

	private long xToRecNo( double x ) {

		long recNo = timeline2dCanvas.xToRecNumber(x);

		return recNo ;
	}

	private double recNoToX( long recNo ) {

		double x = timeline2dCanvas.xFromRecNumber(recNo);	

		return x;
	}

	private long xToTime_nS( double x ) {

		long time= timeline2dCanvas.xToTime_nS(x);

		return time;
	}	

	/**
	 * Goes through an x position because the chart converts to time from x, not from a record
	 * number.
	 */
	private long recNoToTime_nS( long recNo ) {

		double x = recNoToX( recNo );

		long time= timeline2dCanvas.xToTime_nS(x);

		return time;		
	}

	/**
	 * Writes into each source's details the chart's enclosed time range divided by that source's
	 * own sample period, e.g. 0 to 1000000 ns at 1000 ns gives records 0 to 1000, and returns the
	 * array.
	 */
	private SourceDetails[] sourceDetailsForEnclosedRange() {

		long rangeTimes_nS[] = timeline2dCanvas.getEnclosedTimeRange_nS();

		SourceDetails sourceDetails[] = timeline2dCanvas.getSourceDetails();

		for (SourceDetails sd : sourceDetails) {
			sd.firstRecordNumber = rangeTimes_nS[0] / sd.samplePeriod_nS;
			sd.lastRecordNumber = rangeTimes_nS[1] / sd.samplePeriod_nS;
		}

		return sourceDetails;
	}	

	// Return string array with 2 elements in the units selected in the cbTimeFormat ChoiceBox : {start time, end time}
	private String[] recNosToTimes( int startRecNum, int endRecNum, long samplePeriod_nS, String timeUnits ) {

		String retVal[] = new String[2];

		// Shadows the fields of the same name; these hold the times for this call only.
		long minTime_nS = startRecNum * samplePeriod_nS;
		long maxTime_nS = endRecNum * samplePeriod_nS;

		if ( timeUnits.equals("nS") ) {

			retVal[0] = String.valueOf(minTime_nS);
			retVal[1] = String.valueOf(maxTime_nS);

		} else if ( timeUnits.equals("uS") ) {

			double s_uS = (double)minTime_nS / 1e3;
			double e_uS = (double)maxTime_nS / 1e3;

			// Decimal places come from the app's x-axis time precision, e.g. precision 3 shows
			// 1500 ns as 1.500 in uS.
			int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();
			String formatter = "%." + xAxisPrecision +"f";						
			retVal[0] = String.format(formatter, s_uS);
			retVal[1] = String.format(formatter, e_uS);

		} else if ( timeUnits.equals("mS") ) {

			double s_uS = (double)minTime_nS / 1e6;
			double e_uS = (double)maxTime_nS / 1e6;

			int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();
			String formatter = "%." + xAxisPrecision +"f";						
			retVal[0] = String.format(formatter, s_uS);
			retVal[1] = String.format(formatter, e_uS);

		} else if ( timeUnits.equals("S") ) {

			double s_uS = (double)minTime_nS / 1e9;
			double e_uS = (double)maxTime_nS / 1e9;


			int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();
			String formatter = "%." + xAxisPrecision +"f";						
			retVal[0] = String.format(formatter, s_uS);
			retVal[1] = String.format(formatter, e_uS);

		} else if ( timeUnits.equals("hms") ) {

			retVal = recNosToTimes_hms( startRecNum, endRecNum, samplePeriod_nS );
		}

		return retVal;
	}	

	// Returns string array with 2 elements formatted as hh:mm:ss : {start time, end time}
	private String[] recNosToTimes_hms( int startRecNum, int endRecNum, long samplePeriod_nS ) {

		// Formats through TimeFormatRecord with the sample period as its time base and the app's
		// x-axis precision and mode, passing the record numbers as values in nanosecond units.
		TimeFormatRecordOptions timeFormatRecordOptions = new TimeFormatRecordOptions();
		timeFormatRecordOptions.setTimeBase_nS( samplePeriod_nS );
		timeFormatRecordOptions.setFractionDigits(AppProperties.getInstance().getxAxisTimePrecision());

		TimeFormatRecord tfr = new TimeFormatRecord( timeFormatRecordOptions );
		tfr.setUseHHMMSS( true );
		tfr.setxAxisMode( AppProperties.getInstance().getxAxisMode() );
		TimeUnit.TimeUnits timeUnits = TimeUnit.TimeUnits.NANOSECONDS;
		tfr.setValues( timeUnits, startRecNum, endRecNum );

		String fStrings[] = tfr.getFormattedStrings(); 

		return fStrings;
	}

	/**
	 * Uses the same unit-to-nanosecond conversion as timesToXs and returns null if either hms
	 * field fails its form check.
	 */
	private long[] timesToRecNos(String startTime, String endTime, long samplePeriod_nS, String timeUnits ) {

		long retVal[] = new long[2];

		// Get start and end time in ns
		double sTime_nS = 0.0;
		double eTime_nS = 0.0;			

		if ( timeUnits.equals("nS") ) {

			sTime_nS = Double.parseDouble( startTime );
			eTime_nS = Double.parseDouble( endTime );				

		} else if ( timeUnits.equals("uS") ) {

			sTime_nS = 1000.0 * Double.parseDouble( startTime );
			eTime_nS = 1000.0 * Double.parseDouble( endTime );			

		} else if ( timeUnits.equals("mS") ) {

			sTime_nS = 1.0e6 * Double.parseDouble( startTime );
			eTime_nS = 1.0e6 * Double.parseDouble( endTime );			

		} else if ( timeUnits.equals("S") ) {

			sTime_nS = 1.0e9 * Double.parseDouble( startTime );
			eTime_nS = 1.0e9 * Double.parseDouble( endTime );			

		} else if ( timeUnits.equals("hms") ) {

			// Only the hms branch can fail; setting retVal to null makes the check below return
			// null.
			double startTimeSeconds = hms_to_seconds( startTime );
			if ( startTimeSeconds == -1 ) 
				retVal = null;

			double endTimeSeconds = hms_to_seconds( endTime );
			if ( endTimeSeconds == -1 ) 
				retVal = null;

			sTime_nS = 1.0e9 * startTimeSeconds;
			eTime_nS = 1.0e9 * endTimeSeconds;
		}

		if (retVal == null)
			return null;

		long rangeRecNos[] = timeline2dCanvas.getFullRecordRange();

		long startRecNo = rangeRecNos[0];
		long endRecNo= rangeRecNos[1];

		// Maps a time to a record by its fraction of the span's duration; e.g. records 100 to 1100
		// at 10 ns give a 10000 ns span, so 2500 ns is 0.25 of it and record 250.
		double recNoRange = endRecNo - startRecNo;
		double maxTime_nS = recNoRange * samplePeriod_nS;

		double sf = sTime_nS / maxTime_nS;
		// The cast truncates toward zero, so a time inside a record maps to that record's number.
		long sRecNo = (long) ( recNoRange * sf) ;

		double ef = eTime_nS / maxTime_nS;
		long eRecNo = (long) ( recNoRange * ef);

		retVal[0] = sRecNo;
		retVal[1] = eRecNo;

		return retVal;
	}

	/**
	 * Converts the two texts to chart x positions: first nanoseconds, then a record number by
	 * fraction of the full span, then the chart's own record-to-x mapping.
	 */
	private double[] timesToXs(String startTime, String endTime, long samplePeriod_nS, String timeUnits ) {

		double retVal[] = new double[2];

		double sTime_nS = 0.0;
		double eTime_nS = 0.0;			

		if ( timeUnits.equals("nS") ) {

			sTime_nS = Double.parseDouble( startTime );
			eTime_nS = Double.parseDouble( endTime );				

		} else if ( timeUnits.equals("uS") ) {

			sTime_nS = 1000.0 * Double.parseDouble( startTime );
			eTime_nS = 1000.0 * Double.parseDouble( endTime );			

		} else if ( timeUnits.equals("mS") ) {

			sTime_nS = 1.0e6 * Double.parseDouble( startTime );
			eTime_nS = 1.0e6 * Double.parseDouble( endTime );			

		} else if ( timeUnits.equals("S") ) {

			sTime_nS = 1.0e9 * Double.parseDouble( startTime );
			eTime_nS = 1.0e9 * Double.parseDouble( endTime );			

		} else if ( timeUnits.equals("hms") ) {

			double startTimeSeconds = hms_to_seconds( startTime );
			if ( startTimeSeconds == -1 ) 
				retVal = null;

			double endTimeSeconds = hms_to_seconds( endTime );
			if ( endTimeSeconds == -1 ) 
				retVal = null;

			sTime_nS = 1.0e9 * startTimeSeconds;
			eTime_nS = 1.0e9 * endTimeSeconds;
		}

		if (retVal == null)
			return null;

		long rangeRecNos[] = timeline2dCanvas.getFullRecordRange();

		long startRecNo = rangeRecNos[0];
		long endRecNo= rangeRecNos[1];

		double recNoRange = endRecNo - startRecNo;
		double maxTime_nS = recNoRange * samplePeriod_nS;

		double sf = sTime_nS / maxTime_nS;
		long sRecNo = (long) ( recNoRange * sf) ;

		double ef = eTime_nS / maxTime_nS;
		long eRecNo = (long) ( recNoRange * ef);

		retVal[0] = recNoToX(sRecNo);
		retVal[1] = recNoToX(eRecNo);

		return retVal;
	}

}
