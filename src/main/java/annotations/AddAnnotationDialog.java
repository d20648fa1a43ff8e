/*
 * Lets the user place a titled comment or annotation at a chosen time on the chart timeline, in a
 * dialog that does not block the chart. show builds a new stage and controller from FXML on each
 * call, wires the unit choice box and the buttons, then opens the window. The two labels show the
 * time span of the canvas's full record range in the selected unit. add validates the typed time
 * and title, converts the time to nanoseconds, checks it against minTime_nS and maxTime_nS, maps
 * it to a record number and appends a new Annotation to Globals.annotations. The chosen unit is
 * stored in the context menu so the next dialog opens with it.
 */
package annotations;

import ElraVio.FXChart2d;

import application.ChartWindowController;
import application.Globals;

import dataSource.SourceDetails;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.AppProperties;

import src.com.quarch.utils.TimeFormatRecord;
import src.com.quarch.utils.TimeFormatRecordOptions;
import src.com.quarch.utils.TimeUnit;
import src.com.quarch.utils.Utilities;

public class AddAnnotationDialog
{
  /**
   * Supplies the full record range and the per-source sample period used for every time conversion
   * here.
   */
  private FXChart2d timeline2dCanvas;
  private AnnotationsTabPaneContextMenu annotationsTabPaneContextMenu;
  private Stage stage;
  private AddAnnotationDialogController controller;
  /**
   * Bounds in nanoseconds, set by initialiseMinMaxTimes; add rejects any time outside them.
   */
  private long minTime_nS;
  private long maxTime_nS;
  
  /**
   * Only stores references; no UI exists until show runs initialise.
   */
  public AddAnnotationDialog(ChartWindowController chartWindowController,
                             AnnotationsTabPaneContextMenu  annotationsTabPaneContextMenu)
  {
    timeline2dCanvas = chartWindowController.getTimelineCanvas();
    this.annotationsTabPaneContextMenu = annotationsTabPaneContextMenu;
  }

  private void initialise()
  {
    URL url = getClass().getResource("AddAnnotationDialog.fxml");
    FXMLLoader fxmlLoader = new FXMLLoader();
    // Installs this class's loader as FXMLLoader's default when none is set, so the controller
    // class named in the FXML can be resolved.
    if (fxmlLoader.getDefaultClassLoader() == null)
    {
      FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
    }
    fxmlLoader.setLocation(url);
    fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

    try
    {
      // The controller only exists after load succeeds, so it is fetched further down, outside the
      // try.
      AnchorPane root = (AnchorPane) fxmlLoader.load(url.openStream());
      Scene scene = new Scene(root);
      stage = new Stage();
      stage.getIcons().addAll(Globals.applicationIcons);
      stage.setTitle("Add Annotation / Comment");
      stage.setScene(scene);
      stage.initOwner(Globals.primaryStage);
      stage.setResizable(false);
      stage.initModality(Modality.NONE);
      // Closing the window through its title bar goes through hide, the same path as the Close
      // button.
      stage.setOnCloseRequest(new EventHandler<WindowEvent>()
      {
        @Override
        public void handle(WindowEvent event)
        {
          hide();
        }
      });
    }
    catch (IOException exception)
    {
      // The error is printed and setup stops before the controller and choice box are touched.
      exception.printStackTrace();
      return;
    }
        
    controller = fxmlLoader.getController();    
    // These five strings are the exact values that add, recNosToTimes and timesToRecNos compare
    // against, so renaming one here breaks those branches.
    controller.timeUnitChoiceBox.getItems().addAll("nS", "uS", "mS" ,"S", "hms");
    
    ObservableList<RowConstraints> rowConstraints = controller.gridPane.getRowConstraints();
    // Row index 3 is given a 100 px minimum height, and the text area 90 px inside it, so the
    // multi-line text field stays usable in a window that cannot be resized.
    RowConstraints row3Constraints = rowConstraints.get(3);
    row3Constraints.setMinHeight(100);
    controller.addTextArea.setMinHeight(90);
    
    initialSelection();
    
    initialiseMinMaxTimes();
  }
  
  /**
   * Picks the previously used unit, or nS the first time. The fired ActionEvent runs the onAction
   * handler to redraw the min/max labels in that unit; this only has an effect once addListeners
   * has run, which is why show calls this again.
   */
  private void initialSelection()
  {
    if (annotationsTabPaneContextMenu.getTimeUnitsPreviousSelection() == null)
    {
    controller.timeUnitChoiceBox.getSelectionModel().select("nS");
    }
    else
    {
      controller.timeUnitChoiceBox.getSelectionModel().select(annotationsTabPaneContextMenu.getTimeUnitsPreviousSelection());
      controller.timeUnitChoiceBox.fireEvent(new ActionEvent());
    }
  }

  /**
   * Fills the bounds and labels in nanoseconds from record numbers times the first source's sample
   * period, e.g. range [0, 1000] with a 1000 nS period gives 0 and 1000000.
   */
  private void initialiseMinMaxTimes()
  {
    long[] rangeRecNos = timeline2dCanvas.getFullRecordRange();
    SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
    long dt = sourceDetails[0].samplePeriod_nS;
    minTime_nS = (long) (rangeRecNos[0] * dt);
    maxTime_nS = (long) (rangeRecNos[1] * dt);
    controller.minTimeLabel.setText(String.valueOf(minTime_nS));
    controller.maxTimeLabel.setText(String.valueOf(maxTime_nS));
  }
  
  private void addListeners()
  {
    // Each unit change recomputes both labels from the full record range, so they always match the
    // unit the user will type in.
    controller.timeUnitChoiceBox.setOnAction(event -> 
    {
      String selection = controller.timeUnitChoiceBox.getSelectionModel().getSelectedItem();
      long[] rangeRecNos = timeline2dCanvas.getFullRecordRange();
      SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
      long samplePeriod_nS = sourceDetails[0].samplePeriod_nS;
      String[] minmaxTimes = recNosToTimes(rangeRecNos[0], rangeRecNos[1], samplePeriod_nS, selection);
      controller.minTimeLabel.setText(minmaxTimes[0]);
      controller.maxTimeLabel.setText(minmaxTimes[1]);
    });
    
    controller.addButton.setOnAction(event -> add());
    
    controller.closeButton.setOnAction(event -> close());
  }
  
  /**
   * Runs the checks in a fixed order: time format, time range, then title. It stops at the first
   * failure, marking that field with a red border; fields that pass have their style cleared.
   */
  private void add()
  {
    String selection = controller.timeUnitChoiceBox.getSelectionModel().getSelectedItem();
    String time = controller.timeTextField.getText();
    time = time.trim();
    String invalidStyle = "-fx-text-box-border: red ; -fx-focus-color: red ;";
    
    boolean validTime = validateTimeUserInput(time, selection);
    if (validTime == false)
    {
      controller.timeTextField.setStyle(invalidStyle); 
      return;
    }
    controller.timeTextField.setStyle(null);
    
    // Converts the typed value to nanoseconds by its unit, e.g. "2.5" in mS gives 2.5e6, and
    // "0:01:30" in hms gives 90 s, then 9e10.
    double time_nS;
    if (selection.equals("hms"))
    {
      time_nS = hms_to_seconds(time);
      time_nS *= 1e9;
    }
    else
    {
      time_nS = Double.parseDouble(time);
      if (selection.equals("nS") == false)
      {
        if (selection.equals("uS"))
        {
          time_nS *= 1e3;
        }
        else if(selection.equals("mS"))
        {
          time_nS *= 1e6;
        }
        else if(selection.equals("S"))
        {
          time_nS *= 1e9;
        }
      }
    }
    
    // A time below the start or above the end of the recording is rejected with the same red
    // marking as a badly formatted one.
    if (time_nS < minTime_nS)
    {
      controller.timeTextField.setStyle(invalidStyle);
      return;
    }
    controller.timeTextField.setStyle(null);
    
    if (time_nS > maxTime_nS)
    {
      controller.timeTextField.setStyle(invalidStyle);
      return;
    } 
    controller.timeTextField.setStyle(null);
    
    
    // A time within a relative tolerance of 0.001 of either bound (checked with Utilities.eq on
    // the ratio) is snapped to that bound's record number instead of being converted.
    boolean timeIsMin = false;
    boolean timeIsMax = false;
    // A bound of 0 is skipped to avoid dividing by zero, so a time of 0 against a zero start is
    // converted rather than snapped.
    if (minTime_nS != 0)
    {
      double minRatio = time_nS / minTime_nS;
      if (Utilities.eq(minRatio, 1, 0.001))
      {
        timeIsMin = true;
      }
    }
    if (maxTime_nS != 0)
    {
      double maxRatio = time_nS / maxTime_nS;
      if (Utilities.eq(maxRatio, 1, 0.001))
      {
        timeIsMax = true;
      }
    }
    
    // An end record number of -1 marks a single-point annotation; only the start is ever set here.
    long startRecordNumber = -1;
    long endRecordNumber = -1;
    if((timeIsMin == false) && (timeIsMax == false))
    {
      SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
      long samplePeriod_nS = sourceDetails[0].samplePeriod_nS;
      // The same time is passed as start and end; only the start result is used.
      long[] recNos = timesToRecNos(time, time, samplePeriod_nS, selection);
      startRecordNumber = recNos[0];
      endRecordNumber = -1;
    }
    else
    {
      long[] rangeRecNos = timeline2dCanvas.getFullRecordRange();
      if(timeIsMin == true)
      {
        startRecordNumber = rangeRecNos[0];
      }
      if (timeIsMax == true)
      {
        startRecordNumber = rangeRecNos[1];
      }
    }
    
    String title = controller.titleTextField.getText().trim();
    if (title.isEmpty())
    {
      controller.titleTextField.setStyle(invalidStyle);
      return;
    }
    controller.titleTextField.setStyle(null);
    // Defaults to a comment; the annotation radio button switches the type.
    AnnotationTypes  annoType = AnnotationTypes.COMMENT;
    boolean isAnnotation = controller.annotationRadioButton.isSelected();
    if(isAnnotation == true)
    {
      annoType = AnnotationTypes.ANNOTATION;
    }
    // The title becomes the single annotation-text line and the whole text area the single
    // addition-text entry.
    AnnotationTextField annotationTextField = new AnnotationTextField();
    List<String>textList = new ArrayList<String>();
    textList.add(title);
    String addText = controller.addTextArea.getText();
    List<String>addTextList = new ArrayList<String>();
    addTextList.add(addText);
    annotationTextField.setAnnotationText(textList);
    annotationTextField.setAdditionText(addTextList);
    
    Annotation  anno = new Annotation(annoType, startRecordNumber, endRecordNumber, annotationTextField);
    // The new annotation goes straight into the shared global list; the dialog stays open so
    // several can be added in turn.
    Globals.annotations.add(anno);
    
    annotationsTabPaneContextMenu.setTimeUnitsPreviousSelection(selection);
  }
  
  private void close()
  {
    hide();
  }
  
  /**
   * Accepts a non-empty string without spaces. For hms it needs exactly two colons, e.g. "1:02:03"
   * passes and "1:02" fails. Any other unit needs a value Double.parseDouble accepts.
   */
  private boolean validateTimeUserInput(String time, String selection)
  {
    if (time == null || time.isEmpty() || time.contains(" "))
    {
      return false;
    }
    if (selection.equals("hms"))
    {     
      int colonCount = 0;
      for (int index = time.indexOf(":"); index >= 0; index = time.indexOf(":", index + 1)) 
      {
        colonCount++;
      }
      if (colonCount != 2)
      {
        return false;
      }
    }
    else // all time units except hour/minute/second format
    {
      try
      {
        Double.parseDouble(time);
      }
      catch(NumberFormatException exception)
      {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Order matters: initialise creates the controller, addListeners needs it, and the second
   * initialSelection fires its event after the unit handler exists, so the labels show the
   * remembered unit.
   */
  public void show()
  {
    initialise();
    addListeners();
    initialSelection();
    stage.show();
  }
  
  public void hide()
  {
    stage.hide();
  }
  
  /**
   * Returns -1 when the text fails hms validation. The hour field may carry a day count before a
   * "d", e.g. "2d3:00:10.5" gives 2·86400 + 3·3600 + 10.5 = 183610.5 s. Hours and minutes must be
   * integers; seconds may have a fraction.
   */
  private double hms_to_seconds(String time)
  {
    boolean ok = validateTimeUserInput(time, "hms");
    if (ok == false)
    {
      return -1;
    }
         
    int colon1stIndex = time.indexOf(":");
    int colon2ndIndex = time.indexOf(":", colon1stIndex + 1);
    if((colon1stIndex == -1) || (colon2ndIndex == 1))
    {
      return -1;
    }

    double numberSecs = 0;
    String hr = time.substring(0, colon1stIndex);
    String min = time.substring(colon1stIndex + 1, colon2ndIndex);
    String sec = time.substring(colon2ndIndex + 1);
    if(hr.contains("d"))
    {
      String days = hr.substring(0, hr.indexOf("d"));
      String hrs = hr.substring(hr.indexOf("d") + 1);
      hrs = hrs.trim();
      int daysInt = Integer.parseInt(days);
      int hrsInt = Integer.parseInt(hrs);
      numberSecs += 86400 * daysInt;
      numberSecs += 3600 * hrsInt;
    }
    else
    {
      int hrsInt = Integer.parseInt(hr);   
      numberSecs += 3600 * hrsInt;
    }
    int minInt = Integer.parseInt(min);
    numberSecs += 60 * minInt;
    double secsDbl = Double.parseDouble(sec);
    numberSecs += secsDbl;   
    
    return numberSecs;
 }
  
  /**
   * Multiplies both record numbers by the sample period, then scales to the unit. Fractional units
   * use the xAxisTimePrecision property as the number of decimals, e.g. 1000000 nS in uS with
   * precision 3 gives "1000.000". An unrecognised unit leaves both entries null.
   */
  private String[] recNosToTimes(long startRecNum, long endRecNum, long samplePeriod_nS, String timeUnits)
  {
    String[] retVal = new String[2];
    long minTime_nS = startRecNum * samplePeriod_nS;
    long maxTime_nS = endRecNum * samplePeriod_nS;
    
    if (timeUnits.equals("nS"))
    {
      retVal[0] = String.valueOf(minTime_nS);
      retVal[1] = String.valueOf(maxTime_nS);
    }
    else if (timeUnits.equals("uS"))
    {
      double s_uS = minTime_nS / 1000.0;
      double e_uS = maxTime_nS / 1000.0;
      int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();
      String formatter = "%." + xAxisPrecision + "f";
      retVal[0] = String.format(formatter, s_uS);
      retVal[1] = String.format(formatter, e_uS);
    }
    else if (timeUnits.equals("mS"))
    {
      double s_uS = minTime_nS / 1000000.0;
      double e_uS = maxTime_nS / 1000000.0;
      int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();
      String formatter = "%." + xAxisPrecision + "f";
      retVal[0] = String.format(formatter, s_uS);
      retVal[1] = String.format(formatter, e_uS);
    }
    else if (timeUnits.equals("S"))
    {
      double s_uS = minTime_nS / 1e9;
      double e_uS = maxTime_nS / 1e9;
      int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();
      String formatter = "%." + xAxisPrecision + "f";
      retVal[0] = String.format(formatter, s_uS);
      retVal[1] = String.format(formatter, e_uS);
    }
    else if (timeUnits.equals("hms"))
    {
      retVal = recNosToTimes_hms(startRecNum, endRecNum, samplePeriod_nS);
    }
    
    return retVal;
  }
  
  /**
   * The exact hms text comes from TimeFormatRecord, configured with the sample period as its time
   * base, HH:MM:SS output, the app's precision and x-axis mode, and the record numbers passed as
   * nanosecond values.
   */
  private String[] recNosToTimes_hms(long startRecNum, long endRecNum, long samplePeriod_nS)
  {
    TimeFormatRecordOptions timeFormatRecordOptions = new TimeFormatRecordOptions();
    timeFormatRecordOptions.setTimeBase_nS(samplePeriod_nS);
    timeFormatRecordOptions.setFractionDigits(AppProperties.getInstance().getxAxisTimePrecision());
    TimeFormatRecord tfr = new TimeFormatRecord(timeFormatRecordOptions);
    tfr.setUseHHMMSS(true);
    tfr.setxAxisMode(AppProperties.getInstance().getxAxisMode());
    TimeUnit.TimeUnits timeUnits = TimeUnit.TimeUnits.NANOSECONDS;
    tfr.setValues(timeUnits, startRecNum, endRecNum);
    String[] fStrings = tfr.getFormattedStrings();
    return fStrings;
  }
  
  /**
   * Converts both times to nanoseconds, then maps each by its share of the full span: with range
   * [0, 1000] and a 1000 nS period the span is 1e6 nS, so 500000 nS gives fraction 0.5 and record
   * 500. The cast to long truncates. Returns null if either hms time is invalid.
   */
  private long[] timesToRecNos(String startTime, String endTime, long samplePeriod_nS, String timeUnits)
  {
    double sTime_nS = 0;
    double eTime_nS = 0;
    
    if (timeUnits.equals("nS"))
    {
      sTime_nS = Double.parseDouble(startTime);
      eTime_nS = Double.parseDouble(endTime);
    }
    else if (timeUnits.equals("uS"))
    {
      sTime_nS = 1000.0 * Double.parseDouble(startTime);
      eTime_nS = 1000.0 * Double.parseDouble(endTime);
    }
    else if (timeUnits.equals("mS"))
    {
      sTime_nS = 1e6 * Double.parseDouble(startTime);
      eTime_nS = 1e6 * Double.parseDouble(endTime);
    }
    else if (timeUnits.equals("S"))
    {
      sTime_nS = 1e9 * Double.parseDouble(startTime);
      eTime_nS = 1e9 * Double.parseDouble(endTime);
    }
    else if (timeUnits.equals("hms"))
    {
      double startTimeSeconds = hms_to_seconds(startTime);
      if(startTimeSeconds == -1)
      {
        return null;
      }
      double endTimeSeconds = hms_to_seconds(endTime);
      if(endTimeSeconds == -1)
      {
        return null;
      }
      sTime_nS = 1e9 * startTimeSeconds;
      eTime_nS = 1e9 * endTimeSeconds;
    }
    
    long[] rangeRecNos = timeline2dCanvas.getFullRecordRange();
    long startRecNo = rangeRecNos[0];
    long endRecNo = rangeRecNos[1];
    
    double recNoRange = (double) (endRecNo - startRecNo);    
    double maxTime_nS = (double) (recNoRange * samplePeriod_nS);   
    double sf = sTime_nS / maxTime_nS;
    long sRecNo = (long) (recNoRange * sf);   
    double ef = eTime_nS / maxTime_nS;
    long eRecNo = (long) (recNoRange * ef);
    
    long[] retVal = new long[2];
    retVal[0] = sRecNo;
    retVal[1] = eRecNo;
    return retVal;
  }
}
