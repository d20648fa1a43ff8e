/*
 * Builds and maintains a JavaFX table of per-region statistics for the channels of a stream
 * source: one row per annotation region plus a start-of-data row, and a Min, Max, Mean and RMS
 * column per channel, with an Energy column for power channels. initBasicGUI must run first; it
 * creates the column tree menu and starts a display timer. init then builds the columns and rows,
 * registers the listeners and starts a background thread that reads data for queued region
 * requests. Region changes queue read requests, and each completed read writes the region's
 * statistics into its row and flags a table refresh for the timer. Channel additions also reach
 * the table through the timer, by way of tableCommandQ. The same rows can be exported through the
 * CSVIOif methods to a string, the clipboard or one or more files.
 */
package quataLio;

import Channels.ChannelInfoRecord;

import quataLio.betweenTimes.BetweenTimesCellDataBaseComparator;
import quataLio.betweenTimes.StatsGridBetweenTimes;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import application.ChartWindowController;
import application.Globals;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;
import csvUtils.CSVSave;

import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDetails;
import dataSource.StreamSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import properties.AppProperties;
import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.StatsGridProperties;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.UnitsFormatRecord;
import src.com.quarch.utils.javafx.QAnimationTimer;

// @formatter:off
/**
 * Contents: User interface to stats grid
 */
// @formatter:on
public class StatsGridController implements CSVIOif
{
  /**
   * Joins group, name and statistic into column save keys and row map keys, e.g. makeKey("power",
   * "x", "Min") gives "power:x:Min"; properties keys use only the group and name parts.
   */
  public static final String keySeparator = ":";
  /**
   * Groups whose lower-cased name starts with this prefix get no columns when createColumns first
   * builds the grid.
   */
  private static final String ignoreGroup = "status";

  // FXMLLoader creates controls (and binds to properties like text, graph and items lists)
  // @formatter:off
  @FXML private BorderPane bpaneMain;
  
  /**
   * Each row is a map from column save key to cell: the keys "Region", "Region:Start",
   * "Region:End" and "Region:Text" all hold the row's RegionCellData, and every other key holds a
   * ValueCellData.
   */
  @FXML private TableView<Map<String, CellDataBase>> tvMainGrid;
  
  @FXML private MenuItem miExportToCSV;
  @FXML private MenuItem miRefresh;
  @FXML private MenuItem miSaveDefaultView;
  @FXML private MenuItem miClose;
  @FXML private MenuItem miCopy;
  
  @FXML private Label lblRowRegion;
  
  @FXML private HBox hbProgressField;
  @FXML private ProgressBar progressBar;
  @FXML private Label lbProgressText;
  @FXML private ToolBar tbToolbar;
//@formatter:on

  ObservableList<Map<String, CellDataBase>> gridDataList = FXCollections.observableArrayList();
  /**
   * Starts true, so the timer drains no column commands and queueReadRequest drops requests until
   * init has built the grid; clear sets it back to true.
   */
  AtomicBoolean suspendUpdates = new AtomicBoolean(true);
  QuataLio statsGridWindow = null; // parent
  DeviceChannels deviceChannels;
  Annotations annotations;
  private ObservableList<Annotation> obvAnnotationList;
  private final String regionString = "Region";
  private final String regionStringStart = "Start";
  private final String regionStringEnd = "End";
  private final String regionStringText = "Text";

  /**
   * Keyed by makeGNKey ("group name", space separated); each entry lists the statistic fields
   * whose columns were created for that channel.
   */
  private Map<String, List<String>> channelTrackingMap = new HashMap<>();
  /**
   * Set to a region row's start record number when that row is double-clicked (see
   * addTableHandlers); other code can listen to it.
   */
  public LongProperty userSelectedRecordNumber = new SimpleLongProperty(0);
  RecordNumberFormat recordNumberFormat = new RecordNumberFormat(0);

  private StreamSource streamSource;
  private StatsDataView dataView;
  /**
   * Datarange contains annotation range annotation data held on stats form
   */
  private DataRange dataRange = null;
  private BooleanProperty showProgressProperty = new SimpleBooleanProperty(false);
  private ListChangeListener<Annotation> annotationListListener;
  private ListChangeListener<ChannelInfoRecord> deviceChannelsListener;

  private QAnimationTimer displayUpdateTimer;

  /**
   * The device channel listener fills this queue and the display timer drains it, so column
   * changes reach the table on the timer's tick rather than inside the listener.
   */
  private Queue<DisplayCommand> tableCommandQ = new LinkedBlockingQueue<>();
  private CustomTableMenu customTableMenu;
  private CSVOptions csvOptions = new CSVOptions();
  /**
   * Set by completed data reads and by column visibility changes; the timer clears it with
   * getAndSet and refreshes once, so several requests between ticks cost a single sort and
   * refresh.
   */
  private AtomicBoolean requestTableRefresh = new AtomicBoolean(false);

  /**
   * Column visibility, per-channel statistics and units used by this grid: either the instance
   * passed to init or a deep copy of the application's stats grid properties.
   */
  private StatsGridProperties copyDefaultStatsGridProperties;

  private StatsGridContextMenu statsGridContextMenu;

  private EventHandler<MouseEvent> statsGridContextMenuMouseHandler;

  private StatsGridBetweenTimes statsGridBetweenTimes;

  /**
   * Holds the parent region column and its Start, End and Text children, so init can make Start
   * the default sort column.
   */
  private RegionGroup regionGroup = new RegionGroup();

  boolean chrisJVMMeoryCrashDebug = false;
  private int linesInThisLile = 0;
  private int fileLineCount = 0;
  private boolean useOneFile = false;

  /**
   * Must run before init, because init passes properties to customTableMenu, which is created
   * here. The timer started here is what applies queued column changes, table refresh requests and
   * progress state.
   */
  public void initBasicGUI()
  {
    initTable();

    // needs to be here as customTableMenu.columnContextMenu used in columns
    customTableMenu = new CustomTableMenu(tvMainGrid, 60.0);

    initProgressIndicator();

    lblRowRegion.setText("");

    // A full refresh resets value cells, re-queues user-set ranges and refreshes the data range.
    miRefresh.setOnAction(event -> fullRefresh());

    StatsGridController outerRef = this;
    miSaveDefaultView.setOnAction(new EventHandler<ActionEvent>()
    {
      @Override
      public void handle(ActionEvent event)
      {
        // Copies the current column visibility into this grid's properties first, so the
        // application defaults take the view as it is now shown.
        updateProperties(outerRef, copyDefaultStatsGridProperties);
        AppProperties.getInstance().getStatsGridProperties().setFrom(copyDefaultStatsGridProperties);
      }
    });

    miExportToCSV.setOnAction(event -> exportToCSV());

    miCopy.setText("Copy\tCtrl+");
    miCopy.setOnAction(event -> copyToClipboard());

    miClose.setOnAction(event -> statsGridWindow.stage.close());

    // The timer's handler is where the grid applies work queued by other threads and listeners:
    // display settings, progress text, channel columns and table refreshes.
    displayUpdateTimer = new QAnimationTimer(0.1)
    {
      @Override
      public void handleUpdate(long nowNS)
      {
        updateDislaySettings();
        lbProgressText.setText(recentProgressText);

        // With this debug flag set, a tick only syncs display settings and progress text; queued
        // column commands, table refreshes and progress visibility are left untouched.
        if (chrisJVMMeoryCrashDebug)
        {
          return;
        }
        DisplayCommand dc;

        // apply queued channel changes; only additions create columns
        while (!suspendUpdates.get() && (dc = tableCommandQ.poll()) != null)
        {
          if (dc.delete)
          {
            continue; // delete is disabled
          }
          else
          {
            addToGrid(dc.cir);
          }
        }
        // getAndSet clears the flag in the same step, so a request raised during refreshTable is
        // kept for the next tick.
        if (requestTableRefresh.getAndSet(false))
        {
          refreshTable();
        }

        // update progress bar
        hbProgressField.visibleProperty().set(showProgressProperty.get());
        // Progress visibility and text are written by the read thread through setShowProgress and
        // copied to the controls here, on the timer's tick.
        if (hbProgressField.visibleProperty().get())
        {
          lbProgressText.setText(recentProgressText);
        }
      }
    };
    displayUpdateTimer.start();

  }

  /**
   * Runs on every tick so changes to the application's update interval and value precision reach
   * the timer and every column without a restart. The interval is reset only when it differs. A
   * column's decimal format is replaced only when it has a units format record and its format
   * differs from the one built from the precision.
   */
  private void updateDislaySettings()
  {
    double updateIntervalS = AppProperties.getInstance().getDisplayUpdateInterval();
    if (!displayUpdateTimer.isSameTimeInterval(updateIntervalS))
    {
      displayUpdateTimer.setTimeInterval(updateIntervalS);
    }

    int valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();
    String valuePrecisionFormat = ScalableUnits.getFormatString(true, valuePrecision);
    // Only top-level columns are visited; every one is cast to StatsGridTableColumn, which holds
    // because createColumn and createdNestedRegionColumn make all columns of that type.
    for (TableColumn<Map<String, CellDataBase>, ?> col : tvMainGrid.getColumns())
    {
      StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> statsCol = (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) col;
      UnitsFormatRecord unitsFormatRecord = statsCol.getUnitsFormatRecord();
      if (unitsFormatRecord != null)
      {
        String currentFormat = unitsFormatRecord.getDecimalFormat();
        if (!valuePrecisionFormat.equals(currentFormat))
        {
          unitsFormatRecord.setDecimalFormat(valuePrecisionFormat);
        }
      }
    }
  }

  /**
   * Writes each top-level column's visibility into the matching statistic record of
   * statsGridProperties. The lookup goes by the column's properties key and then its stats key.
   * Columns whose channel has no entry are skipped. Channels with one statistic or fewer are
   * skipped too, unless the key contains "energy", whose single Energy statistic would otherwise
   * never be stored.
   */
  protected void updateProperties(StatsGridController outerRef, StatsGridProperties statsGridProperties)
  {
    synchronized (tvMainGrid)
    {
      Map<String, ChannelProperties> channels = statsGridProperties.getChannels();

      for (TableColumn<Map<String, CellDataBase>, ?> col : outerRef.tvMainGrid.getColumns())
      {
        StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> colRef = (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) col;

        String key = colRef.getPropertiesKeyStr();

        // protection against nulls
        ChannelProperties chanProps = channels.get(key);
        if (chanProps == null)
          continue;

        ChannelProperties sgChanProps = channels.get(key);

        // Example: "energy:x" has only the Energy statistic, yet passes because its key contains
        // "energy"; a non-energy channel with one statistic is skipped.
        if (!channels.containsKey(key) || sgChanProps.getStatistics().size() <= 1 && !key.contains("energy"))
          continue;

        String statsKey = colRef.getStatsKeyStr();
        ChannelPropertyRecord statsInfo = sgChanProps.getStatistics().get(statsKey);

        // record statistic visibility
        if (statsInfo != null)
          statsInfo.setVisible(colRef.isVisible());
      }
    }
  }

  public StatsGridBetweenTimes getStatsGridBetweenTimes()
  {
    return statsGridBetweenTimes;
  }

  /**
   * Puts the same text as getStatsGrid on the system clipboard as a plain string.
   */
  private void copyToClipboard()
  {
    String csvString = getStatsGrid();
    Clipboard clipboard = Clipboard.getSystemClipboard();
    ClipboardContent content = new ClipboardContent();
    content.putString(csvString);
    clipboard.setContent(content);
  }

  /**
   * Renders every table row as CSV text using the application's delimiter and line terminator.
   * Like the file exports, it sets up the iterator that csvGetNextLine reads, and csvTidyUp
   * afterwards drops it.
   */
  public String getStatsGrid()
  {
    StringBuilder sb = new StringBuilder();

    // required in all cases
    csvOptions.createFileIndexFormat();
    csvCopyItemList = Collections.synchronizedList(tvMainGrid.getItems()); // actually passed object
    csvIterator = csvCopyItemList.iterator();

    // The line limit comes from this controller's csvOptions; without forceOneFile, csvGetNextLine
    // stops after linesPerFile rows, so the string holds only the first block.
    setRequiredLinesInCurrentFile(csvOptions.forceOneFile, csvOptions.linesPerFile);

    csvSaveToStringBuilder(sb, AppProperties.getInstance().getCsvOptions().getDelimiter(),
        AppProperties.getInstance().getCsvOptions().getLineTerminator());

    csvTidyUp();

    return sb.toString();
  }

  /**
   * Used for scripted saves: it blocks the calling thread until the read queue empties or the read
   * thread has stopped, then writes the file or files with no dialog.
   */
  public void exportStatsGridToCSV(String fileName)
  {
    // called for scripted save data, wait until the queued stats reads have been taken, no return code

    // check exit condition
    boolean timeout = false;
    while (!statsReadRequestQ.isEmpty() && !timeout)
    {
      // stop waiting once the read thread has ended, queued requests will not be taken
      timeout = dataReadTask == null || !dataReadTask.isAlive();
      try
      {
        Thread.sleep(1);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
        // An interrupt ends the wait and sets the interrupt flag again, so the caller can still
        // see it.
        timeout = true;
        Thread.currentThread().interrupt();
      }
    }

    // Rows are one per annotation plus two, for the start-of-data and end-of-data rows that
    // createRows adds; e.g. 3 annotations give 5.
    csvOptions.dataSetLines = obvAnnotationList.size() + 2;

    csvOptions.csvFile = new File(fileName);

    // The options are stored as the application's CSV options before writing, so later saves start
    // from this file name.
    AppProperties.getInstance().setCsvOptions(csvOptions);

    // required in all cases
    csvOptions.createFileIndexFormat();
    csvCopyItemList = Collections.synchronizedList(tvMainGrid.getItems()); // actually passed object
    csvIterator = csvCopyItemList.iterator();

    toCSV();

    csvTidyUp();

  }

  /**
   * Does nothing until init has read an annotation list. Otherwise it shows the CSV save dialog
   * with this grid's options and writes files only when the dialog leaves canceled false.
   */
  private void exportToCSV()
  {
    if (obvAnnotationList == null)
      return;

    csvOptions.dataSetLines = obvAnnotationList.size() + 2;

    CSVSave csvs = new CSVSave(statsGridWindow, csvOptions, false);
    csvs.show();

    if (!csvOptions.canceled)
    {
      // required in all cases
      csvOptions.createFileIndexFormat();
      csvCopyItemList = Collections.synchronizedList(tvMainGrid.getItems()); // actually passed object
      csvIterator = csvCopyItemList.iterator();

      toCSV();

      csvTidyUp();
    }
  }

  /**
   * Writes csvOptions.getNumberOfFiles() files, numbered from 1, each from
   * csvOptions.createFileName(base, index) plus the original extension. All files share one row
   * iterator, so each file continues where the last one stopped. An IOException on one file is
   * printed, and the loop moves on to the next index.
   */
  private void toCSV()
  {
    // init return flag
    boolean done = false;
    int thisFileIdx = 1;

    // Example: "out/stats.csv" splits into base "out/stats" and extension ".csv"; "out/stats" has
    // no dot, so the extension is empty.
    String path = csvOptions.csvFile.getPath();
    int pos = path.lastIndexOf(".");
    if (pos < 0)
    {
      // no extension given
      pos = path.length();
    }
    String fNameBase = path.substring(0, pos);
    String fNameExt = path.substring(pos);
    SourceDetails[] sourceDetails = getDataView().getDetails();
    SaveDataStruct saveDataStruct = new SaveDataStruct(sourceDetails, csvOptions.dataSetLines, new File(path),
        fNameBase, null);

    saveDataStruct.setNumberOfFiles(csvOptions.getNumberOfFiles());

    // The loop ends when the index passes the file count; a terminate flag on saveDataStruct only
    // takes effect after the current pass has written its file.
    while (!done)
    {
      if (saveDataStruct.isTerminate())
      {
        done = true;
      }

      try
      {
        saveDataStruct.incrementFileCount();
        saveDataStruct.setFileCopyPercent(0);

        // Resetting the line count per file starts each file with a fresh block of linesPerFile
        // rows from the shared iterator.
        setRequiredLinesInCurrentFile(csvOptions.forceOneFile, csvOptions.linesPerFile);

        String fileName = csvOptions.createFileName(fNameBase, thisFileIdx);
        FileWriter fw = new FileWriter(fileName + fNameExt);
        BufferedWriter writer = new BufferedWriter(fw);
        File f = new File(fileName + fNameExt);
        saveDataStruct.setCurrentDestFileName(f.getName());
        csvSaveToFile(writer, csvOptions.getDelimiter(), csvOptions.getLineTerminator());
        writer.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      thisFileIdx++;

      // Example: with 3 files the indices run 1, 2, 3 and the loop stops once the index reaches 4.
      done = thisFileIdx > csvOptions.getNumberOfFiles();
    } // while (! done )

    saveDataStruct.setComplete(true);
  }

  /**
   * Sets up csvGetNextLine's row limit: with useOneFile true there is no limit, otherwise each
   * file gets at most linesInFile rows.
   */
  private void setRequiredLinesInCurrentFile(boolean useOneFile, int linesInFile)
  {
    linesInThisLile = linesInFile;
    fileLineCount = 0;
    this.useOneFile = useOneFile;
  }

  /**
   * Called from menu - should be to refresh data if, for example, 'between times' range shown has not been completed.
   * 
   * Data achieved by get stats grid uses progress bar
   */

  public void fullRefresh()
  {
    // Invalidation comes first, so the refresh and the data range see rows marked for
    // recalculation.
    invalidateData(); // in case no measured data read
    refresh();
    if (dataRange != null)
    {
      dataRange.fullRefresh();
    }
  }

  /**
   * Marks every ValueCellData as not set. A region cell is invalidated unless its range was set by
   * the user, in which case its range is kept and queued to be read again. Only the exact "Region"
   * key is treated as the region; the nested "Region:…" keys hold the same RegionCellData but fail
   * the exact class test on ValueCellData, so they are skipped.
   */
  private void invalidateData()
  {
    synchronized (tvMainGrid)
    {
      for (Map<String, CellDataBase> row : tvMainGrid.getItems())
      {
        for (String key : row.keySet())
        {
          if (key.equals(regionString)) // region
          {
            // not invalidate user set ranges
            RegionCellData rcd = ((RegionCellData) row.get(key));

            if (!rcd.isUserTimeRange())
            {
              rcd.invalidate();
            }
            else
            {
              queueReadRequest(rcd); // keeps its range, so is read again as it is
            }
          }
          else
          {
            // The exact class comparison leaves out any subclass stored in the row, including the
            // RegionCellData under the nested region keys.
            CellDataBase cdb = row.get(key); // only ValueCellData
            if (cdb.getClass() == ValueCellData.class)
            {
              ValueCellData vcd = (ValueCellData) row.get(key);
              vcd.notSet = true;
            }
          }
        }
      }
    }
  }

  private void initProgressIndicator()
  {
    progressBar.setProgress(-1.0);
    lbProgressText.setText("");
  }

  /**
   * The table is cleared and set up for single-cell selection. The column tree menu can only
   * attach once the table has a skin, hence the skin listener.
   */
  private void initTable()
  {
    synchronized (tvMainGrid)
    {
      tvMainGrid.getColumns().clear();
      tvMainGrid.setEditable(true);
      tvMainGrid.getSelectionModel().setCellSelectionEnabled(true);
    }

    // customTableMenu is created after initTable in initBasicGUI, which is fine because a skin is
    // only set once the table is shown.
    tvMainGrid.skinProperty().addListener(new ChangeListener<Skin>()
    {
      @Override
      public void changed(ObservableValue<? extends Skin> observable, Skin oldValue, Skin newValue)
      {
        customTableMenu.attachTableMenu();
      }
    });

  }

  /**
   * Restarts the timer so queued work resumes, then refreshes the data for the now visible window.
   */
  public void show()
  {
    displayUpdateTimer.start();
    statsGridWindow.stage.show();
    fullRefresh();
  }

  /**
   * Stops the timer, so queued column commands and refresh requests wait until show.
   */
  public void hide()
  {
    displayUpdateTimer.stop();
    statsGridWindow.stage.hide();
    fullRefresh();
  }

  /**
   * Stopping the timer before clear keeps the tick from applying queued work while the grid is
   * being torn down.
   */
  public void shutDown()
  {
    displayUpdateTimer.stop();

    clear();

    statsGridWindow.stage.close();
  }

  /**
   * Undoes init and returns the controller to needing initialisation; a second call returns at
   * once. Updates are suspended first so the listeners being removed can no longer queue reads.
   * The read thread is then sent a terminate request, the rows and their bindings are released,
   * and the data view is shut down. Column visibility is saved into the properties first, so a
   * later init starts from the current view.
   */
  public void clear()
  {
    if (needInitialise)
    {
      return;
    }

    // While suspended, queueReadRequest drops requests and the timer drains no column commands, so
    // the teardown below is not raced by new work.
    suspendUpdates.set(true);

    tableCommandQ.clear();

    updateProperties(this, copyDefaultStatsGridProperties);

    if (annotationListListener != null)
    {
      obvAnnotationList.removeListener(annotationListListener);
      annotationListListener = null;
    }

    if (deviceChannelsListener != null)
    {
      deviceChannels.removeListener(deviceChannelsListener);
      deviceChannelsListener = null;
    }

    if (endRcdLastRecordPropertyListener != null)
    {
      getDataView().lastRecordProperty.removeListener(endRcdLastRecordPropertyListener);
      endRcdLastRecordPropertyListener = null;
    }

    customTableMenu.clear();

    // terminate data read thread
    RegionCellData rcd = new RegionCellData();
    rcd.initTaskTerminate();
    try
    {
      // put waits while the queue is full; since the queue has no bound, this adds the sentinel
      // behind any requests still pending.
      statsReadRequestQ.put(rcd); // terminate request causes task to end
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    // clear the grid
    for (RegionCellData r : trackRegionCellData)
    {
      // Unbinding before removal keeps the region's property bindings from updating rows that are
      // about to be dropped.
      r.unbindProperties();
      removeRowFromActives(r);
    }
    trackRegionCellData.clear();

    // clear column map
    channelTrackingMap.clear();

    // getDataView is only set when init got past a null stream source, and clear only proceeds
    // when needInitialise is false, which init sets only on full completion.
    getDataView().shutdown();

    lblRowRegion.setText("");
    setNeedInitialise(true);
  }

  public void toFront()
  {
    statsGridWindow.stage.toFront();
  }

  /**
   * Builds the whole grid. The order matters: properties before columns, the data view and read
   * thread before any region queues a read, columns before rows because newRow creates one cell
   * per existing column, and suspendUpdates cleared only at the end. A null stream source or an
   * invalid data view ends init early, leaving needInitialise true so a later clear does nothing.
   */
  public synchronized void init(StreamSource streamSource, StatsGridProperties statsGridProperties,
      QuataLio statsGridWindow, boolean show, DeviceChannels deviceChannelsRef, Annotations annotations,
      LongProperty datasetStartRecNoProperty, LongProperty datasetEndRecNoProperty)
  {
    this.statsGridWindow = statsGridWindow;

    // Passed properties are used as they are, so the column state changes made here and by
    // updateProperties are written into the caller's object; with none, a deep copy keeps the
    // application's defaults apart until miSaveDefaultView copies them back.
    if (statsGridProperties != null)
    {
      copyDefaultStatsGridProperties = statsGridProperties;
    }
    else
    {
      copyDefaultStatsGridProperties = new StatsGridProperties();
      copyDefaultStatsGridProperties.deepCopy(AppProperties.getInstance().getStatsGridProperties());
    }

    customTableMenu.setCopyDefaultStatsGridProperties(copyDefaultStatsGridProperties);

    customTableMenu.setChannelPropertiesMap(getChannelPropertiesMap());

    // close the table menu when the window is hidden
    this.statsGridWindow.stage.setOnHiding(new EventHandler<WindowEvent>()
    {
      @Override
      public void handle(WindowEvent event)
      {
        CustomTableMenu.forceClose();
      }
    });

    if (streamSource == null)
    {
      return;
    }

    this.streamSource = streamSource;
    // Each init creates a new data view and read thread.
    setDataView(new StatsDataView(streamSource));

    if (!(getDataView().isValid()))
      return;

    createDataReadTask();

    dataRange = new DataRange();

    deviceChannels = deviceChannelsRef;

    this.annotations = annotations;

    // Only added annotations are handled here. Each one gets a row and a type listener, but only
    // ANNOTATION types are shown at once; the type listener adds or removes the row later as the
    // type changes.
    obvAnnotationList = annotations.getObservableAnnotationList();
    obvAnnotationList.addListener(annotationListListener = new ListChangeListener<Annotation>()
    {
      @Override
      public void onChanged(ListChangeListener.Change<? extends Annotation> change)
      {
        while (change.next())
        {
          // add added annotation row(s) to grid
          boolean added = false;
          Map<String, CellDataBase> row = null;
          RegionCellData rcd = null;

          for (Annotation anno : change.getAddedSubList())
          {
            // create annotation entry
            rcd = createRegionCellData(anno);
            row = newRow(rcd, false);
            if (anno.getAnnotationType() == AnnotationTypes.ANNOTATION)
            {
              added = true;
              addRow(row);
            }

            anno.getAnnotationTypeProperty().addListener(annotationTypeListener(row, rcd));
          }

          // The data range is refreshed once per change batch that added a visible row, not once
          // per annotation.
          if (added)
          {
            dataRange.fullRefresh();
          }
        } // annotation list change detected
      }
    });

    // Columns from a previous init are removed before new ones are built, so rows made by newRow
    // match only the new columns.
    clearTable();
    addTableHandlers();

    createColumns(); // these are real columns in the tableview

    createRows(annotations, datasetStartRecNoProperty.get(), datasetEndRecNoProperty); // and the data
    tvMainGrid.setItems(gridDataList);
    gridDataList.addListener(new ListChangeListener<Map<String, CellDataBase>>()
    {
      @Override
      public void onChanged(javafx.collections.ListChangeListener.Change<? extends Map<String, CellDataBase>> change)
      {
        if (change == null)
          return;
      }
    });

    // set the current group column to be the default sorting and ensure ascending direction
    regionGroup.startColumn.setSortType(TableColumn.SortType.ASCENDING);
    tvMainGrid.getSortOrder().clear();
    tvMainGrid.getSortOrder().add(regionGroup.startColumn);

    refresh();

    // Marked initialised only after the rows exist, so the data range starts from the complete set
    // of regions.
    dataRange.setInitialised(true);

    // Channel changes may come from another thread or arrive while columns are being built, so
    // they are only queued here; the timer applies them once suspendUpdates is false.
    deviceChannels.addListener(deviceChannelsListener = new ListChangeListener<ChannelInfoRecord>()
    {
      @Override
      public void onChanged(ListChangeListener.Change<? extends ChannelInfoRecord> change)
      {
        while (change.next())
        {
          // queue deleted column key(s)
          for (ChannelInfoRecord cir : change.getRemoved())
          {
            tableCommandQ.add(new DisplayCommand(true, cir));
          }

          // queue added column key(s)
          for (ChannelInfoRecord cir : change.getAddedSubList())
          {
            tableCommandQ.add(new DisplayCommand(false, cir));
          }
        } // channel list change detected
      } // on change
    }); // channel property add handler

    setNeedInitialise(false);

    // From here on, region listeners may queue reads and the timer applies column commands.
    suspendUpdates.set(false);

    // add the reduced context menu to the toolbar
    {

      // The global chart window object is cast to ChartWindowController and handed to the
      // between-times dialog.
      ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;

      statsGridContextMenu = new StatsGridContextMenu(this);
      // A secondary click or popup trigger on the toolbar reopens the reduced context menu at the
      // cursor; any other click closes it.
      statsGridContextMenuMouseHandler = new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent event)
        {
          if (statsGridContextMenu.isShowing())
          {
            statsGridContextMenu.hide();
          }
          // not showing or showing at different position
          if (event.isPopupTrigger() || event.getButton().equals(MouseButton.SECONDARY))
          {
            statsGridContextMenu.show(tbToolbar, event.getScreenX(), event.getScreenY());
          }
        } // mouse click
      };
      tbToolbar.setOnMouseClicked(statsGridContextMenuMouseHandler);

      // between times dialog
      statsGridBetweenTimes = new StatsGridBetweenTimes(chartWindowController, this, statsGridContextMenu);
    }

    if (show)
      show();

  }

  /**
   * Keeps the grid in step with an annotation's type: changing to ANNOTATION adds the prepared
   * row, and any other type removes it. Either way the data range is refreshed. The row and region
   * are captured when the annotation is first seen, so re-adding reuses the same cells.
   */
  protected ChangeListener<? super AnnotationTypes> annotationTypeListener(Map<String, CellDataBase> listenerRow,
      RegionCellData listenerRcd)
  {
    return new ChangeListener<AnnotationTypes>()
    {
      @Override
      public void changed(ObservableValue<? extends AnnotationTypes> observable, AnnotationTypes oldValue,
          AnnotationTypes newValue)
      {
        if (newValue == AnnotationTypes.ANNOTATION)
        {
          addRow(listenerRow);
        }
        else
        {
          removeRow(listenerRcd);
        }
        dataRange.fullRefresh();
      }
    };
  }

  /**
   * Adds the Min, Max, Mean and RMS columns for the channel, and an Energy column for power
   * channels, with no check on the group prefix that createColumns skips.
   */
  protected void addToGrid(ChannelInfoRecord cir)
  {
    // activate command add
    createColumnsFor(cir.getGroup(), cir.name, cir.getScalableUnits());
  }

  protected void deleteFromGrid(ChannelInfoRecord cir)
  {
    // activate command delete
    removeColumnsFor(cir.getGroup(), cir.name);
  }

  /**
   * Runs on the FX thread; both locks are held so columns and rows cannot change between the sort
   * and the redraw.
   */
  private void refreshTable()
  {
    synchronized (tvMainGrid)
    {
      synchronized (gridDataList)
      {
        tvMainGrid.sort();
        tvMainGrid.refresh();
      }
    }
  }

  /**
   * Lets code running off the FX thread refresh the table by posting the work to the FX thread.
   */
  private void guiRefreshTable()
  {
    Platform.runLater(new Runnable()
    {
      public void run()
      {
        refreshTable();
      }
    });
  }

  private void refresh()
  {
    guiRefreshTable();
  }

  private void clearTable()
  {
    synchronized (tvMainGrid)
    {
      tvMainGrid.getColumns().clear();
    }
  }

  /**
   * Builds the region for an annotation and wires its listeners. Deletion extends the previous
   * row's range over this one, removes the row and refreshes. A text change only refreshes. The
   * start, range-end and data-read handlers queue reads and copy results into the row.
   */
  public RegionCellData createRegionCellData(Annotation anno)
  {
    final RegionCellData rcd = new RegionCellData(recordNumberFormat, annotations, anno);

    rcd.getDeletedProperty().addListener(new ChangeListener<Boolean>()
    {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
      {
        // updateRows must run before removeRow, since it finds the previous row by position in the
        // grid list, which no longer holds the row after removal.
        updateRows(rcd);
        removeRow(rcd);
        refresh();
      }
    });

    rcd.getTextChangedProperty().addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
      {
        refresh();
      }
    });

    // listeners for start changes, range end changes and completed data reads
    setStartRecordNumberHandler(rcd);
    setRangeEndHandler(rcd);
    setDataReadHandler(rcd);

    return rcd;
  }

  /**
   * Any change to the region's start marks the row for recalculation and refreshes the data range.
   * A read is queued only when the range spans more than 4 records: start 100 with end 104 gives 4
   * and is skipped, end 105 gives 5 and is queued.
   */
  public void setStartRecordNumberHandler(final RegionCellData rcd)
  {
    rcd.getStartRecordNumberProperty().addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
      {
        if (!rcd.isDefaultEnd())
        {
          // ignore default end as this will not be a valid range, it is the end of the file
          invalidateRowData(rcd);
        }
        dataRange.fullRefresh();
        if ((rcd.getRangeEndRecordNumber() - rcd.getRangeStartRecordNumber()) > 4)
        {
          queueReadRequest(rcd);
        }
      }
    });
  }

  /**
   * Fires when the read thread finishes a region. The values are copied into the row straight
   * away, but the table redraw is left to the timer through requestTableRefresh.
   */
  public void setDataReadHandler(final RegionCellData rcd)
  {
    rcd.getDataReadCompleteProperty().addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
      {
        updateFromDataRead(rcd);
        requestTableRefresh.set(true);
      }
    });
  }

  /**
   * An end of -1 is ignored. Otherwise a read is queued when the end lies more than 4 records past
   * the start, the same threshold as the start handler.
   */
  public void setRangeEndHandler(final RegionCellData rcd)
  {
    rcd.getRangeEndRecordNumberProperty().addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
      {
        long value = newValue.longValue();
        if (value != -1)
        {
          if ((value - rcd.getRangeStartRecordNumber()) > 4)
          {
            queueReadRequest(rcd);
          }
        }
      }
    });
  }

  /**
   * Every region ever added through addRow, including the default-end one not shown in the grid;
   * clear walks it to unbind and remove each region.
   */
  List<RegionCellData> trackRegionCellData = new ArrayList<>();

  /**
   * Finds the grid rows whose "Region" cell equals the finished region and copies its statistics
   * into them. Regions not in the visible list, such as the default-end one, update no row here.
   */
  private void updateFromDataRead(RegionCellData rcd)
  {
    synchronized (gridDataList)
    {
      for (Map<String, CellDataBase> row : gridDataList)
      {
        if (row.get(regionString).equals(rcd))
        {
          updateRow(rcd, row);
        }
      } // grid
    } // lock
  }

  /**
   * Each channel's stats fill the matching Min, Max, Mean and RMS cells, and Energy when present,
   * looked up by the same keys that createColumnFor gave the columns. Missing keys are skipped, so
   * a channel without columns writes nothing. Mean and RMS are only written when the stats hold at
   * least one sample; otherwise those cells keep their previous value.
   */
  private void updateRow(RegionCellData rcd, final Map<String, CellDataBase> row)
  {
    int debugCount = 0;
    // stats lists correspond to columns for stats of the channel
    for (List<RegionCellData.RegionCellChannelStats> statsList : rcd.getRegionCellChannelStatsLists())
    {
      for (RegionCellData.RegionCellChannelStats rccs : statsList)
      {
        final String keyMin = makeKey(rccs.group, rccs.name, "Min");
        final String keyMax = makeKey(rccs.group, rccs.name, "Max");
        final String keyMean = makeKey(rccs.group, rccs.name, "Mean");
        final String keyRMS = makeKey(rccs.group, rccs.name, "RMS");

        // Energy columns are keyed under the "energy" group, not the channel's own group, matching
        // createColumnsFor.
        final String keyEnergy = makeKey("energy", rccs.name, "Energy");

        // does the map contain a tracking key
        ValueCellData vcd;

        if (row.containsKey(keyMin))
        {
          CellDataBase rg = row.get(keyMin);
          vcd = (ValueCellData) rg;

          // normaliseMin is called before min is read, so the cell gets the normalised value.
          rccs.statsProp.normaliseMin();
          if (vcd.getValue() < rccs.statsProp.min)
          {
            debugCount++;
          }
          vcd.setValue(rccs.statsProp.min);
        }

        if (row.containsKey(keyMax))
        {
          vcd = (ValueCellData) row.get(keyMax);
          if (vcd.getValue() > rccs.statsProp.getMeasuredDataMax())
          {
            debugCount++;
          }
          vcd.setValue(rccs.statsProp.getMeasuredDataMax());
        }

        if (row.containsKey(keyMean))
        {
          vcd = (ValueCellData) row.get(keyMean);
          if ((rccs.statsProp.getCount() > 0))
          {
            if (!Double.isFinite(rccs.statsProp.getMean()))
            {
              debugCount++;
            }

            vcd.setValue(rccs.statsProp.getMean());
          }
        }

        if (row.containsKey(keyRMS))
        {
          vcd = (ValueCellData) row.get(keyRMS);

          if ((rccs.statsProp.getCount() > 0))
          {
            if (!Double.isFinite(rccs.statsProp.getRMS()))
            {
              debugCount++;
            }

            vcd.setValue(rccs.statsProp.getRMS());
          }
        }

        // handle total energy, time interval and time for intgral
        if (row.containsKey(keyEnergy))
        {
          // calculate sample time interval
          long startRecordNo = rccs.startRecordNo;
          long endRecordNo = rccs.endRecordNo;
          long sampleTime_nS = rccs.getSampleTime_nS();
          long recNoDiff = (endRecordNo - startRecordNo);
          // Example: records 1000 to 2000 at 250 nS per sample give 250000 nS. With a total of
          // 500000 nS and total energy 2.0, the ratio is 0.5 and the cell shows 1.0.
          long timeInterval_nS = recNoDiff * sampleTime_nS;

          // integration period
          long totalTime_nS = rccs.statsProp.getTotalTime_nS();

          double totalEnergy = rccs.statsProp.getTotalEnergy();

          double timeIntervalRatio = 1.0;
          // With a zero integration time the ratio stays 1.0, so the total energy is shown
          // unscaled.
          if (totalTime_nS != 0)
          {
            timeIntervalRatio = (double) timeInterval_nS / (double) totalTime_nS;
          }

          double energyInterval = timeIntervalRatio * totalEnergy;

          // show the energy value scaled to the region time interval
          vcd = (ValueCellData) row.get(keyEnergy);
          vcd.setValue(energyInterval);

        }
      } // stats list
    } // stats lists of lists
  }

  /**
   * Every region is tracked and passed to the data range, but a region that reports isDefaultEnd
   * is kept out of the visible list; the row must hold its RegionCellData under "Region".
   */
  public void addRow(Map<String, CellDataBase> row)
  {
    RegionCellData rcd = (RegionCellData) row.get(regionString);

    synchronized (gridDataList)
    {
      trackRegionCellData.add(rcd);

      if (!rcd.isDefaultEnd())
      {
        gridDataList.add(row);
      }

      dataRange.add(rcd);

    }

  }

  /**
   * Removes the region from the data range and the visible list, then stops tracking it.
   */
  private void removeRow(RegionCellData rcd)
  {
    removeRowFromActives(rcd);
    trackRegionCellData.remove(rcd);
  }

  private void removeRowFromActives(RegionCellData rcd)
  {
    dataRange.remove(rcd);
    removeFromGrid(rcd);
  }

  /**
   * Collects the positions of every row whose region equals rcd, then removes those positions from
   * the list.
   */
  private void removeFromGrid(RegionCellData rcd)
  {
    List<Integer> deleteList = new ArrayList<>();
    int idx = 0;
    synchronized (gridDataList)
    {
      for (Map<String, CellDataBase> row : gridDataList)
      {
        if (row.get(regionString).equals(rcd))
          deleteList.add(idx);
        idx++;
      }

      for (Integer rowIdx : deleteList)
      {
        gridDataList.remove(rowIdx.intValue());
      }
    }
  }

  /**
   * Used before a region is deleted: the row just above it takes over its range end, so no gap is
   * left. Example: rows [0, 100] and [100, 200]; deleting the second sets the first's end to 200.
   * Nothing happens when the region is not in the grid or is its first row.
   */
  private void updateRows(RegionCellData rcdToRemove)
  {
    int rowIndex = -1;
    boolean rowFound = false;
    synchronized (gridDataList)
    {
      for (Map<String, CellDataBase> row : gridDataList)
      {
        rowIndex++;
        if (row.get(regionString).equals(rcdToRemove))
        {
          rowFound = true;
          break;
        }
      }

      if (!rowFound)
      {
        return; // didn't find
      }

      // if rcd was first row you are not deleting it you are editing its range

      if (rowIndex != 0)
      {
        Map<String, CellDataBase> rowPrev = gridDataList.get(rowIndex - 1);
        RegionCellData rcdPrev = (RegionCellData) rowPrev.get(regionString);
        rcdPrev.setRangeEndRecordNumber(rcdToRemove.getRangeEndRecordNumber());
      }

    }
  }

  /**
   * Calls invalidateData on every cell of the region's rows except the "Region" entry. The nested
   * "Region:…" keys hold the same RegionCellData, so they receive the call too.
   */
  private void invalidateRowData(RegionCellData rcd)
  {
    synchronized (gridDataList)
    {
      for (Map<String, CellDataBase> row : gridDataList)
      {
        if (row.get(regionString).equals(rcd))
        {
          // mark for full recalculation
          for (String key : row.keySet())
          {
            if (!(key.equals(regionString)))
            {
              row.get(key).invalidateData();
            }
          }
        }
      }
    }
  }

  /**
   * Returns the statistic record for "group:name" and statsKey, creating a visible record with the
   * default units when it does not exist yet. Either way, the record's scalable units are rebuilt
   * from defaultUnits and set to its stored default units string, so a saved unit choice is kept
   * while the list of units comes from the caller.
   */
  private ChannelPropertyRecord getUnitsFromProperties(String group, String name, String statsKey,
      ScalableUnits defaultUnits)
  {
    String propertiesKeyStr = group + keySeparator + name;

    if (!getChannelPropertiesMap().containsKey(propertiesKeyStr))
    {
      getChannelPropertiesMap().put(propertiesKeyStr, new ChannelProperties());
    }

    ChannelProperties channel = getChannelPropertiesMap().get(propertiesKeyStr);

    if (!channel.getStatistics().containsKey(statsKey))
    {
      ChannelPropertyRecord channelPropertyRecord = new ChannelPropertyRecord(true, defaultUnits);
      channel.getStatistics().put(statsKey, channelPropertyRecord);
    }

    ChannelPropertyRecord propertyRecord = channel.getStatistics().get(statsKey);

    // set channels defaults
    ScalableUnits scalableUnits = new ScalableUnits(defaultUnits);
    // For a new record this is the default just stored; for an existing one, the user's saved
    // choice.
    scalableUnits.setUnits(propertyRecord.getDefaultUnitsStr());
    propertyRecord.setScalableUnits(scalableUnits);

    return propertyRecord;
  }

  /**
   * The region parent column is created first, so it is the first table column, which
   * csvGetHeaderLine relies on when it writes its three headers without a leading delimiter.
   */
  private void createColumns()
  {
    // create region parent column
    regionGroup.regionColumn = createColumnFor(regionString, "-fx-alignment: CENTER-LEFT;");

    // Start and End take their units from the "Region:" properties entry (empty name), with
    // nanosecond defaults scaled by 1e9.
    regionGroup.startColumn = createdNestedRegionColumn("Region", "Start",
        getUnitsFromProperties("Region", "", "Start", new ScalableUnits("nS", (double) 1e9)),
        "-fx-alignment: CENTER-RIGHT;");

    regionGroup.endColumn = createdNestedRegionColumn("Region", "End",
        getUnitsFromProperties("Region", "", "End", new ScalableUnits("nS", (double) 1e9)),
        "-fx-alignment: CENTER-RIGHT;");

    regionGroup.textColumn = createdNestedRegionColumn("Region", "Text", null, "-fx-alignment: CENTER-LEFT;");

    // add nested group columns to the parent region column
    regionGroup.regionColumn.getColumns().addAll(regionGroup.startColumn, regionGroup.endColumn, regionGroup.textColumn);

    // create associated columns from device channel list

    for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(deviceChannels))
    {
      // Example: groups "Status" and "status-x" are skipped because the check is on the
      // lower-cased name.
      if (!cir.getGroup().toLowerCase().startsWith(ignoreGroup))
      {
        createColumnsFor(cir.getGroup(), cir.name, cir.getScalableUnits());
      }
    }
  }

  /**
   * Nested region columns go into the column tree only; they join the table through the parent's
   * column list, not tvMainGrid's.
   */
  private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createdNestedRegionColumn(String regionString,
      String name, ChannelPropertyRecord channelPropertyRecord, String textstyle)
  {

    StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc = new StatsGridTableColumn<>(name,
        channelPropertyRecord);

    // Gives keys such as "Region:Start", matching the row keys newRow stores and the prefixes the
    // cell factory checks.
    String key = regionString + ":" + name;

    setColumnDefaults(key, textstyle, tc);

    // add the new column to the tree
    synchronized (tvMainGrid)
    {
      tc.setTreeViewNode(customTableMenu.addColumn(tc, key), customTableMenu.getCopyDefaultStatsGridProperties());
    }

    return tc;

  }

  /**
   * Each statistic column takes its own copy of the channel units, so choosing units on one column
   * does not change the others.
   */
  private void createColumnsFor(String group, String name, ScalableUnits scalableUnits)
  {
    createColumnFor(group, name, "Min", getUnitsFromProperties(group, name, "Min", new ScalableUnits(scalableUnits)),
        "-fx-alignment: CENTER-RIGHT;");

    createColumnFor(group, name, "Max", getUnitsFromProperties(group, name, "Max", new ScalableUnits(scalableUnits)),
        "-fx-alignment: CENTER-RIGHT;");

    createColumnFor(group, name, "Mean",
        getUnitsFromProperties(group, name, "Mean", new ScalableUnits(scalableUnits, true)),
        "-fx-alignment: CENTER-RIGHT;");

    createColumnFor(group, name, "RMS", getUnitsFromProperties(group, name, "RMS", new ScalableUnits(scalableUnits, true)),
        "-fx-alignment: CENTER-RIGHT;");

    // Only the "power" group gets an Energy column. Its units keep the power prefix on joules,
    // e.g. a modifier "m" gives "mJ", so the energy values start on the same scale as the power
    // they come from.
    if (group.equals("power"))
    {
      // mean energy power*time mean)
      ScalableUnits energyScalableUnits = new ScalableUnits(scalableUnits);
      String unitsInitialModifier = energyScalableUnits.getInitialUnitsModifier();
      energyScalableUnits.setBaseUnits("J");
      energyScalableUnits.setUnits(unitsInitialModifier + "J");
      energyScalableUnits.setShortUnits(unitsInitialModifier + "J");
      energyScalableUnits.setInitialUnitsModifier(unitsInitialModifier);
      energyScalableUnits.setInitialUnitsModifierIdx(scalableUnits.getInitialUnitsModifierIdx());
      createColumnFor("energy", name, "Energy", getUnitsFromProperties("energy", name, "Energy", energyScalableUnits),
          "-fx-alignment: CENTER-RIGHT;");
    }
  }

  /**
   * Removes all five possible columns by key; a missing column, such as Energy for a non-power
   * group, is passed over by removeColumn.
   */
  private void removeColumnsFor(String group, String name)
  {
    removeColumnFor(group, name, "Min");
    removeColumnFor(group, name, "Max");
    removeColumnFor(group, name, "Mean");
    removeColumnFor(group, name, "RMS");
    removeColumnFor("energy", name, "Energy");
  }

  private String makeGNKey(String group, String name)
  {
    return group + " " + name;
  }

  private String makeKey(String group, String name, String field)
  {
    return group + keySeparator + name + keySeparator + field;

  }

  /**
   * Stacks the three parts on separate lines in the header; setColumnDefaults pads the units label
   * by counting these line breaks.
   */
  private String makeHeader(String group, String name, String field)
  {
    return group + "\n" + name + "\n" + field;
  }

  private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumnFor(String header, String cellFormat)
  {
    // add a heading to the table as the parent node
    return createColumn(header, header, null, cellFormat);
  }

  /**
   * Records the field under the channel's tracking entry, then creates the column keyed by makeKey
   * so it lines up with the keys updateRow uses.
   */
  private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumnFor(String group, String name,
      String field, ChannelPropertyRecord channelPropertyRecord, String cellFormat)
  {
    String header = makeHeader(group, name, field); // 2D version
    String gnKey = makeGNKey(group, name);
    String key = makeKey(group, name, field);

    if (!channelTrackingMap.containsKey(gnKey))
    {
      channelTrackingMap.put(gnKey, new ArrayList<String>());
    }
    List<String> sl = channelTrackingMap.get(gnKey);
    sl.add(field);

    return createColumn(header, key, channelPropertyRecord, cellFormat);
  }

  private void removeColumnFor(String group, String name, String field)
  {
    // remove a heading from the table

    String header = makeHeader(group, name, field); // 2D version
    String gnKey = makeGNKey(group, name);
    String key = makeKey(group, name, field);

    if (channelTrackingMap.containsKey(gnKey))
    {
      channelTrackingMap.remove(gnKey);
    }

    removeColumn(header, key);
  }

  /**
   * Adds the column to the table and the column tree, then puts a fresh ValueCellData under the
   * new key in every existing row, so rows made before the column still have a cell for it. Each
   * new cell copies the end-of-data flag and parent links from an existing cell of the row, and
   * takes the column text as its title.
   */
  public StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumn(String header, String key,
      ChannelPropertyRecord channelPropertyRecord, String cellFormat)
  {
    StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc = new StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>(
        header, channelPropertyRecord);

    setColumnDefaults(key, cellFormat, tc);

    // add new column to the table and the column tree
    synchronized (tvMainGrid)
    {
      tvMainGrid.getColumns().add(tc);
      tc.setTreeViewNode(customTableMenu.addColumn(tc, key), customTableMenu.getCopyDefaultStatsGridProperties());
    }

    synchronized (gridDataList)
    {
      for (Map<String, CellDataBase> gdle : gridDataList)
      {
        // set the value to a default
        ValueCellData vcd = new ValueCellData();
        // An empty row has no cell to copy from, so its new cell keeps its defaults.
        if (gdle.size() > 0)
        {
          ValueCellData existing = (ValueCellData) gdle.get(gdle.keySet().toArray()[0]);
          vcd.endCell = existing.endCell;
          vcd.setParentRow(existing.getParentRow());
          vcd.setParentRegionCell(existing.getParentRegionCell());
        }

        vcd.setRefTitleText(tc.getText());
        gdle.put(key, vcd);
      }
    }

    return tc;
  }

  /**
   * For columns with units, the header graphic becomes a stack of empty labels ending in a blue
   * units label. When more than one unit is offered, a menu lets the user switch units for both
   * label and column. Every column then gets its save key, a map-lookup value factory, the shared
   * cell factory and comparator, and a visibility listener.
   */
  private void setColumnDefaults(String key, String cellFormat,
      StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc)
  {
    if (tc.getScalableUnits() != null)
    {

      // put a vertical line to position the label to align with value fields
      VBox vb = new VBox();
      {
        int startIdx = 0;
        // One empty label per line break after the first character: "power\nx\nMin" adds two, so
        // the units sit on the third line, level with "Min".
        while ((startIdx = tc.getText().indexOf("\n", startIdx + 1)) > 0)
        {
          Label lb = new Label("");
          vb.getChildren().add(lb);
        }
      }
      Label label = new Label(tc.getScalableUnits().getUnits());
      label.setTextFill(Color.BLUE);

      // Set label mouse hadlers to consume mouse events
      label.setOnMousePressed(new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent event)
        {
          if (event.isPrimaryButtonDown())
          {
            event.consume();
          }
        }
      });
      label.setOnMouseReleased(new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent event)
        {
          event.consume();
        }
      });

      vb.getChildren().add(label);
      VBox.setMargin(label, new Insets(0, 5, 0, 0));
      tc.setGraphic(vb);

      // fill context menu for column
      ArrayList<UnitsFormatRecord> unitsList = tc.getScalableUnits().getUnitsList();
      tc.getScalableUnits().setUnitsList(unitsList);

      // Only units that use a prefix get the underline and the selection menu; the menu needs more
      // than one entry to be attached.
      if (tc.getScalableUnits().isUsePrefixStr())
      {
        label.setUnderline(true);

        // attach context menu to label and to column
        if (unitsList.size() > 1)
        {
          ContextMenu cm = new ContextMenu();
          for (UnitsFormatRecord ufr : unitsList)
          {
            // The entry matching the stored default units becomes the column's starting format.
            if (tc.getChannelPropertyRecord().getDefaultUnitsStr().equals(ufr.units))
            {
              tc.setUnitsFormatRecord(ufr);
            }

            MenuItem mi = new MenuItem(ufr.units);
            mi.setUserData(ufr);
            mi.setOnAction(new EventHandler<ActionEvent>()
            {
              @Override
              public void handle(ActionEvent event)
              {
                label.setText(ufr.units);
                tc.setUnitsFormatRecord(ufr);

                tc.getTableView().refresh();
              }
            });
            cm.getItems().add(mi);
          }

          label.setContextMenu(cm);
          tc.setContextMenu(cm);
        }
      }
    }

    tc.setSaveKey(key);
    // The value factory looks up the column's key in each row map, so a column shows nothing for
    // rows without that key.
    tc.setCellValueFactory((Callback) new MapValueFactory<CellDataBase>(key));
    tc.setCellFactory(new CellDataBaseCellFactory());
    tc.setComparator(new BetweenTimesCellDataBaseComparator());
    tc.setEditable(false);
    tc.setSortable(true);
    tc.setStyle(cellFormat);

    // Showing a nested column also shows its parent, so it does not stay hidden under an invisible
    // parent; the redraw is left to the timer.
    tc.getVisibleProperty().addListener(new ChangeListener<Boolean>()
    {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
      {
        StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tcE = tc;
        TableColumnBase parentCol = tcE.getParentColumn();
        if (parentCol != null && newValue == true)
        {
          parentCol.setVisible(true);
        }
        requestTableRefresh.set(true);
      }
    });
  }

  /**
   * Only top-level columns are searched, with the key compared without regard to case. Nothing
   * happens when no column matches.
   */
  private void removeColumn(String header, String key)
  {
    StatsGridTableColumn found = null;

    synchronized (tvMainGrid)
    {
      // find the column
      for (TableColumn<Map<String, CellDataBase>, ?> tc : tvMainGrid.getColumns())
      {
        if (((StatsGridTableColumn<?, ?>) tc).getSaveKey().equalsIgnoreCase(key))
        {
          found = (StatsGridTableColumn<?, ?>) tc;
          break;
        }
      }

      if (found != null)
      {
        customTableMenu.removeColumn(found.getTreeViewNode());
        tvMainGrid.getColumns().remove(found);
      }
    }

  }

  /**
   * Double-clicking a non-empty row publishes that region's start record through
   * userSelectedRecordNumber.
   */
  private void addTableHandlers()
  {
    tvMainGrid.setRowFactory(tv -> {
      TableRow<Map<String, CellDataBase>> row = new TableRow<>();
      row.setOnMouseClicked(event -> {
        if (event.getClickCount() == 2 && (!row.isEmpty()))
        {
          Map<String, CellDataBase> rowData = row.getItem();
          RegionCellData regionCell = (RegionCellData) rowData.get(regionString);

          userSelectedRecordNumber.set(regionCell.getRangeStartRecordNumber());
        }
      });
      return row;
    });
  }

  /**
   * Builds the rows in order: a default start region, each non-deleted annotation, and a default
   * end region. The start region only gets range-end and data-read handlers, and the end region
   * only a start handler, as the end region's start is what moves as the file grows. Annotations
   * of other types still get a type listener, so they show up if they later become ANNOTATION.
   */
  private void createRows(Annotations annotations, long datasetStartRecNo, LongProperty datasetEndRecNoProperty)
  {
    // region at the beginging of the file
    RegionCellData startRcd = new RegionCellData(recordNumberFormat); // start
    // Starts the first region at the dataset's start record.
    startRcd.initDefaultStart(annotations, datasetStartRecNo);

    setRangeEndHandler(startRcd);
    setDataReadHandler(startRcd);

    RegionCellData endRcd = new RegionCellData(recordNumberFormat);
    // The end region follows the dataset end property rather than a fixed value.
    endRcd.initDefaultEnd(annotations, datasetEndRecNoProperty);

    setStartRecordNumberHandler(endRcd);

    // add specials
    addRow(newRow(startRcd, false));

    // add annotations
    for (Annotation ano : annotations.getObservableAnnotationList())
    {
      if (ano.isDeleted())
        continue;

      RegionCellData rcd = createRegionCellData(ano);

      Map<String, CellDataBase> row = newRow(rcd, false);
      ano.getAnnotationTypeProperty().addListener(annotationTypeListener(row, rcd));
      if (ano.getAnnotationType() == AnnotationTypes.ANNOTATION)
      {
        addRow(row);
      }
    }

    // add special for end of data even after new annotations
    addRow(newRow(endRcd, true));
    // dynamically update existing stat values with actual range and last rows start if the file grows (live data)
    endRcdLastRecordPropertyListener = new EndRcdLastRecordPropertyListener(endRcd);
    // The listener is stored so clear can remove it from the data view.
    getDataView().lastRecordProperty.addListener(endRcdLastRecordPropertyListener);

  }

  /**
   * Creates a grid row for the region, with an empty value cell for each stats column
   * 
   * @param rcd the region of the row
   * @param isEndCell true for the end of data row
   */
  public Map<String, CellDataBase> newRow(RegionCellData rcd, boolean isEndCell)
  {
    Map<String, CellDataBase> dataRow = new HashMap<String, CellDataBase>();
    rcd.setParentRow(dataRow);
    rcd.setParentRegionCell(rcd);
    rcd.setRefTitleText("Region");
    dataRow.put(regionString, rcd);

    synchronized (tvMainGrid)
    {
      // Each top-level column except the region parent gets its own ValueCellData under the
      // column's save key. The region parent instead maps each nested column's key to the row's
      // RegionCellData.
      for (TableColumn<?, ?> tc : tvMainGrid.getColumns())
      {
        if (!tc.getText().equals(regionString))
        {
          ValueCellData vcd = new ValueCellData();

          // set that this is an end cell (might not be towards end if grouped)
          vcd.endCell = isEndCell;

          vcd.setParentRow(dataRow);
          vcd.setParentRegionCell(rcd);

          vcd.setRefTitleText(tc.getText());

          dataRow.put(((StatsGridTableColumn<?, ?>) tc).getSaveKey(), vcd);
        }
        else
        // region column heading with nested group columns
        {
          // add region columns
          for (TableColumn<?, ?> rc : tc.getColumns())
          {
            // Gives "Region:Start", "Region:End" and "Region:Text", the same keys
            // setColumnDefaults gave the nested columns.
            dataRow.put("Region:" + rc.getText(), rcd);
          }
        }
      }
    }
    return dataRow;
  }

  /**
   * The background reader created by init; exportStatsGridToCSV stops waiting for the queue once
   * this thread has ended.
   */
  private Thread dataReadTask = null;
  /**
   * Regions waiting for a stats read, taken in order by the read thread. A RegionCellData flagged
   * by initTaskTerminate ends the thread.
   */
  private LinkedBlockingQueue<RegionCellData> statsReadRequestQ = new LinkedBlockingQueue<>();

  private LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<>();

  /**
   * True until init completes and again after clear; clear returns at once while it is true.
   */
  private boolean needInitialise = true;
  /**
   * Shared by all controllers, so each read thread gets a distinct name: "SGDataRead-1",
   * "SGDataRead-2" and so on.
   */
  private static int taskCount = 0;

  /**
   * The thread blocks on the request queue and handles one region at a time. A range that is not
   * positive invalidates the region. Otherwise the data view reads each group's buffers, which are
   * appended to or replace the region's completed data. The thread stops on the terminate request,
   * or when the first group returns no buffers and the error code is neither NoDataForRange nor
   * DummyData. It is a daemon, so it never keeps the application alive.
   */
  private void createDataReadTask()
  {
    // read the stats data for queued region requests in a background thread
    dataReadTask = new Thread(
      new Runnable()
      {
        @Override
        public void run()
        {
          boolean terminateThread = false;
          while (!terminateThread)
          {
            try
            {
              RegionCellData requestingRCD = statsReadRequestQ.take();

              // The terminate request carries no range, so the loop goes straight back to its
              // condition and ends.
              terminateThread = requestingRCD.taskTerminate;
              if (terminateThread)
              {
                continue;
              }

              setShowProgress(true, requestingRCD.getValueString(" "));

              // appending pairs the buffers with the region's channel stats, so a region is read whole when the source has channels
              // outside its first group's stats: channels added since, or slower groups, whose boundary record each appended read would read again
              boolean canOptimiseRead = requestingRCD.isCanOptimiseRead(0) && requestingRCD.getRegionCellChannelStatsList(0).size() == streamSource.getDeviceChannels().size();

              // get the data bounds of the range to calculate
              long startRecNo = requestingRCD.getRangeStartRecordNumber();
              long endRecNo = requestingRCD.getRangeEndRecordNumber();

              // Example: start 500 and end 500 give 0, so the region is invalidated and nothing is
              // read.
              if (!((endRecNo - startRecNo) > 0))
              {
                requestingRCD.invalidate();
              }
              else
              {
                // An optimised read starts at the region's optimised start record instead of its
                // range start, so only the records after the previous read are fetched.
                GroupedSourceDataBufferLists dataBufferList = dataView.groupedSourceDataBufferLists(canOptimiseRead ? requestingRCD.getOptimisedReadRangeStartRecordNumber(0) : startRecNo, endRecNo);

                SourceDataBufferListErrorCode errorCode = dataView.getReadRequestErrorCode();

                // if any devices grouped read returns no data we are probably at the end of the file
                if (dataBufferList.get(0).bufferList.size() == 0)
                {
                  // These two codes mean the range merely has no data yet, so the thread waits for
                  // the next request; any other code is taken as the end of the source.
                  if (errorCode != SourceDataBufferListErrorCode.NoDataForRange
                      && errorCode != SourceDataBufferListErrorCode.DummyData)
                  {
                    terminateThread = true;
                  }
                }
                else
                {
                  for (int groupIndex = 0; groupIndex < dataBufferList.size(); ++groupIndex)
                  {
                    // called off gui thread so use set...(...,..) not the gui observer listener setter
                    if (canOptimiseRead)
                    {
                      requestingRCD.appendCompletedReadDataBufferList(groupIndex, dataBufferList.get(groupIndex));
                    }
                    else
                    {
                      requestingRCD.setCompletedReadDataBufferList(groupIndex, dataBufferList.get(groupIndex));
                    }
                  }
                } // data returned
              } // valid data range

            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }

            // turn off progress bar if queue is empty
            if (statsReadRequestQ.isEmpty())
            {
              // Progress stays shown while requests are pending and is hidden once the queue
              // drains.
              setShowProgress(false, "");
            }
          }

        }
      });

    // A daemon thread does not keep the JVM running.
    dataReadTask.setDaemon(true);
    dataReadTask.setName("SGDataRead-" + ++taskCount);
    dataReadTask.start();
  }

  /**
   * @return the dataView
   */
  private StatsDataView getDataView()
  {
    return dataView;
  }

  /**
   * @param dataView the dataView to set
   */
  private void setDataView(StatsDataView dataView)
  {
    this.dataView = dataView;
  }

  /**
   * Requests are dropped while updates are suspended. A region already waiting is not queued
   * again, so repeated range edits lead to one read of its latest range.
   */
  private void queueReadRequest(RegionCellData rcd)
  {
    if (suspendUpdates.get())
      return;

    if (!statsReadRequestQ.contains(rcd))
    {
      statsReadRequestQ.add(rcd); // picked up by the data read thread
    }
  }

  public boolean getNeedInitialise()
  {
    return needInitialise;
  }

  private void setNeedInitialise(boolean value)
  {
    needInitialise = value;

  }

  /**
   * Attached to the data view's last record property: as a live file grows, the end region's start
   * moves to the new last record. That fires the start handler set in createRows, which refreshes
   * the data range and queues a read when the range is wide enough.
   */
  class EndRcdLastRecordPropertyListener implements ChangeListener<Number>
  {
    // this is the end segment of the regions
    private final RegionCellData endRcd;

    public EndRcdLastRecordPropertyListener(RegionCellData endRcd)
    {
      this.endRcd = endRcd;
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
    {
      // changing end rcd data range start causes data to be recalculated
      endRcd.setRangeStartRecordNumber(newValue.longValue()); // new range start
    }
  }

  /**
   * A region cell's text depends on which nested column shows it, found by the column's save key
   * prefix; every other cell formats its value with the column's units. Columns only ever widen to
   * fit the text. Hovering over a cell shows its row's region in the region label.
   */
  public class CellDataBaseCellFactory
      implements Callback<TableColumn<Map<String, CellDataBase>, CellDataBase>, TableCell<Map<String, CellDataBase>, CellDataBase>>
  {
    @Override
    public TableCell<Map<String, CellDataBase>, CellDataBase> call(TableColumn<Map<String, CellDataBase>, CellDataBase> param)
    {
      TableCell<Map<String, CellDataBase>, CellDataBase> cell = new TableCell<Map<String, CellDataBase>, CellDataBase>()
      {

        @Override
        public void updateItem(CellDataBase item, boolean empty)
        {
          super.updateItem(item, empty);
          if (empty || item == null)
          {
            setText(null);
          }
          else
          {
            StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> column = (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) getTableColumn();
            String dataString = "";

            // set any special formatting
            if (item.getClass() == RegionCellData.class)
            {
              String columnText = column.getSaveKey();

              // The same RegionCellData sits under all three nested keys, so the column key alone
              // decides between start time, end time and annotation text.
              if (columnText.startsWith(regionString + keySeparator + regionStringStart))
              {
                dataString = ((RegionCellData) item).getStartRecNoAsTimeRaw(column.getUnitsFormatRecord());
              }
              else if (columnText.startsWith(regionString + keySeparator + regionStringEnd))
              {
                dataString = ((RegionCellData) item).getEndRecNoAsTimeRaw(column.getUnitsFormatRecord());
              }
              else if (columnText.startsWith(regionString + keySeparator + regionStringText))
              {
                dataString = ((RegionCellData) item).getAnnotationSummary();
              }
            }
            else
            {
              dataString = item.getValueString(column.getUnitsFormatRecord());
            }

            setItem(item);

            // work out width of text and adjust col size for prettyness
            Text t = new Text(dataString);
            // The width adds 10 pixels of padding and is applied only when larger, so a column
            // never shrinks.
            double width = t.getLayoutBounds().getWidth() + 10;
            if (width > getTableColumn().getPrefWidth())
            {
              getTableColumn().setPrefWidth(width);
            }

            // set label cell text
            setText(dataString);
          }

        }
      };

      // Cells without a parent region leave the region label unchanged.
      cell.setOnMouseEntered(new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent event)
        {
          CellDataBase item = cell.getItem();
          if (item != null)
          {
            RegionCellData prc = item.getParentRegionCell();
            if (prc != null)
            {
              lblRowRegion.setText(prc.getValueString(" "));
            }
          }
        }
      });

      return cell;
    } // called for each cell...
  }

  // @formatter:off
  public class DisplayCommand
  {
    /**
     * True for a channel removed from the device list, false for one added; only additions are
     * applied by the timer.
     */
    public boolean delete;
    public ChannelInfoRecord cir;
    public DisplayCommand(boolean delete,ChannelInfoRecord cir)
    {
      this.delete=delete;
      this.cir=cir;
    }
  }
// @formatter:on

  private class RegionGroup
  {
    /**
     * The parent "Region" column, created through createColumnFor and so keyed "Region" in both
     * the table and the row maps.
     */
    protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> regionColumn = null;
    protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> startColumn = null;
    protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> endColumn = null;
    protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> textColumn = null;
  }

  // Implement CSV interface

  private String csvDelim = ""; // set in get header line

  /**
   * Builds the CSV header and stores the delimiter that csvGetNextLine uses, so it must be called
   * first. The region parent expands into three quoted headers, Start, End and Text. Every other
   * column adds a delimiter and then its header in quotes, with line breaks turned into spaces:
   * "power\nx\nMin" becomes "power x Min".
   */
  @Override
  public String csvGetHeaderLine(String delim)
  {

    StringBuilder sb = new StringBuilder();
    csvDelim = delim;

    for (TableColumn<?, ?> tc : tvMainGrid.getColumns())
    {
      String txt = tc.getText();
      if (txt.equals("Region"))
      {
        sb.append("\"Start\"");
        sb.append(csvDelim);
        sb.append("\"End\"");
        sb.append(csvDelim);
        sb.append("\"Text\"");
      }
      else
      {
        sb.append(csvDelim);
        String s = "\"" + tc.getText().replace("\n", " ") + "\"";
        sb.append(s);
      }
    }
    return sb.toString();
  }

  /**
   * Shared by successive files of one export, so each file resumes from the row where the last one
   * stopped.
   */
  private Iterator<Map<String, CellDataBase>> csvIterator;

  private List<Map<String, CellDataBase>> csvCopyItemList;

  /**
   * Returns the next row as CSV text, or an empty string when there is no iterator, no more rows,
   * or the current file has reached its row limit. Example: a limit of 3 lets three calls through;
   * the fourth finds the count at 3 and returns "", ending the file. With useOneFile true the
   * count is never checked.
   */
  @Override
  public String csvGetNextLine()
  {
    StringBuilder sb = new StringBuilder();

    // The short-circuit means fileLineCount only advances when useOneFile is false.
    if ((csvIterator == null) || !csvIterator.hasNext() || !(useOneFile || fileLineCount++ < linesInThisLile))
    {
      return "";
    }

    Map<String, CellDataBase> row = csvIterator.next();

    for (TableColumn<?, ?> tc : tvMainGrid.getColumns())
    {
      CellDataBase cdb = row.get(((StatsGridTableColumn<?, ?>) tc).getSaveKey());

      if (!tc.getText().equals("Region"))
      {
        sb.append(csvDelim);
        if (cdb != null)
        {
          sb.append(toCSVString(cdb.getValue()));
        }
      }
      else
      {
        // region start, end and text
        sb.append(((RegionCellData) cdb).getRecNoAsTimeStringRaw());
        sb.append(csvDelim);
        sb.append(((RegionCellData) cdb).getEndRecNoAsTimeRaw());
        sb.append(csvDelim);
        // The annotation summary is quoted so delimiters inside it stay in one field.
        sb.append("\"" + ((RegionCellData) cdb).getAnnotationSummary() + "\"");
      }
    }

    return sb.toString();
  }

  /**
   * Dropping both references ends the export, so a later csvGetNextLine call returns an empty
   * string until a new iterator is set up.
   */
  @Override
  public void csvTidyUp()
  {
    csvCopyItemList = null; // kill this reference
    csvIterator = null; // kill this reference
  }

  // progress text shown by the display update timer
  private volatile String recentProgressText = "";

  private boolean getShowProgress()
  {
    return showProgressProperty.get();
  }

  /**
   * Called from the read thread; the timer applies the text and visibility to the controls on its
   * next tick.
   */
  private void setShowProgress(boolean value, String text)
  {
    recentProgressText = text;
    showProgressProperty.set(value);
  }

  /**
   * Needs copyDefaultStatsGridProperties, so it only works once init has set it.
   */
  private Map<String, ChannelProperties> getChannelPropertiesMap()
  {
    return copyDefaultStatsGridProperties.getChannels();
  }

  /**
   * Set by createRows and removed by clear; null when no rows were built.
   */
  ChangeListener<Number> endRcdLastRecordPropertyListener = null;

  /**
   * Returns the properties this grid writes column state into, the same object that
   * updateProperties and clear update.
   */
  public StatsGridProperties getProperties()
  {
    return copyDefaultStatsGridProperties;
  }

}
