package application;

import Channels.ChannelInfoRecord;

import BrireBex.ChartChannelsDetailView;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import annotations.Annotations;

import application.chartWindow.tabPanes.ChartWindowTabPaneController;
import application.chartWindow.tabPanes.IFTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.controls.SampleAveragingControl;
import application.chartWindow.tabPanes.controls.SingleSampleAveragingControl;
import application.stream.StreamHardwareErrorDialog;

import csvUtils.CSVOptions;
import csvUtils.CSVRecordExport;

import dataSource.DeviceChannelStringId;
import dataSource.DeviceChannels;
import dataSource.SaveDataStruct;
import dataSource.SaveDataStructList;
import dataSource.SourceDetails;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;
import dataSource.StreamSourceView;
import dataSource.StreamStates;

import devices.IFStreamStartOptions;

import fixtures.Fixture;
import fixtures.FixtureGroup;

import gardaNix.gardaNixThreadUpdateCall;

import gartaLin.ChartWindowHighlightRegion;
import gartaLin.GartaLinControls;
import gartaLin.MainChartContextMenu;
import gartaLin.TimelineContextMenu;
import gartaLin.TimelineHighlightRegion;
import gartaLin.ZoomUndoEntry;
import gartaLin.ZoomUndoList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import properties.AppProperties;
import properties.EndRecordingAction;
import properties.StatsGridProperties;

import quataLio.QuataLio;

import zenteRix.virtualDevice.DeviceStream;
import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.TimeFormatRecord;
import src.com.quarch.utils.TimeFormatRecordOptions;
import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.javafx.QAnimationTimer;

/**
 * Controller of ChartWindow.fxml, the hub of the chart window.
 * 
 * It owns the channel tree, the main chart and the timeline with their navigation, the context
 * menus and highlight regions, the sample time and record controls in the bottom toolbar, the
 * annotations, and the StreamSource: a recording opened from disk, or the live stream of the
 * connected module, started and stopped from the record button or the scripting interface.
 * An update loop requests data from the StreamSourceView of each chart and draws them.
 */
public class ChartWindowController implements ChartWindowInterface, StreamingInterface, SaveAsInterface, TimelineMenuInterface
{
	// stream status field states, as the scripting handlers read them
	private static final int STATE_IDLE = 0;
	private static final int STATE_STARTING = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_STOPPING = 3;

	// record button states
	private static final int BUTTON_STOPPED = 0;
	private static final int BUTTON_RUNNING = 1;

	@FXML private SplitPane spTabDivider;
	@FXML private TabPane tabPaneMain;
	@FXML private SplitPane spTabDividerRight;
	@FXML private TabPane tabPaneMainRight;
	@FXML private SplitPane chartWinSplitPane;
	@FXML private Pane innerChartWinChartPane;
	@FXML private Pane innerChartWinTimelinePane;
	@FXML public ToolBar toolBarBottomControls;
	@FXML private ToggleButton tbtnRecord;
	@FXML private TextField tfStreamingStatus;
	@FXML private HBox hbSampleTime;
	@FXML private Label lblMultirate;
	@FXML private ToggleButton tbtnAnnotate;
	@FXML private Button btnZoomUndo;
	@FXML private Button btnResetFaults;

	private final ToggleGroup tabPaneToggleGroup = new ToggleGroup();
	private final ToggleGroup tabRHSPaneToggleGroup = new ToggleGroup();
	private final Map<String, Tab> lhsTabs = new HashMap<String, Tab>();

	private final BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);
	private final BooleanProperty isLiveConnectionProperty = new SimpleBooleanProperty(false);
	private final BooleanProperty isChartDataAvailable = new SimpleBooleanProperty(false);
	private final BooleanProperty canSaveProperty = new SimpleBooleanProperty(false);
	// the main window binds File > Save's disable state to canSave(): true while there is nothing to save
	private final BooleanProperty saveDisabledProperty = new SimpleBooleanProperty(true);
	private final LongProperty datasetStartRecNo = new SimpleLongProperty(0L);
	private final LongProperty datasetEndRecNo = new SimpleLongProperty(0L);
	private final ObjectProperty<Annotations> annotationsObjectProperty = new SimpleObjectProperty<Annotations>();

	private TreeFileEntry treeFileEntry = null;
	private TreeDeviceEntry treeDeviceEntry = null;
	private ChartWindowPersistentData chartWindowPersistentData = null;
	private VirtualDevice virtualDevice = null;

	// the channels of the stream source; the charts build their axes from this list
	private final DeviceChannels deviceChannels = new DeviceChannels();
	private StreamSource streamSource = null;

	private ChartChannelsDetailView chartChannelsDetailView;
	private FXChart2dOptions mainChartOptions;
	private FXChart2dOptions timelineOptions;
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	private GartaLinControls mainNavigation;
	private GartaLinControls timelineNavigation;
	private MainChartContextMenu mainChartContextMenu;
	private TimelineContextMenu timelineContextMenu;
	private final ZoomUndoList zoomUndoList = new ZoomUndoList();
	private ChartWindowHighlightRegion chartWindowHighlightRegion;
	private TimelineHighlightRegion timelineHighlightRegion;
	private ChartWindowSampleTime chartWindowSampleTime;
	private final Map<Integer, SingleSampleAveragingControl> multiRateControls = new LinkedHashMap<Integer, SingleSampleAveragingControl>();
	// the statistics grid window (Windows > Statistics Grid), made hidden for each recording
	private QuataLio statsGridWindow = null;

	private final ConcurrentLinkedQueue<gardaNixThreadUpdateCall> guiUpdateQueue = new ConcurrentLinkedQueue<gardaNixThreadUpdateCall>();
	private QAnimationTimer updateTimer = null;
	private boolean pausedSaveState = false;
	private boolean liveViewsAttached = false;
	private StreamRecordModes streamRecordMode = StreamRecordModes.PREVIEWSTREAM;
	private boolean promptOnStop = false;
	private boolean userStopRequested = false;
	// a stream was started and has not stopped yet (it runs once its header is read)
	private boolean streamActive = false;

	public ChartWindowController()
	{
	}

	@FXML
	protected void initialize()
	{
		// saveDisabledProperty is always the inverse of canSaveProperty.
		saveDisabledProperty.bind(canSaveProperty.not());
	}

	//==========================================================================
	// Linking to a recording or a live module
	//==========================================================================

	/**
	 * Build the window for a recording (tfe) or a live module (tde); the other one is null.
	 */
	public void linkSource(TreeFileEntry tfe, TreeDeviceEntry tde, ChartWindowPersistentData chartWindowPersistentData)
	{
		this.treeFileEntry = tfe;
		this.treeDeviceEntry = tde;
		this.chartWindowPersistentData = chartWindowPersistentData;
		isLiveConnectionProperty.set(tde != null);

		// The globals always point to the window linked last.
		Globals.chartWindowClass = this;
		Globals.saveClass = this;
		Globals.exportToCSVClass = this;
		Globals.streamingInterfaceClass = this;
		Globals.timelineMenuClass = this;

		chartChannelsDetailView = new ChartChannelsDetailView(this, AppProperties.getInstance().getColorMap(), isStreamRunning, Globals.primaryStage);

		initToolbar();
		initGardaNix();

		// the charts take their axes from the channels the StreamSource adds, so they come first
		createCharts();
		if (tfe != null)
		{
			linkArchive(tfe);
		}
		else
		{
			linkLive(tde);
		}

		startUpdateLoop();
	}

	private void createCharts()
	{
		mainChartOptions = new FXChart2dOptions();
		mainChartOptions.labels = true;
		mainChartOptions.xAxisBottom = true;
		mainChartOptions.fullXAxisLabels = true;
		mainChartOptions.dragGesture = true;
		mainChartOptions.timeFormatRecord = newTimeFormatRecord();
		mainChartOptions.annotationIcon = annotationIcon();
		mainChartOptions.chartChannelsDetailViewProperty.set(chartChannelsDetailView);

		timelineOptions = new FXChart2dOptions();
		timelineOptions.labels = false;
		timelineOptions.xAxisBottom = false;
		timelineOptions.fullXAxisLabels = false;
		timelineOptions.dragNavigation = true;
		timelineOptions.timeFormatRecord = newTimeFormatRecord();
		timelineOptions.annotationIcon = annotationIcon();
		timelineOptions.chartChannelsDetailViewProperty.set(chartChannelsDetailView);

		mainChart2dCanvas = new FXChart2d(AppProperties.MAIN_CHARTNameString, deviceChannels, innerChartWinChartPane, AppProperties.getInstance().getColorMap(), mainChartOptions);
		timeline2dCanvas = new FXChart2d(AppProperties.TIMELINENameString, deviceChannels, innerChartWinTimelinePane, AppProperties.getInstance().getColorMap(), timelineOptions);

		boolean isLive = (treeDeviceEntry != null);
		// A live main chart starts at zoom 1.0, a recording at -1.0.
		mainNavigation = new GartaLinControls(mainChart2dCanvas, false, isLive ? 1.0 : -1.0);
		double timelineStartZoom = isLive ? AppProperties.getInstance().getTimelineLiveStartZoom() : AppProperties.getInstance().getTimelineArchiveStartZoom();
		timelineNavigation = new GartaLinControls(timeline2dCanvas, true, timelineStartZoom);
		// the main chart's own navigation moves it, and the timeline highlight follows it again, also after a move of the highlight (Between Times, a scroll pan) left it marked as dragged
		mainNavigation.createNavigationToolBar().addEventFilter(ActionEvent.ACTION, event -> timeline2dCanvas.highlightArea_setDragging(false));
		mainNavigation.setReplyListener(reply ->
		{
			// the Stats tab shows the statistics of the data in the main chart
			IFTabPane statsTab = (Globals.qpsMainController == null) ? null : Globals.qpsMainController.getRHSTab("tabStats");
			if (statsTab instanceof StatsTabPane)
			{
				((StatsTabPane) statsTab).setStats(reply);
			}
		});

		mainChartContextMenu = new MainChartContextMenu(this);
		timelineContextMenu = new TimelineContextMenu(this);

		chartWindowHighlightRegion = new ChartWindowHighlightRegion(this);
		chartWindowHighlightRegion.setMainChart2dCanvasUsetInteractionEnable(true);
		timelineHighlightRegion = new TimelineHighlightRegion(this);
		timelineHighlightRegion.setTimeline2dCanvasUsetInteractionEnable(true);

		// the timeline highlight is made before the timeline has its height; a full-height highlight stays full height
		timeline2dCanvas.getMouseEventArea().heightProperty().addListener((observable, oldValue, newValue) ->
		{
			// The check has a 1 pixel margin. For example, an old height of 100 and a highlight of
			// 99.5 count as full height, so the highlight grows with the timeline.
			if (timeline2dCanvas.highlightArea_getHeight() >= (oldValue.doubleValue() - 1.0))
			{
				timeline2dCanvas.highlightArea_maximiseYHeight();
			}
		});
		// a width change moves the range under the highlight's pixels: it follows the main chart's range again
		timeline2dCanvas.getMouseEventArea().widthProperty().addListener((observable, oldValue, newValue) -> timeline2dCanvas.highlightArea_setDragging(false));

		mainChart2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
		timeline2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
	}

	// x axis time format, following the time axis preferences
	private static TimeFormatRecord newTimeFormatRecord()
	{
		TimeFormatRecordOptions timeFormatRecordOptions = new TimeFormatRecordOptions();
		timeFormatRecordOptions.setFractionDigits(AppProperties.getInstance().getxAxisTimePrecision());
		TimeFormatRecord timeFormatRecord = new TimeFormatRecord(timeFormatRecordOptions);
		timeFormatRecord.getxAxisModeProperty().bind(AppProperties.getInstance().getxAxisModeProperty());
		timeFormatRecord.getUseHHMMSSProperty().bind(AppProperties.getInstance().getxAxisDisplayAsHHMMSSProperty());
		return timeFormatRecord;
	}

	// a small square marking an annotation on the charts
	private static Image annotationIcon()
	{
		int size = 8;
		WritableImage image = new WritableImage(size, size);
		PixelWriter pw = image.getPixelWriter();
		for (int x = 0; x < size; x++)
		{
			for (int y = 0; y < size; y++)
			{
				pw.setColor(x, y, Color.GOLD);
			}
		}
		return image;
	}

	private void initToolbar()
	{
		tbtnAnnotate.selectedProperty().addListener((observable, oldValue, newValue) ->
		{
			mainChart2dCanvas.enableAnnotations(newValue);
			timeline2dCanvas.enableAnnotations(newValue);
		});

		btnZoomUndo.setOnAction(event -> undoZoom());

		btnResetFaults.setOnAction(event ->
		{
			if (streamSource != null)
			{
				new ResetFaults(this, streamSource).handle();
			}
		});
		// Fault reset is shown only for a live module; setManaged(false) also frees its space in
		// the toolbar.
		btnResetFaults.setVisible(treeDeviceEntry != null);
		btnResetFaults.setManaged(treeDeviceEntry != null);
	}

	// record button and status field, through the application wide ChartWindowGardaNix
	private void initGardaNix()
	{
		ChartWindowGardaNix gardaNix = Globals.chartWindowGardaNix;
		gardaNix.setGuiUpdateQueue(guiUpdateQueue);

		Image playImage = new Image(getClass().getResource("/application/icons/ic_play_arrow_black_18dp.png").toExternalForm(), 18, 18, true, true);
		Image stopImage = new Image(getClass().getResource("/application/icons/ic_stop_black_18dp.png").toExternalForm(), 18, 18, true, true);

		gardaNix.getBtnStartStop().setImageForState(BUTTON_STOPPED, new ImageView(playImage));
		gardaNix.getBtnStartStop().setImageForState(BUTTON_RUNNING, new ImageView(stopImage));
		gardaNix.getBtnStartStop().setCaptionForState(BUTTON_STOPPED, "Record");
		gardaNix.getBtnStartStop().setCaptionForState(BUTTON_RUNNING, "Stop");
		gardaNix.getBtnStartStop().setGUIOnAction(event -> toggleStream(true));
		gardaNix.getBtnStartStop().setCmdOnAction(userInteractionExpected ->
		{
			// a running stream is Stopping at once and only stopped: a stop sent before the FX thread runs finds no stream running
			if (gardaNix.getTfStreamingStatus().getState() == STATE_RUNNING)
			{
				gardaNix.getTfStreamingStatus().setState(STATE_STOPPING);
				Platform.runLater(() -> iStopStream(false));
				return 0;
			}
			Platform.runLater(() -> toggleStream(userInteractionExpected));
			return 0;
		});
		gardaNix.getBtnStartStop().setButton(tbtnRecord);
		gardaNix.getBtnStartStop().setVisible(true);
		// The record button works only in a live window.
		gardaNix.getBtnStartStop().setDisable(treeDeviceEntry == null);
		gardaNix.getBtnStartStop().setState(BUTTON_STOPPED);

		gardaNix.getTfStreamingStatus().setCaptionForState(STATE_IDLE, "Stopped");
		gardaNix.getTfStreamingStatus().setCaptionForState(STATE_STARTING, "Starting");
		gardaNix.getTfStreamingStatus().setCaptionForState(STATE_RUNNING, "Recording");
		gardaNix.getTfStreamingStatus().setCaptionForState(STATE_STOPPING, "Stopping");
		gardaNix.getTfStreamingStatus().setStyleForState(STATE_IDLE, "");
		gardaNix.getTfStreamingStatus().setStyleForState(STATE_STARTING, "-fx-background-color: orange;");
		gardaNix.getTfStreamingStatus().setStyleForState(STATE_RUNNING, "-fx-background-color: lightgreen;");
		gardaNix.getTfStreamingStatus().setStyleForState(STATE_STOPPING, "-fx-background-color: orange;");
		gardaNix.getTfStreamingStatus().setTextField(tfStreamingStatus);
		gardaNix.getTfStreamingStatus().setState(STATE_IDLE);

		tbtnRecord.setSelected(false);
	}

	private void linkArchive(TreeFileEntry tfe)
	{
		try
		{
			streamSource = new StreamSource(deviceChannels, tfe.getArchiveName());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// After a failed open streamSource stays null and the window has no data, but the
			// update loop still starts.
			return;
		}

		syncDeviceChannels();
		if (chartWindowPersistentData != null)
		{
			deviceChannels.applyDisabledChannelList(chartWindowPersistentData.channelDisabledList);
		}

		Globals.chartWindowGardaNix.setStreamSource(streamSource);
		streamSource.initFXSync();

		chartChannelsDetailView.initialiseDeviceChannels(deviceChannels);

		mainNavigation.setStreamSourceView(streamSource.createView(0), deviceChannels);
		timelineNavigation.setStreamSourceView(streamSource.createView(0), deviceChannels);
		// A recording from disk does not grow, so both charts start paused.
		mainNavigation.setPaused(true);
		timelineNavigation.setPaused(true);

		chartWindowSampleTime = new ChartWindowSampleTime(this, hbSampleTime, streamSource, lblMultirate);
		// Several sample time channels get the popover. Otherwise the one combo box shows the
		// fixed sample time and cannot be changed.
		if (streamSource.getRwFileSource().fileSet.sampleTimeChannels().size() > 1)
		{
			chartWindowSampleTime.initialisePopOver();
		}
		else
		{
			ComboBox<String> combo = chartWindowSampleTime.getComboBox(0);
			String sampleTime = Utilities.timeHumanReadable(streamSource.getSamplePeriod_nS(), "nS", 3);
			combo.getItems().setAll(sampleTime);
			combo.getSelectionModel().select(0);
			combo.setMouseTransparent(true);
		}

		Annotations annotations = new Annotations(streamSource.getArchiveFileBasePath(), streamSource.getSamplePeriod_nS());
		annotations.loadFromFile();
		// the stats grid's regions start at the recording's first record (a saved range need not start at 0) and end one past its last
		datasetStartRecNo.set(streamSource.getFirstRecordNumber());
		// The end is one past the last record; for example, records 0 to 999 give 1000.
		datasetEndRecNo.set(streamSource.getLastRecordNumber() + 1);
		setAnnotations(annotations);
		initStatsGrid();

		isChartDataAvailable.set(true);
		// A recording opened from disk is not offered to File > Save.
		canSaveProperty.set(false);
		Globals.chartWindowGardaNix.setGuiInitialiseComplete();
	}

	private void linkLive(TreeDeviceEntry tde)
	{
		streamSource = new StreamSource(tde.getDeviceInfo(), deviceChannels, tde.qisIO.getConnectionBlock(), tde.device, StreamRecordModes.PREVIEWSTREAM);
		streamSource.initFXSync();
		Globals.chartWindowGardaNix.setStreamSource(streamSource);

		streamSource.getStreamStateProperty().addListener((observable, oldValue, newValue) ->
		{
			// The state changes on the stream's thread; the handling is moved to the FX thread.
			Platform.runLater(() -> streamStateChanged(newValue));
		});

		// A live window has empty annotations until the first stream's header is read.
		setAnnotations(new Annotations());
	}

	/**
	 * Second half of a live window, once the device model exists (openDeviceView).
	 */
	public void setVirtualDevice(VirtualDevice virtualDevice)
	{
		this.virtualDevice = virtualDevice;
		if (virtualDevice == null)
		{
			return;
		}

		initLiveSampleTime();

		// the channel tree reads the output tab, which layoutChartWindowTabs adds after this call
		Platform.runLater(() ->
		{
			chartChannelsDetailView.initialiseDeviceChannels(deviceChannels);
			Globals.chartWindowGardaNix.setGuiInitialiseComplete();
		});
	}

	// the toolbar sample time: one control per fixture group on a multi-rate module
	private void initLiveSampleTime()
	{
		// The controls of a previously linked device are cleared before new ones are made.
		multiRateControls.clear();
		chartWindowSampleTime = new ChartWindowSampleTime(this, virtualDevice, hbSampleTime, multiRateControls, lblMultirate);

		Fixture fixture = virtualDevice.getFixture();
		boolean isMultiRate = (fixture.getFixtureChannels().getMultirateGroups() == 1);
		if (isMultiRate)
		{
			for (FixtureGroup fixtureGroup : fixture.getFixtureGroups().getFixtureGroups())
			{
				int grp = fixtureGroup.getNumber();
				// Group 0 uses the plain command, the others name their group; for example group 2
				// polls "record:averaging:group 2?".
				String pollCommand = (grp == 0) ? "record:averaging?" : "record:averaging:group " + grp + "?";
				String actionCommand = (grp == 0) ? "record:averaging" : "record:averaging:group " + grp;
				SingleSampleAveragingControl control = new SingleSampleAveragingControl(virtualDevice, this, new VBox(), pollCommand, actionCommand, grp, false);
				multiRateControls.put(grp, control);
			}
			chartWindowSampleTime.initialisePopOver();
		}
	}

	public VirtualDevice getVirtualDevice()
	{
		return virtualDevice;
	}

	/**
	 * The stats grid of the recording on view, hidden until Windows > Statistics Grid shows it;
	 * made here so that the scripting export works before the window is opened.
	 */
	private void initStatsGrid()
	{
		if (statsGridWindow == null)
		{
			statsGridWindow = new QuataLio();
			if (Globals.mnuStatsGridWin != null)
			{
				// The menu action is set when the grid window is first made; a later recording
				// reuses the window.
				Globals.mnuStatsGridWin.setOnAction(event -> statsGridWindow.getController().show());
			}
		}
		else
		{
			// A reused grid is cleared before it is initialised for the new recording.
			statsGridWindow.getController().clear();
		}
		// the grid's columns follow the channels its stats are read for: the source's own list, which user channels join
		statsGridWindow.getController().init(streamSource, getStatsGridProperties(), statsGridWindow, false, streamSource.getDeviceChannels(), annotationsObjectProperty.get(), datasetStartRecNo, datasetEndRecNo);
	}

	private void setAnnotations(Annotations annotations)
	{
		// each chart lets go of the list it watched before it links the new one
		mainChart2dCanvas.clearAnnotations();
		timeline2dCanvas.clearAnnotations();
		// the annotation data is one for the whole program: the last recording's annotations go before the next one's
		Annotations previous = annotationsObjectProperty.get();
		if (previous != null)
		{
			// the Annotations tab lets go of the previous list when the property turns null
			annotationsObjectProperty.set(null);
			previous.clear();
		}
		Globals.annotations = annotations;
		annotationsObjectProperty.set(annotations);
		mainChartOptions.setAnnotations(annotations);
		timelineOptions.setAnnotations(annotations);
	}

	//==========================================================================
	// Update loop
	//==========================================================================

	private void startUpdateLoop()
	{
		updateTimer = new QAnimationTimer(1.0 / 25.0)
		{
			@Override
			public void handleUpdate(long nowNS)
			{
				updateCharts();
			}
		};
		updateTimer.start();
	}

	private void updateCharts()
	{
		gardaNixThreadUpdateCall call;
		// Calls queued from other threads run here on the FX thread, in order, before the charts
		// are updated.
		while ((call = guiUpdateQueue.poll()) != null)
		{
			call.execute();
		}

		// getAndSet clears the flag in the same step, so a refresh asked for while this one runs
		// is seen on the next frame.
		if (Globals.chartWindowGardaNix.refreshNeeded.getAndSet(false))
		{
			addCreatedChannels();
			mainNavigation.refresh();
			timelineNavigation.refresh();
		}

		// a recording from disk does not grow; a live one is read as it is written
		long streamSize = 1;
		if ((streamSource != null) && (treeDeviceEntry != null))
		{
			streamSize = streamSource.streamSizeFXSynced.get();
		}
		boolean isLive = isStreamRunning.get();

		timelineNavigation.update(streamSize, isLive);
		mainNavigation.update(streamSize, isLive);

		// A negative record number means the timeline does not know it yet, and the properties
		// keep their last values.
		if (timelineNavigation.getDatasetStartRecNo() >= 0)
		{
			datasetStartRecNo.set(timelineNavigation.getDatasetStartRecNo());
		}
		if (timelineNavigation.getDatasetEndRecNo() >= 0)
		{
			datasetEndRecNo.set(timelineNavigation.getDatasetEndRecNo());
		}

		if ((mainNavigation.getStreamSourceView() != null) && mainChart2dCanvas.firstDataDrawn)
		{
			double zoom = mainNavigation.getZoomLevel();
			// A zoom of 0 is bracketed as zoom 1.
			if (zoom == 0.0)
			{
				zoom = 1.0;
			}
			timeline2dCanvas.highlightArea_bracketZone(zoom, mainChart2dCanvas.getMinXRecNo(), mainChart2dCanvas.getMaxXRecNo());
		}

		chartWindowHighlightRegion.drawHighlightRegion();
	}

	//==========================================================================
	// Live stream: start and stop
	//==========================================================================

	private void toggleStream(boolean userInteractionExpected)
	{
		// The choice follows streamActive, not the button's selected state, which the button
		// toggles itself before this runs.
		if (streamActive)
		{
			stopStream();
		}
		else
		{
			startStream(userInteractionExpected);
		}
	}

	private void startStream(boolean userInteractionExpected)
	{
		ChartWindowGardaNix gardaNix = Globals.chartWindowGardaNix;
		boolean externalStart = gardaNix.isExternalStreamStart();
		// The external start flag is used once; a later start from the button uses the default
		// folder and the end recording preference.
		gardaNix.setExternalStreamStart(false);

		// Without a live module the button is returned to unselected and nothing starts.
		if ((streamSource == null) || (virtualDevice == null) || (treeDeviceEntry == null))
		{
			tbtnRecord.setSelected(false);
			return;
		}

		gardaNix.getTfStreamingStatus().setState(STATE_STARTING);

		DeviceStream deviceStream = new DeviceStream(virtualDevice);
		DeviceStream.StreamAvailability availability = deviceStream.queryAvailability();
		if (availability != DeviceStream.StreamAvailability.AVAILABLE)
		{
			boolean takeOver = false;
			// Without user interaction the takeover dialog is never shown and takeOver stays
			// false, so a scripted start on a busy module fails.
			if (userInteractionExpected)
			{
				StreamHardwareErrorDialog dialog = new StreamHardwareErrorDialog();
				takeOver = (dialog.showAndWait().orElse(StreamHardwareErrorDialog.StreamErrorDialogResponse.CANCEL) == StreamHardwareErrorDialog.StreamErrorDialogResponse.ATTEMPT_TAKEOVER);
			}
			if (!takeOver || !deviceStream.attemptTakeover())
			{
				streamStartFailed();
				return;
			}
		}

		String recordingPath;
		String recordingName;
		if (externalStart)
		{
			recordingPath = gardaNix.getRecordingPath();
			recordingName = gardaNix.getRecordingName();
			// "$start stream" names a folder that does not exist yet; without a name the last recording's names remain,
			// and the new recording goes to the default folder instead of over that one
			if (recordingName.isEmpty() || new File(recordingPath, recordingName).exists())
			{
				recordingPath = AppProperties.getUserRWDirectoryPath();
				recordingName = "";
			}
			streamRecordMode = StreamRecordModes.PERSISTENTSTREAM;
			promptOnStop = false;
		}
		else
		{
			recordingPath = AppProperties.getUserRWDirectoryPath();
			recordingName = "";
			EndRecordingAction endRecordingAction = AppProperties.getInstance().getEndRecordingAction();
			// DELETE records a preview stream; KEEP and PROMPT record a persistent one, and PROMPT
			// also asks what to do when the stream stops.
			streamRecordMode = (endRecordingAction == EndRecordingAction.DELETE) ? StreamRecordModes.PREVIEWSTREAM : StreamRecordModes.PERSISTENTSTREAM;
			promptOnStop = (endRecordingAction == EndRecordingAction.PROMPT);
		}

		// the charts move to the new recording once its header is read
		detachLiveViews();

		IFStreamStartOptions streamStartOptions = null;
		RecordingTabPane recordingTabPane = ChartWindowTabPaneController.recordingTabPane(virtualDevice);
		if ((recordingTabPane != null) && (recordingTabPane.getRecordEnableControl() != null))
		{
			streamStartOptions = recordingTabPane.getRecordEnableControl().getPowerRecordChannelOptions();
		}

		// This is cleared before each start, so a failed state of this stream brings up the error
		// dialog unless the user stops it.
		userStopRequested = false;
		streamSource.clearStreamData();
		boolean started = streamSource.initiateStream(recordingPath, recordingName, deviceChannels, streamRecordMode, streamStartOptions);
		if (!started)
		{
			streamStartFailed();
			return;
		}

		AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, "Stream started");
		// streamActive turns true only when initiateStream succeeded; after a failure the next
		// toggle tries a start again.
		streamActive = true;
		canSaveProperty.set(false);
		tbtnRecord.setSelected(true);
		gardaNix.getBtnStartStop().setState(BUTTON_RUNNING);
	}

	private void streamStartFailed()
	{
		Globals.chartWindowGardaNix.getTfStreamingStatus().setState(STATE_IDLE);
		Globals.chartWindowGardaNix.getBtnStartStop().setState(BUTTON_STOPPED);
		tbtnRecord.setSelected(false);
		AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.WARNING, "Stream did not start");
	}

	private void stopStream()
	{
		if (streamSource == null)
		{
			return;
		}
		userStopRequested = true;
		Globals.chartWindowGardaNix.getTfStreamingStatus().setState(STATE_STOPPING);
		streamSource.terminateStream();
		// terminateStream may already have left the state STOPPED. streamStopped then runs here,
		// and the queued STOPPED change finds streamActive false and does nothing, so
		// streamStopped runs only once per stream.
		if (streamSource.getStreamStateProperty().get() == StreamStates.STOPPED)
		{
			streamStopped();
		}
	}

	// on the FX thread, from the stream state machine thread
	private void streamStateChanged(StreamStates state)
	{
		if (state == null)
		{
			return;
		}
		switch (state)
		{
		case WAITHEADER:
			Globals.chartWindowGardaNix.getTfStreamingStatus().setState(STATE_STARTING);
			break;

		case HEADERREAD:
		case RUNNING:
			// The views attach once per stream, and only once the source has its file source.
			// detachLiveViews in startStream clears liveViewsAttached for the next stream.
			if (!liveViewsAttached && (streamSource.getRwFileSource() != null))
			{
				attachLiveViews();
			}
			// isStreamRunning turns true only on RUNNING, not on HEADERREAD, and only for a stream
			// this window started.
			if (streamActive && !isStreamRunning.get() && (state == StreamStates.RUNNING))
			{
				isStreamRunning.set(true);
			}
			Globals.chartWindowGardaNix.getTfStreamingStatus().setState(STATE_RUNNING);
			break;

		case STOPPED:
			if (streamActive)
			{
				streamStopped();
			}
			break;

		default:
			break;
		}
	}

	private void attachLiveViews()
	{
		liveViewsAttached = true;
		// the charts show only this stream's channels: their axes are made again as the channels are added
		mainChart2dCanvas.yAxisList.clearList();
		timeline2dCanvas.yAxisList.clearList();
		// The axis lists were emptied first, so the axes are made again from the channels that
		// setAll adds.
		syncDeviceChannels();
		// the channel tree and the Summary tab's values follow the stream's channels
		chartChannelsDetailView.linkDeviceChannels(deviceChannels);

		mainNavigation.setStreamSourceView(streamSource.createView(0), deviceChannels);
		timelineNavigation.setStreamSourceView(streamSource.createView(0), deviceChannels);
		mainNavigation.setPaused(false);
		timelineNavigation.setPaused(false);
		// The zoom and the undo list are reset because old zoom entries hold record numbers of the
		// previous recording.
		mainNavigation.setZoomLevel(1.0);
		zoomUndoList.clear();

		String basePath = streamSource.getLiveFileBasePath();
		setAnnotations(new Annotations(basePath, streamSource.getSamplePeriod_nS()));

		File recordingDir = new File(basePath);
		// With no parent part in the base path, the recording path and name keep their previous
		// values.
		if (recordingDir.getParent() != null)
		{
			Globals.chartWindowGardaNix.setRecordingPath(recordingDir.getParent() + File.separator);
			Globals.chartWindowGardaNix.setRecordingName(recordingDir.getName());
		}
		initStatsGrid();

		isChartDataAvailable.set(true);
	}

	/**
	 * The StreamSource keeps its channels in a list of its own (a new one for each recording it
	 * writes), not in the one it is given; the charts add their axes as channels are added to
	 * deviceChannels, so the source's channels are copied there.
	 */
	private void syncDeviceChannels()
	{
		DeviceChannels sourceChannels = streamSource.getDeviceChannels();
		// When the source already uses this list there is nothing to copy. Otherwise the copy is a
		// snapshot of the source list taken before setAll.
		if (sourceChannels != deviceChannels)
		{
			deviceChannels.setAll(new ArrayList<>(sourceChannels));
		}
	}

	/**
	 * $create channel adds a user channel to the source's list and asks for a refresh; the charts,
	 * the channel tree and the Summary tab add it as it reaches deviceChannels.
	 */
	private void addCreatedChannels()
	{
		// Until a view is attached, which for a live window means until the first header is read,
		// created channels wait in the source list.
		if (mainNavigation.getStreamSourceView() == null)
		{
			return;
		}
		// The loop reads a copy because the source list may grow while it runs. The contains check
		// keeps each channel in deviceChannels once.
		for (ChannelInfoRecord cir : new ArrayList<>(streamSource.getDeviceChannels()))
		{
			if (!deviceChannels.contains(cir))
			{
				deviceChannels.add(cir);
			}
		}
	}

	private void detachLiveViews()
	{
		// the last recording keeps the annotations added after its stream stopped
		if (liveViewsAttached)
		{
			// attachLiveViews always sets annotations before liveViewsAttached can be true, so the
			// property is not null here.
			annotationsObjectProperty.get().saveToFile();
		}
		StreamSourceView mainView = mainNavigation.getStreamSourceView();
		StreamSourceView timelineView = timelineNavigation.getStreamSourceView();
		// The views are taken from the navigation before they are shut down, so the update loop
		// never reads a view that is shut.
		mainNavigation.setStreamSourceView(null, deviceChannels);
		timelineNavigation.setStreamSourceView(null, deviceChannels);
		if (mainView != null)
		{
			streamSource.shutdownView(mainView);
		}
		if (timelineView != null)
		{
			streamSource.shutdownView(timelineView);
		}
		liveViewsAttached = false;
		isChartDataAvailable.set(false);
	}

	private void streamStopped()
	{
		ChartWindowGardaNix gardaNix = Globals.chartWindowGardaNix;
		streamActive = false;
		isStreamRunning.set(false);
		tbtnRecord.setSelected(false);
		gardaNix.getBtnStartStop().setState(BUTTON_STOPPED);
		gardaNix.getTfStreamingStatus().setState(STATE_IDLE);

		String stateStr = streamSource.getStreamStateStrProperty().get();
		AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, "Stream stopped: " + stateStr);

		// A stream that stopped before its header was read has no views, so there is nothing to
		// save, pause or prompt for.
		if (liveViewsAttached)
		{
			Annotations annotations = annotationsObjectProperty.get();
			if (annotations != null)
			{
				annotations.saveToFile();
			}
			// File > Save is enabled only after a stream that reached the charts has stopped.
			canSaveProperty.set(true);

			// the stopped recording stays on view and can be zoomed and panned
			mainNavigation.setPaused(true);
			mainNavigation.refresh();
			timelineNavigation.refresh();

			if (promptOnStop)
			{
				StreamStopDialogData streamStopDialogData = new StreamStopDialogData();
				streamStopDialogData.streamState = new SimpleStringProperty(stateStr);
				streamStopDialogData.recordingLocation = streamSource.getLiveFileBasePath();
				streamStopDialogData.deleteOnClose = false;
				new StreamStopDialog(Globals.primaryStage, streamStopDialogData);
				// deleteOnClose is read after the dialog's constructor returns; it stays false
				// unless the dialog changes it.
				streamSource.setDeleteOnClose(streamStopDialogData.deleteOnClose);
			}
		}

		// The error dialog is shown only for a stop the user did not ask for, whose state text
		// contains "fail" in any case.
		if (!userStopRequested && (stateStr != null) && stateStr.toLowerCase().contains("fail"))
		{
			new StreamHardwareErrorDialog(stateStr).show();
		}
	}

	//==========================================================================
	// StreamingInterface
	//==========================================================================

	@Override
	public void iStartStream()
	{
		// A start while a stream is active is ignored, as is a stop with none active.
		if (!streamActive)
		{
			startStream(true);
		}
	}

	@Override
	public void iStopStream(boolean destroySession)
	{
		if (streamActive)
		{
			stopStream();
		}
	}

	@Override
	public ReadOnlyBooleanProperty isLiveConnection()
	{
		return isLiveConnectionProperty;
	}

	@Override
	public ReadOnlyBooleanProperty getIsStreamRunningProperty()
	{
		return isStreamRunning;
	}

	@Override
	public ReadOnlyBooleanProperty getIsChartDataAvailableProperty()
	{
		return isChartDataAvailable;
	}

	public BooleanProperty getisStreamRunning()
	{
		return isStreamRunning;
	}

	//==========================================================================
	// Closing
	//==========================================================================

	public void shutdown()
	{
		if (updateTimer != null)
		{
			updateTimer.stop();
		}

		// The stream is ended here without streamStopped, so no dialogs are shown and no stop is
		// logged while the window closes.
		if (streamActive)
		{
			userStopRequested = true;
			streamSource.terminateStream();
			streamActive = false;
			isStreamRunning.set(false);
		}

		Annotations annotations = annotationsObjectProperty.get();
		// a live window's recording keeps the annotations added after its stream stopped
		if ((annotations != null) && ((treeFileEntry != null) || liveViewsAttached))
		{
			annotations.saveToFile();
		}

		chartWindowHighlightRegion.setMainChart2dCanvasUsetInteractionEnable(false);
		timelineHighlightRegion.setTimeline2dCanvasUsetInteractionEnable(false);
		mainChart2dCanvas.shutdown();
		timeline2dCanvas.shutdown();

		mainNavigation.setStreamSourceView(null, deviceChannels);
		timelineNavigation.setStreamSourceView(null, deviceChannels);
		// the annotation data is one for the whole program: the next window's annotations start empty
		if (annotations != null)
		{
			annotations.clear();
		}
		if (statsGridWindow != null)
		{
			statsGridWindow.getController().shutDown();
		}
		if (streamSource != null)
		{
			streamSource.shutdown();
		}

		ChartWindowGardaNix gardaNix = Globals.chartWindowGardaNix;
		// The shared GardaNix source is cleared only if it still belongs to this window.
		if (gardaNix.getStreamSource() == streamSource)
		{
			gardaNix.setStreamSource(null);
		}
		gardaNix.getTfStreamingStatus().setState(STATE_IDLE);
		gardaNix.getBtnStartStop().setState(BUTTON_STOPPED);
		gardaNix.resetGuiInitialiseComplete();

		// The globals are cleared only while they still point to this window, so a window linked
		// later keeps its registration.
		if (Globals.chartWindowClass == this)
		{
			Globals.chartWindowClass = null;
			Globals.saveClass = null;
			Globals.exportToCSVClass = null;
			Globals.streamingInterfaceClass = null;
			Globals.timelineMenuClass = null;
		}
	}

	public ArrayList<DeviceChannelStringId> getDisabledList()
	{
		return deviceChannels.getDisabledChannels();
	}

	public StatsGridProperties getStatsGridProperties()
	{
		if (chartWindowPersistentData == null)
		{
			return null;
		}
		return chartWindowPersistentData.statsGridProperties;
	}

	//==========================================================================
	// Navigation
	//==========================================================================

	/**
	 * Centre the main chart on a record, e.g. an annotation chosen in the Annotations tab.
	 */
	public void gotoRecNumber(long recNo)
	{
		// The timeline is paused so that it does not move the view away from the record just
		// centred.
		timelineNavigation.setPaused(true);
		mainNavigation.setChartCentreRecNo(recNo);
	}

	/**
	 * The pause state to go back to when the zooms are undone.
	 */
	public void setPausedSaveState(boolean paused)
	{
		pausedSaveState = paused;
	}

	private void undoZoom()
	{
		if (zoomUndoList.size() == 0)
		{
			return;
		}
		// the last entry is the current zoom; go back to the one before it
		zoomUndoList.take();
		ZoomUndoEntry previous = zoomUndoList.peek();
		// With a single entry, take leaves the list empty, so the current zoom is dropped and
		// nothing moves.
		if (previous == null)
		{
			return;
		}
		mainChart2dCanvas.releaseAxesScale();
		timeline2dCanvas.highlightArea_maximiseYHeight();
		timeline2dCanvas.highlightArea_setDragging(false);
		if (previous.fullReset)
		{
			// A full reset entry is removed as well, so the next undo goes past it.
			zoomUndoList.take();
			mainNavigation.setDragZoomActive(false);
			// A zoom of -1.0 in an entry means the full recording rather than a record range.
			if (previous.zoom == -1.0)
			{
				mainNavigation.zoomFull();
			}
			else
			{
				mainNavigation.setChartRecRange(previous.startRec, previous.endRec);
			}
			// After a full reset the charts move again only if a stream is running and they were
			// not paused when the zooms began.
			mainNavigation.setPaused(pausedSaveState || !isStreamRunning.get());
			timelineNavigation.setPaused(pausedSaveState || !isStreamRunning.get());
		}
		else
		{
			mainNavigation.setChartRecRange(previous.startRec, previous.endRec);
		}
	}

	//==========================================================================
	// ChartWindowInterface
	//==========================================================================

	@Override
	public LongProperty getDatasetStartRecNo()
	{
		return datasetStartRecNo;
	}

	@Override
	public LongProperty getDatasetEndRecNo()
	{
		return datasetEndRecNo;
	}

	/**
	 * A record:averaging command was sent to the device from the scripting interface: show the
	 * device's new sample time in the sample time controls.
	 */
	@Override
	public void setSampleAveragingTime(String rawCommand)
	{
		if (virtualDevice == null)
		{
			return;
		}
		int grp = 0;
		String lower = rawCommand.toLowerCase();
		int pos = lower.indexOf("group");
		if (pos != -1)
		{
			// The group number is the first token after "group". For example
			// "record:averaging:group 2 32k" gives "2". With nothing after "group", the one empty
			// token fails to parse and group 0 is used.
			String[] tokens = lower.substring(pos + 5).trim().split("[\\s?]+");
			try
			{
				grp = Integer.parseInt(tokens[0]);
			}
			catch (NumberFormatException e)
			{
				grp = 0;
			}
		}
		final int group = grp;
		// The sample time controls are only touched on the FX thread.
		Platform.runLater(() ->
		{
			RecordingTabPane recordingTabPane = ChartWindowTabPaneController.recordingTabPane(virtualDevice);
			if (recordingTabPane == null)
			{
				return;
			}
			SampleAveragingControl sampleAveragingControl = recordingTabPane.getSampleAveragingControl();
			SingleSampleAveragingControl control = (sampleAveragingControl == null) ? null : sampleAveragingControl.singleSampleAveragingControl(group);
			if (control == null)
			{
				return;
			}
			String sampleTime = control.getRecordingStreamSampling().sampleAveraging();
			if (sampleTime != null)
			{
				control.getSampleAveragingComboBox().setValue(sampleTime);
			}
		});
	}

	@Override
	public FXChart2d getMainChart2dCanvas()
	{
		return mainChart2dCanvas;
	}

	@Override
	public FXChart2d getTimelineCanvas()
	{
		return timeline2dCanvas;
	}

	@Override
	public GartaLinControls getMainNavigation()
	{
		return mainNavigation;
	}

	@Override
	public GartaLinControls getTimelineNavigation()
	{
		return timelineNavigation;
	}

	//==========================================================================
	// SaveAsInterface, TimelineMenuInterface and the recording's export
	//==========================================================================

	/**
	 * Save the whole recording to a new place (File > Save).
	 */
	@Override
	public void saveAllData()
	{
		if (timelineNavigation.getStreamSourceView() == null)
		{
			return;
		}
		preSaveTidyUp();
		StreamSourceView timelineView = timelineNavigation.getStreamSourceView();
		// The whole recording is the range of the timeline's view.
		saveRange(timelineView, timelineView.getDetails());
	}

	@Override
	public ReadOnlyBooleanProperty canSave()
	{
		return saveDisabledProperty;
	}

	@Override
	public void saveTimelineRangeAction()
	{
		timelineContextMenu.saveTimelineRangeAction();
	}

	@Override
	public void exportTimelineRangeAction()
	{
		timelineContextMenu.exportTimelineRangeAction();
	}

	/**
	 * Stop the charts moving before a range is saved or exported.
	 */
	public void preSaveTidyUp()
	{
		mainNavigation.setPaused(true);
		timelineNavigation.setPaused(true);
	}

	/**
	 * Save the records of a timeline range as a new recording: the folder chosen holds the
	 * recording, its .qps file named after the folder. A progress dialog follows the copy.
	 */
	public void saveRange(StreamSourceView streamSourceView, SourceDetails[] sourceDetails)
	{
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save Recording As");
		File initialDir = new File(AppProperties.getUserRWDirectoryPath());
		if (initialDir.isDirectory())
		{
			fileChooser.setInitialDirectory(initialDir);
		}
		File dir = fileChooser.showSaveDialog(Globals.primaryStage);
		if (dir == null)
		{
			return;
		}
		saveRange(streamSourceView, sourceDetails, dir);
	}

	/**
	 * Save the records of a timeline range as a new recording in the folder dir, as chosen for saveRange above.
	 */
	public void saveRange(StreamSourceView streamSourceView, SourceDetails[] sourceDetails, File dir)
	{
		// The folder may already exist; the result of mkdirs is not checked.
		dir.mkdirs();

		SaveDataStructList saveDataStructList = new SaveDataStructList();
		for (SourceDetails sd : sourceDetails)
		{
			// There is one entry per source detail, each with a .qps file named after the folder;
			// for example a folder "run1" gives "run1.qps".
			saveDataStructList.addSaveDataStruct(new SaveDataStruct(sd, dir, dir.getName() + ".qps", Globals.annotations));
		}

		SaveAsProgressDialog saveAsProgressDialog = new SaveAsProgressDialog(Globals.primaryStage);
		saveAsProgressDialog.show();
		QAnimationTimer progressTimer = new QAnimationTimer(0.1)
		{
			@Override
			public void handleUpdate(long nowNS)
			{
				saveAsProgressDialog.updateLastFileName(saveDataStructList.getCurrentDestFileNameProperty().get());
				saveAsProgressDialog.setCurrentFilePercentage(saveDataStructList.getFileCopyPercent());
				saveAsProgressDialog.setFileProgress(saveDataStructList.getFileCount(), saveDataStructList.getNumberOfFiles());
				// The timer stops itself and closes the dialog once the whole list is copied.
				if (saveDataStructList.getComplete())
				{
					stop();
					saveAsProgressDialog.close();
				}
			}
		};
		progressTimer.start();

		// The save starts only after the progress timer is running.
		streamSourceView.saveRangeAs(saveDataStructList);
	}

	/**
	 * Export the records of a timeline range to CSV.
	 */
	public void exportRange(SourceDetails[] sourceDetails)
	{
		new CSVRecordExport(streamSource, streamSource.getDeviceChannels()).exportRange(Globals.primaryStage, sourceDetails);
	}

	/**
	 * Export the whole recording to CSV (File menu).
	 */
	public void exportAllToCSV()
	{
		// the records as the timeline's view reads them: a stopped live stream's writer is closed
		if (timelineNavigation.getStreamSourceView() != null)
		{
			exportRange(timelineNavigation.getStreamSourceView().getDetails());
		}
	}

	/**
	 * Export the whole recording to CSV (scripting); returns "OK" or the error.
	 */
	public String exportAllToCSV(CSVOptions csvOptions, boolean userInteraction)
	{
		StreamSourceView timelineView = (timelineNavigation == null) ? null : timelineNavigation.getStreamSourceView();
		if (timelineView == null)
		{
			return "Fail: No recording to export";
		}
		// The export covers the first to the last record of the timeline's view.
		return new CSVRecordExport(streamSource, streamSource.getDeviceChannels()).toCSV(csvOptions, timelineView.getFirstRecordNumber(), timelineView.getLastRecordNumber());
	}

	/**
	 * Write the stats grid to a CSV file (scripting).
	 */
	public void exportStatsGridToCSV(String fileName)
	{
		if (statsGridWindow != null)
		{
			statsGridWindow.getController().exportStatsGridToCSV(fileName);
		}
	}

	/**
	 * Take a snapshot of the open chart window (scripting, on the FX thread).
	 * params select the parts (all, chart, timeline, key); filePath null writes into the recording's folder.
	 */
	public static String commandTakeSnapshot(String[] params, String filePath)
	{
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
		// This is null while no chart window is linked.
		if (chartWindowController == null || chartWindowController.getStreamSource() == null)
		{
			return "Fail: No chart window open";
		}
		String path = filePath;
		if (path == null)
		{
			StreamSource ss = chartWindowController.getStreamSource();
			if (ss.getRwFileSource() == null)
			{
				return "Fail: No recording to take a snapshot of";
			}
			// A live window snapshots into the live recording's folder, a recording window into
			// the recording's own folder.
			path = (chartWindowController.treeDeviceEntry != null) ? ss.getLiveFileBasePath() : ss.getArchiveFileBasePath();
		}
		new Snapshot(chartWindowController).takeSnapshot(path, false, params);
		return "OK";
	}

	//==========================================================================
	// Members the tab panes, dialogs and navigation use
	//==========================================================================

	public StreamSource getStreamSource()
	{
		return streamSource;
	}

	public ChartChannelsDetailView getChartChannelsDetailView()
	{
		return chartChannelsDetailView;
	}

	public ChartWindowGardaNix getChartWindowGardaNix()
	{
		return Globals.chartWindowGardaNix;
	}

	public ChartWindowSampleTime getChartWindowSampleTime()
	{
		return chartWindowSampleTime;
	}

	public MainChartContextMenu getMainChartContextMenu()
	{
		return mainChartContextMenu;
	}

	public TimelineContextMenu getTimelineContextMenu()
	{
		return timelineContextMenu;
	}

	public ZoomUndoList getZoomUndoList()
	{
		return zoomUndoList;
	}

	public ChartWindowHighlightRegion getChartWindowHighlightRegion()
	{
		return chartWindowHighlightRegion;
	}

	public ObjectProperty<Annotations> getAnnotationsObjectProperty()
	{
		return annotationsObjectProperty;
	}

	public TabPane gettabPaneMain()
	{
		return tabPaneMain;
	}

	public TabPane gettabPaneMainRight()
	{
		return tabPaneMainRight;
	}

	public SplitPane getspTabDivider()
	{
		return spTabDivider;
	}

	public SplitPane getspTabDividerRight()
	{
		return spTabDividerRight;
	}

	public ToggleGroup gettabPaneToggleGroup()
	{
		return tabPaneToggleGroup;
	}

	public ToggleGroup gettabRHSPaneToggleGroup()
	{
		return tabRHSPaneToggleGroup;
	}

	/**
	 * A left-hand tab (tabOutput, tabRecording, tabPatterns, tabTriggering), not yet in the tab pane;
	 * its id and user data are its name.
	 */
	public Tab getLHSTabByName(String name)
	{
		// Tabs are made once per name and the same Tab is returned afterwards.
		Tab tab = lhsTabs.get(name);
		if (tab == null)
		{
			tab = new Tab(lhsTabText(name));
			tab.setId(name);
			tab.setUserData(name);
			tab.setClosable(false);
			lhsTabs.put(name, tab);
		}
		return tab;
	}

	private static String lhsTabText(String name)
	{
		// For example "tabOutput" shows as "Output"; a name without the prefix is used as it is.
		return name.startsWith("tab") ? name.substring(3) : name;
	}

	public Pane getInnerChartWinChartPane()
	{
		return innerChartWinChartPane;
	}

	public Pane getInnerChartWinTimelinePane()
	{
		return innerChartWinTimelinePane;
	}

	public SplitPane getChartWinSplitPane()
	{
		return chartWinSplitPane;
	}

	public ToggleButton gettbtnAnnotate()
	{
		return tbtnAnnotate;
	}
}
