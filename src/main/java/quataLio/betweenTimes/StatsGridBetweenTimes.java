/*
 * Runs a dialog that lets the user add a statistics-grid row covering a chosen time span of the
 * timeline. show() loads the FXML window, fills the units choice and computes the full data range
 * from the timeline canvas's record range and the first source's sample period, caching that range
 * formatted in every unit. Add converts the typed start and end to nanoseconds, checks format,
 * order and range, maps them to record numbers and hands an annotation to the stats grid
 * controller, refusing a duplicate time pair or label. While the toolbar start/stop toggle is
 * selected, a timer refreshes the range labels so they follow live streaming; hide() stops the
 * timer and detaches the toggle listener.
 */
package quataLio.betweenTimes;

import ElraVio.FXChart2d;

import quataLio.CellDataBase;
import quataLio.RegionCellData;
import quataLio.StatsGridContextMenu;
import quataLio.StatsGridController;

import annotations.AnnotationTypes;

import application.ChartWindowController;
import application.Globals;

import dataSource.SourceDetails;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.AppProperties;

import src.com.quarch.utils.TimeFormatRecord;
import src.com.quarch.utils.TimeFormatRecordOptions;
import src.com.quarch.utils.TimeUnit;
import src.com.quarch.utils.javafx.QAnimationTimer;
import src.com.quarch.utils.pairs.StringPair;

/**
 * Listens to the toolbar start/stop toggle's selected property. Each instance keeps its own list
 * of added ranges, so row ids and default labels continue across repeated show() calls on the same
 * object.
 */
public class StatsGridBetweenTimes implements ChangeListener<Boolean>
{
    /**
     * Supplies the full record range and source details from which all range limits and record
     * numbers are derived.
     */
    private FXChart2d timeline2dCanvas;
    private StatsGridController statsGridController;
    /**
     * Remembers the last units used, through its previous-selection getter and setter, so the next
     * dialog opens in them.
     */
    private StatsGridContextMenu statsGridContextMenu;

    private Stage stage;
    /**
     * Set from the FXML loader in initialise(); every handler reads the dialog controls through
     * it.
     */
    private StatsGridBetweenTimesController controller;

    /**
     * Full range limits in nanoseconds (record number times sample period), rewritten on every
     * range recompute including each streaming timer tick; add() checks typed times against them.
     */
    private long minTime_nS;
    private long maxTime_nS;

    /**
     * Ranges already added through this object; its size becomes the next row id and default label
     * suffix, and it backs both duplicate checks.
     */
    private List<BetweenTimesRow> betweenTimesRows;

    /**
     * Maps each unit key ("nS", "uS", "mS", "S", "hms") to the formatted full range in that unit,
     * so a unit change can tell whether the fields still hold an untouched full range.
     */
    private Map<String, StringPair> initialMinMaxTimes;

    /**
     * Recreated on each initialise(); runs only while streaming so the displayed range follows
     * incoming data.
     */
    private QAnimationTimer streamingDisplayUpdateTimer;


    ////////////////////////////////////////////////////////////////////////////////////////////

    public StatsGridBetweenTimes(ChartWindowController chartWindowController,
        StatsGridController statsGridController, StatsGridContextMenu statsGridContextMenu)
    {
        this.timeline2dCanvas = chartWindowController.getTimelineCanvas();
        this.statsGridController = statsGridController;
        this.statsGridContextMenu = statsGridContextMenu;

        this.betweenTimesRows = new ArrayList<BetweenTimesRow>();
        this.initialMinMaxTimes = new HashMap<String, StringPair>(); 
    }

    /**
     * Order matters: initialise() builds the stage and controller, addListeners() attaches the
     * handlers, and only then does initialSelection() fire the units action so restored units
     * rewrite the range and fields.
     */
    public void show()
    {
        initialise();
        addListeners();
        initialSelection();

        stage.show();
    }

    /**
     * Also reached from the window close request and the Close button; show() builds a new stage
     * each time, so this one is just hidden.
     */
    public void hide()
    {
        stage.hide();

        // stop streaming updates and detach from start/stop button while hidden
        streamingDisplayUpdateTimer.stop();
        Globals.chartWindowGardaNix.getBtnStartStop().getButton().selectedProperty().removeListener(this);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////

    private void initialise()
    {
        URL url = getClass().getResource("StatsGridBetweenTimes.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader();

        // Only set when none is configured, so a default loader already in place is not replaced.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());

        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try
        {
            // Loading from the stream with the location also set lets relative references in the
            // FXML resolve against the file's location.
            AnchorPane root = (AnchorPane)fxmlLoader.load(url.openStream());
            Scene scene = new Scene(root);

            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("Statistics Range Selection");
            stage.setScene(scene);
            // Owned by the main window, so it stays above it and closes along with it.
            stage.initOwner(Globals.primaryStage);

            stage.setResizable(false);

            // Closing from the window frame goes through hide() so the timer and toggle listener
            // are released as well.
            stage.setOnCloseRequest(new EventHandler<WindowEvent>()
            {
                @Override
                public void handle(WindowEvent event)
                {
                    hide();
                }
            });
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // On load failure no controller is fetched and the rest of the setup is skipped.
            return;
        }

        // get the controller for the scene
        controller = (StatsGridBetweenTimesController)fxmlLoader.getController();

        ////////////////////////////////

        // populate cbTimeFormat
        controller.cbTimeFormat.getItems().addAll("nS", "uS", "mS", "S", "hms");

        // set initial selection
        initialSelection();

        // initialise and display calculated min,max time
        String units = "nS";
        // Fields start at the full range in nanoseconds; if previous units are restored, the fired
        // action in show() rewrites them afterwards.
        boolean setStartEndTimeTextFields = true;
        initialiseMinMaxTimes(units, setStartEndTimeTextFields);
        
        // initialise text control
        initialiseText();

        // initialise timer for streaming time updates
        if(streamingDisplayUpdateTimer != null)
        {
            // A timer from an earlier show() is stopped before being replaced so it does not keep
            // ticking unreferenced.
            streamingDisplayUpdateTimer.stop();
        }
        initialiseTimer();
        
        // handle start stop events
        ToggleButton toolbarStartStopBtn = Globals.chartWindowGardaNix.getBtnStartStop().getButton();
        // Removing before adding keeps repeated show() calls from registering this listener more
        // than once, since JavaFX properties accept duplicate registrations.
        toolbarStartStopBtn.selectedProperty().removeListener(this);
        toolbarStartStopBtn.selectedProperty().addListener(this);

        // get initial state and start timer if button already selected
        int streamState = Globals.chartWindowGardaNix.getBtnStartStop().getState();
        // A state of 1 is treated as already streaming; no toggle event will arrive for a toggle
        // that is already selected, so the timer is started here.
        if(streamState == 1)
        {
            streamingDisplayUpdateTimer.start();
        }

    }
    
    private void addListeners()
    {
        // Switching units rewrites the range labels and fields in the new units and refreshes the
        // per-unit cache.
        controller.cbTimeFormat.setOnAction((event) ->
        {
            String selection = controller.cbTimeFormat.getSelectionModel().getSelectedItem();

            // calculate min / max times in new units
            boolean setStartEndTimeTextFields = true;
            initialiseMinMaxTimes(selection, setStartEndTimeTextFields);

            // if min, max times showing in the current text fields
            // then update current text fields with the min, max times in the current units
            StringPair minmaxTimes = initialMinMaxTimes.get(selection);
            String minTime = minmaxTimes.getKey();
            String maxTime = minmaxTimes.getValue();

            boolean isInitialMinMaxSelection = false; 
            Iterator<Map.Entry<String, StringPair>> it = initialMinMaxTimes.entrySet().iterator();
            while (it.hasNext()) 
            {
                Map.Entry<String, StringPair> entry = it.next();
                StringPair initialMinMax = entry.getValue();

                if((controller.tfStartTime.getText().equals(initialMinMax.getKey())) && 
                    (controller.tfEndTime.getText().equals(initialMinMax.getValue())))
                {
                    isInitialMinMaxSelection = true;
                    break;
                }
            }

            if(isInitialMinMaxSelection)
            {
                controller.tfStartTime.setText(minTime);
                controller.tfEndTime.setText(maxTime);
            }
        });

        controller.btnAdd.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                add();
            }
        });
        
        controller.btnClose.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                close();
            }
        });
    }
    
    

    /**
     * With no remembered units the choice just selects "nS", matching the fields initialise()
     * filled; otherwise it selects the remembered units and fires the action explicitly so the
     * handler converts range and fields. During initialise() the handler from addListeners() is
     * not attached yet, so only the call from show() converts anything.
     */
    private void initialSelection()
    {
        if(statsGridContextMenu.getStatsGridBetweenTimesPreviousSelection() == null)
        {
            controller.cbTimeFormat.getSelectionModel().select("nS");
        }
        else
        {
            controller.cbTimeFormat.getSelectionModel().select(statsGridContextMenu.getStatsGridBetweenTimesPreviousSelection());
            
            // force perform onAction now so the start,end times are initialised based on current selection
            controller.cbTimeFormat.fireEvent(new ActionEvent());
        }
    }
    
    /**
     * Recomputes the full range from the canvas and caches it formatted in all five units; passing
     * false, as the streaming timer does, updates only the labels so typed values survive. E.g.
     * records 100..200 at 1000 nS give 100000..200000 nS, shown as "100.000".."200.000" in uS at
     * precision 3.
     */
    private void initialiseMinMaxTimes(String selection, boolean setStartEndTimeTextFields)
    {
        // set min, max times on axis
        long[] rangeRecNos = timeline2dCanvas.getFullRecordRange();
        // Only index 0 is read, so at least one source must be present and its sample period
        // stands for all.
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        long dt_nS = sourceDetails[0].samplePeriod_nS;

        long minRecNo = rangeRecNos[0];
        long maxRecNo = rangeRecNos[1];

        // clear map of initial min max time
        // needed because can be updated during live streaming
        this.initialMinMaxTimes.clear();
        // calculate initial min, max times in estimated display units
        // is hash map to cache min,max time value for initial state
        // purpose is to check if they are in the initial min, max so can update if units changed
        String[] minmaxTimes = recNosToTimes(minRecNo, maxRecNo, dt_nS, "nS");
        this.initialMinMaxTimes.put("nS", new StringPair(minmaxTimes[0], minmaxTimes[1]));
        minmaxTimes = recNosToTimes(minRecNo, maxRecNo, dt_nS, "uS");
        this.initialMinMaxTimes.put("uS", new StringPair(minmaxTimes[0], minmaxTimes[1]));
        minmaxTimes = recNosToTimes(minRecNo, maxRecNo, dt_nS, "mS");
        this.initialMinMaxTimes.put("mS", new StringPair(minmaxTimes[0], minmaxTimes[1]));
        minmaxTimes = recNosToTimes(minRecNo, maxRecNo, dt_nS, "S");
        this.initialMinMaxTimes.put("S", new StringPair(minmaxTimes[0], minmaxTimes[1]));
        minmaxTimes = recNosToTimes(minRecNo, maxRecNo, dt_nS, "hms");
        this.initialMinMaxTimes.put("hms", new StringPair(minmaxTimes[0], minmaxTimes[1]));

        // store min, max times for validation purposes
        this.minTime_nS = minRecNo * dt_nS;
        this.maxTime_nS = maxRecNo * dt_nS;

        // get min max times for current selection
        StringPair minmaxTimeSelection = initialMinMaxTimes.get(selection);
        String minTime = minmaxTimeSelection.getKey();
        String maxTime = minmaxTimeSelection.getValue();

        controller.labelMinTime.setText(minTime);
        controller.labelMaxTime.setText(maxTime);

        // setup start,end text fields
        if(setStartEndTimeTextFields)
        {
            controller.tfStartTime.setText(minTime);
            controller.tfEndTime.setText(maxTime);
        }
    }

    /**
     * Default label is "Range" plus the number of rows already added, e.g. "Range0" on first use
     * and "Range2" after two adds.
     */
    private void initialiseText()
    {
        int rowIndexCounter = betweenTimesRows.size();
        String text = "Range" + rowIndexCounter;
        controller.tfText.setText(text);
    }

    /**
     * Each tick recomputes the range in the currently selected units without touching the
     * start/end fields.
     */
    private void initialiseTimer()
    {
        streamingDisplayUpdateTimer = new QAnimationTimer(1)
        {
            @Override
            public void handleUpdate(long now_nS)
            {
                String selection = controller.cbTimeFormat.getSelectionModel().getSelectedItem();

                boolean setStartEndTimeTextFields = false;
                initialiseMinMaxTimes(selection, setStartEndTimeTextFields);
            }
        };
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private void add()
    {
        // Input is rejected in stages, each marking the offending field red and returning: format,
        // then sign and order, then data range; a later stage clears a highlight an earlier stage
        // set.
        String selection = controller.cbTimeFormat.getSelectionModel().getSelectedItem();

        String startTime = controller.tfStartTime.getText();
        String endTime = controller.tfEndTime.getText();

        // Trimming allows surrounding spaces, and a comma decimal separator, as String.format may
        // put into the range fields under some locales, is turned into a dot for
        // Double.parseDouble.
        startTime = startTime.trim().replace(',', '.');
        endTime = endTime.trim().replace(',', '.');

        // check we have input for start, end times
        boolean validStartTime = validateUserInput(startTime, selection);
        if(!validStartTime)
        {
            controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return;
        }
        else
        {
            controller.tfStartTime.setStyle(null);
        }

        boolean validEndTime = validateUserInput(endTime, selection);
        if(!validEndTime)
        {
            controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return;
        }
        else
        {
            controller.tfEndTime.setStyle(null);
        }

        double startTimeNS = 0.0;
        double endTimeNS = 0.0;

        // hms input is converted through seconds; other units scale by powers of 1000 with nS
        // taken as is, e.g. 2.5 in mS becomes 2500000.0 nS.
        if(selection.equals("hms"))
        {
            startTimeNS = hms_to_seconds(startTime);
            endTimeNS   = hms_to_seconds(endTime);

            startTimeNS *= 1e9;
            endTimeNS   *= 1e9;
        }
        else
        {
            startTimeNS = Double.parseDouble(startTime);
            endTimeNS   = Double.parseDouble(endTime);

            if(!selection.equals("nS"))
            {
                if(selection.equals("uS"))
                {
                    startTimeNS *= 1000.0;
                    endTimeNS   *= 1000;
                }
                else if(selection.equals("mS"))
                {
                    startTimeNS *= 1000000.0;
                    endTimeNS   *= 1000000.0;
                }
                else if(selection.equals("S"))
                {
                    startTimeNS *= 1000000000.0;
                    endTimeNS   *= 1000000000.0;
                }
            }
        }
        
        // check goes to min, max of waveform
        boolean startIsMin = false;
        boolean endIsMax = false;
        
        // Typed values within 0.1% of a range end count as that end, so rounded full-range values
        // pass the range check; the zero guard avoids dividing by a zero limit. E.g. minTime_nS
        // 2000000 and input 1999000 give ratio 0.9995, so startIsMin is true and the value is
        // accepted although below the minimum.
        if(minTime_nS != 0)
        {
            double s = (double)startTimeNS / (double)minTime_nS;
            // e.g. could be 0.99999 in rounding
            if(Math.abs(s-1.0) < 0.001)
                startIsMin = true;
        }
        if(maxTime_nS != 0)
        {
            double e = (double)endTimeNS / (double)maxTime_nS;
            // e.g. could be 0.99999 in rounding
            if(Math.abs(e-1.0) < 0.001)
                endIsMax = true;
        }
        
        // check we have no -ve parts
        if((startTimeNS < 0) || (startTimeNS >= endTimeNS))
        {
            // Equal start and end are refused as well as reversed ones, and the start field is
            // marked in both cases.
            controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return;
        }
        else
        {
            controller.tfStartTime.setStyle(null);
        }
        
        if(endTimeNS < 0)
        {
            controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return;
        }
        else
        {
            controller.tfEndTime.setStyle(null);
        }

        // check they are within range of current data
        if(!startIsMin)
        {
            // The range check is skipped for a value already matched to an end by the tolerance
            // test above.
            if((startTimeNS < minTime_nS) || (startTimeNS > maxTime_nS))
            {
                controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
                return;
            }
        }
        // clear any previous error highlighting
        controller.tfStartTime.setStyle(null);

        if(!endIsMax)
        {
            if((endTimeNS < minTime_nS) || (endTimeNS > maxTime_nS))
            {
                controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
                return;
            }
        }
        // clear any previous error highlighting
        controller.tfEndTime.setStyle(null);

        // Only the first source's sample period is used for the record mapping.
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        long samplePeriod_nS = sourceDetails[0].samplePeriod_nS;

        // Truncates fractional nanoseconds; these truncated values are what the duplicate-time
        // check compares.
        long startTime_nS = (long)startTimeNS;
        long endTime_nS = (long)endTimeNS;

        // Record numbers are derived again from the cleaned strings and units, not from the
        // doubles above.
        long[] startEndRecNos = timesToRecNos(startTime, endTime, samplePeriod_nS, selection);

        // store time units selected for next time dialog used
        statsGridContextMenu.setStatsGridBetweenTimesPreviousSelection(selection);

        // add row to stats grid
        String text = controller.tfText.getText();
        // The units were remembered above even if this row is then refused as a duplicate; the
        // boolean result is ignored here, so a refusal shows only as red fields.
        addTimeRangeRow(startTime_nS, endTime_nS, startEndRecNos[0], startEndRecNos[1], text);
    }

    private void close()
    {
        hide();
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////

    private boolean validateUserInput(String time, String selection)
    {
        // Format check only: null, empty or containing a space fails; for hms exactly two colons
        // are required and the parts are parsed later, otherwise anything Double.parseDouble
        // accepts passes, including "1e3".
        if((time == null) || (time.isEmpty()))
        {
            return false;
        }
        else
        {
            if(time.contains(" "))
            {
                return false;
            }

            if(selection.equals("hms"))
            {
                int colonCount = 0;

                int index = time.indexOf(":");
                while(index >= 0)
                {
                    colonCount++;
                    index = time.indexOf(":", index+1);
                }

                if(colonCount != 2)
                {
                    return false;
                }
            }
            else
            {
                try
                {
                    Double.parseDouble(time);
                }
                catch(NumberFormatException e)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Accepts an optional day prefix, e.g. "1d02:03:04.5" gives 86400 + 7200 + 180 + 4.5 = 93784.5
     * and "01:30:00" gives 5400; returns -1 when validation fails. Hours and minutes must be
     * integers, and a non-numeric part throws NumberFormatException to the caller.
     */
    private double hms_to_seconds(String time)
    {
        boolean ok = validateUserInput(time, "hms");
        if(!ok)
            return -1;

        int colon1stIndex = time.indexOf(":");
        int colon2ndIndex = time.indexOf(":", colon1stIndex+1);
        if((colon1stIndex == -1) || (colon2ndIndex == 1))
            return -1;

        double numberSecs = 0.0;

        String hr = time.substring(0, colon1stIndex);
        String min = time.substring(colon1stIndex+1, colon2ndIndex);
        String sec = time.substring(colon2ndIndex+1);

        // A "d" in the hour part splits it into a day count before it and hours after it.
        if(hr.contains("d"))
        {
            String days = hr.substring(0, hr.indexOf("d"));
            String hrs  = hr.substring(hr.indexOf("d")+1);
            hrs = hrs.trim();

            int daysInt = Integer.parseInt(days);
            int hrsInt = Integer.parseInt(hrs);
            numberSecs += (double)(daysInt * 60 *60 * 24);
            numberSecs += (double)(hrsInt * 60 *60);
        }
        else
        {
            int hrsInt = Integer.parseInt(hr);
            numberSecs += (double)(hrsInt * 60 *60);
        }

        int minInt = Integer.parseInt(min);
        numberSecs += (double)(minInt * 60);

        double secsDbl = Double.parseDouble(sec);
        numberSecs += secsDbl;

        return numberSecs;
    }

    /**
     * Formats a record range in the given units; uS, mS and S use the configured x-axis precision
     * as fraction digits, and an unrecognised units key leaves both entries null.
     */
    private String[] recNosToTimes(long startRecNum, long endRecNum, long samplePeriod_nS, String timeUnits)
    {
        String[] retVal = new String[2];

        long minTime_nS = startRecNum * samplePeriod_nS;
        long maxTime_nS = endRecNum * samplePeriod_nS;

        if(timeUnits.equals("nS"))
        {
            retVal[0] = String.valueOf(minTime_nS);
            retVal[1] = String.valueOf(maxTime_nS);
        }
        else if(timeUnits.equals("uS"))
        {
            double s_uS = (double)minTime_nS / 1000.0;
            double e_uS = (double)maxTime_nS / 1000.0;

            int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();
            String formatter = "%." + xAxisPrecision + "f";

            retVal[0] = String.format(formatter, s_uS);
            retVal[1] = String.format(formatter, e_uS);
        }
        else if(timeUnits.equals("mS"))
        {
            double s_uS = (double)minTime_nS / 1000000.0;
            double e_uS = (double)maxTime_nS / 1000000.0;

            int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();
            String formatter = "%." + xAxisPrecision + "f";

            retVal[0] = String.format(formatter, s_uS);
            retVal[1] = String.format(formatter, e_uS);
        }
        else if(timeUnits.equals("S"))
        {
            double s_uS = (double)minTime_nS / 1000000000.0;
            double e_uS = (double)maxTime_nS / 1000000000.0;

            int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();
            String formatter = "%." + xAxisPrecision + "f";

            retVal[0] = String.format(formatter, s_uS);
            retVal[1] = String.format(formatter, e_uS);
        }
        else if(timeUnits.equals("hms"))
        {
            // hms formatting works from record numbers, not from the nanosecond values computed
            // above.
            retVal = recNosToTimes_hms(startRecNum, endRecNum, samplePeriod_nS);
        }

        return retVal;
    }

    /**
     * Delegates to TimeFormatRecord set up with the sample period as time base, HH:MM:SS output,
     * the configured precision and x-axis mode; the record numbers themselves are passed as the
     * values.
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
     * Maps typed times to record numbers as a fraction of the full record span, which reduces to
     * time divided by sample period, truncated. E.g. a span of 0..1000 records at 10 nS gives
     * maxTime_nS 10000, so 2500 nS gives fraction 0.25 and record 250.
     */
    private long[] timesToRecNos(String startTime, String endTime, long samplePeriod_nS, String timeUnits)
    {
        long[] retVal = new long[2];

        double sTime_nS = 0.0;
        double eTime_nS = 0.0;

        if(timeUnits.equals("nS"))
        {
            sTime_nS = Double.parseDouble(startTime);
            eTime_nS = Double.parseDouble(endTime);
        }
        else if(timeUnits.equals("uS"))
        {
            sTime_nS = 1000.0 * Double.parseDouble(startTime);
            eTime_nS = 1000.0 * Double.parseDouble(endTime);
        }
        else if(timeUnits.equals("mS"))
        {
            sTime_nS = 1000000.0 * Double.parseDouble(startTime);
            eTime_nS = 1000000.0 * Double.parseDouble(endTime);
        }
        else if(timeUnits.equals("S"))
        {
            sTime_nS = 1000000000.0 * Double.parseDouble(startTime);
            eTime_nS = 1000000000.0 * Double.parseDouble(endTime);
        }
        else if(timeUnits.equals("hms"))
        {
            // A -1 from hms_to_seconds marks failed validation; retVal is nulled so the method
            // returns null instead of record numbers.
            double startTimeSeconds = hms_to_seconds(startTime);
            if(startTimeSeconds == -1)
                retVal = null;

            double endTimeSeconds = hms_to_seconds(endTime);
            if(endTimeSeconds == -1)
                retVal = null;

            sTime_nS = 1000000000.0 * startTimeSeconds;
            eTime_nS = 1000000000.0 * endTimeSeconds;
        }

        if(retVal == null)
        {
            return retVal;
        }

        long[] rangeRecNos = timeline2dCanvas.getFullRecordRange();
        long startRecNo = rangeRecNos[0];
        long endRecNo = rangeRecNos[1];

        double recNoRange = (double)(endRecNo - startRecNo);
        double maxTime_nS = recNoRange * samplePeriod_nS;

        double sf = sTime_nS / maxTime_nS;
        long sRecNo = (long)((double)recNoRange * sf);

        double ef = eTime_nS / maxTime_nS;
        long eRecNo = (long)((double)recNoRange * ef);

        retVal[0] = sRecNo;
        retVal[1] = eRecNo;

        return retVal;
    }

    /**
     * Clears old highlights, refuses a row whose nanosecond pair or label already exists among
     * rows added here, then wraps the record range in an annotation and adds it to the stats grid
     * before recording it locally; returns false on refusal.
     */
    private boolean addTimeRangeRow(long startTime_nS, long endTime_nS, long startRecNo, long endRecNo, String text)
    {
        // clear any previous error highlighting
        controller.tfStartTime.setStyle(null);
        controller.tfEndTime.setStyle(null);
        controller.tfText.setStyle(null);

        // The id equals the position the row will take in betweenTimesRows.
        int id = betweenTimesRows.size();
        BetweenTimesRow betweenTimesRow = new BetweenTimesRow(id, startTime_nS, endTime_nS, startRecNo, endRecNo, text);

        // check it isnt same as already existing time pair
        boolean isRowTimes = isRowTimes(betweenTimesRow);
        if(isRowTimes)
        {
            controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return false;
        }

        // check it isnt same as already existing text
        boolean isRowText = isRowText(betweenTimesRow);
        if(isRowText)
        {
            controller.tfText.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
            return false;
        }

        AnnotationTypes annotationType = AnnotationTypes.ANNOTATION;
        BetweenTimesAnnotation annotation = new BetweenTimesAnnotation(annotationType, startRecNo, endRecNo, text);
        RegionCellData rcd = statsGridController.createRegionCellData(annotation);
        rcd.setRangeEndRecordNumber(endRecNo);

        // Flags the cell data as a user-defined time range, with its end record set explicitly
        // just above.
        rcd.setIsUserTimeRange(true);
        Map<String, CellDataBase> row = statsGridController.newRow(rcd, false);
        statsGridController.addRow(row);
        statsGridController.fullRefresh();

        // Appended only after the grid row is added, so later ids and duplicate checks include it.
        betweenTimesRows.add(betweenTimesRow);

        return true;
    }

    /**
     * Exact match on both truncated nanosecond bounds; overlapping or nearly equal ranges are
     * allowed.
     */
    private boolean isRowTimes(BetweenTimesRow betweenTimesRow)
    {
        for(int i=0 ; i<betweenTimesRows.size() ; i++)
        {
            BetweenTimesRow row = betweenTimesRows.get(i);
            if(betweenTimesRow.startTime_nS == row.startTime_nS)
            {
                if(betweenTimesRow.endTime_nS == row.endTime_nS)
                {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isRowText(BetweenTimesRow betweenTimesRow)
    {
        for(int i=0 ; i<betweenTimesRows.size() ; i++)
        {
            BetweenTimesRow row = betweenTimesRows.get(i);
            // Case-sensitive exact label match.
            if(betweenTimesRow.text.equals(row.text))
            {
                return true;
            }
        }

        return false;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
        Boolean newValue)
    {
        // Toolbar toggle selected starts the range refresh timer; deselected stops it.
        if(newValue)
        {
            streamingDisplayUpdateTimer.start();
        }
        else
        {
            streamingDisplayUpdateTimer.stop();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    class BetweenTimesRow
    {
        /**
         * Record of one added range, kept for ids and duplicate checks; times are truncated
         * nanoseconds and record numbers come from timesToRecNos.
         */
        public int id;
        public long startRecNo;
        public long endRecNo;
        public long startTime_nS;
        public long endTime_nS;
        public String text;

        public BetweenTimesRow(int id, long startTime_nS, long endTime_nS, long startRecNo,
            long endRecNo, String text)
        {
            this.id = id;
            this.startTime_nS = startTime_nS;
            this.endTime_nS = endTime_nS;
            this.startRecNo = startRecNo;
            this.endRecNo = endRecNo;
            this.text = text;
        }
    }

}
