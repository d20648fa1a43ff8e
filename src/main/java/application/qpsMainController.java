/*
 * Runs the main window: it wires the menu bar, shows the TelroLor_2 dialog held in ccs, and puts a
 * ChartWindow for the chosen recording or device in the centre of mainBorderPane. Control runs
 * from initialize to showCCS, which either opens a command-line archive or loops in
 * connectionVerification. A queued task then waits for ccs to close and calls checkCCSData, which
 * either ends the application or passes a SourceInfoBlock to sourceSelected. sourceSelected closes
 * existing windows, records a tree entry, sets the title and calls openRecordingView or
 * openDeviceView. Those methods share the entry lists, the device field, rhsTabList and the static
 * Globals and qpsMainData state, and they rebind the menu items' disabled state for the new view.
 */
package application;

import TelroLor.TelroLor_2;

import RenlaTra.CmdStruct;
import RenlaTra.DeviceResponseObject;

import appBase.AboutDialog;
import appBase.AppVersion;
import appBase.AppVersionChecker;
import appBase.CheckForUpdatesDialog;

import solteLor.ColorThemes;

import application.chartWindow.tabPanes.AnnotationsTabPane;
import application.chartWindow.tabPanes.ChannelsTabPane;
import application.chartWindow.tabPanes.CursorsTabPane;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.IFTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.SummaryTabPane;

import valdeTor.ValdeTor;

import deviceUI.ChartMode;
import deviceUI.Device;
import deviceUI.RecordingProperties;
import deviceUI.StreamProperties;

import norroRen.DeviceCommandInterface;
import norroRen.DeviceInfoBase;
import norroRen.DeviceUIController;

import externalInterface.TelnetServer;

import fixtures.Fixture;
import fixtures.FixtureProperties;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import properties.AppProperties;
import properties.PreferencesWindow;
import properties.StatsGridProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.FrameRateMeter;
import src.com.quarch.utils.stats.CacheStats;

public class qpsMainController {

	@FXML
	private AnchorPane mainAnchorPane;

	@FXML
	private Pane splitRightPane;

	@FXML
	private VBox vbLoadingDisplay;

	@FXML
	private BorderPane mainBorderPane;

	@FXML
	private MenuBar tbMenuBar;

	@FXML
	private MenuItem mnuNew;

	@FXML
	private MenuItem mnuSave;

	@FXML
	private MenuItem mnuExportToCSV;

	@FXML
	private MenuItem mnuIExportCSV_WT;

	@FXML
	private MenuItem mnuIExportTrace_CS;

	@FXML
	private MenuItem mnuIExportCSV_CS;

	@FXML
	private MenuItem mnuOpen;

	@FXML
	private MenuItem mnuPreferences;

	@FXML
	private MenuItem mnuClose;

	@FXML
	private Menu mnuWindows;

	@FXML
	private MenuItem mnuStatsWin;

	@FXML
	private MenuItem mnuStatsGridWin;

	@FXML
	private CheckMenuItem cmiDebug;

	@FXML
	private ImageView ivLoadingImage;

	@FXML
	private Label ivLoadingLabel;

	@FXML
	private MenuItem mnuDevice;

	@FXML
	private MenuItem mnuDeviceDefaultState;

	@FXML
	private MenuItem mnuDeviceDefaultFactory;

	@FXML
	private MenuItem mnuProperties;

	@FXML
	private MenuItem mnuDeviceProperties;

	@FXML
	private MenuItem mnuRecordingProperties;

	@FXML
	private MenuItem mnuStreamProperties;

	@FXML
	private MenuItem menuHelpHelp;

	@FXML
	private MenuItem menuHelpAbout;

	@FXML
	private MenuItem menuHelpUpdates;

	@FXML
	public MenuItem mnuLogviewer;

	/**
	 * Cached in initialize; shutdown uses it to save the application properties before the process
	 * exits.
	 */
	private AppProperties appProperties;

	/**
	 * Created in initialize with no owner stage, set back to null by the task queued in showCCS
	 * once it closes, and rebuilt by showCCS with the primary stage as owner whenever it is null.
	 */
	TelroLor_2 ccs = null;

	/**
	 * Each add to this list or to newArchiveList is preceded by closeWindows, which clears both
	 * lists, so after any source is opened the two lists together hold at most one entry.
	 */
	private List<TreeDeviceEntry> newDeviceList = new LinkedList<TreeDeviceEntry>();
	private List<TreeFileEntry> newArchiveList = new LinkedList<TreeFileEntry>();
	/**
	 * Assigned only when openDeviceView builds a new window; it stays set after a recording is
	 * opened, and the device menu handlers call it without checking for null.
	 */
	private Device device;

	/**
	 * Rebuilt by initRHSTabs for every new chart window; the stream-running listener makes each
	 * pane in it visible when a stream starts.
	 */
	private ArrayList<IFTabPane> rhsTabList = new ArrayList<IFTabPane>();

	@FXML
	protected void initialize() {

		// Disable debug menu item.
		mnuWindows.getItems().remove(cmiDebug);

		// Add the handler for when the window is resized...
		ChangeListener<Number> resizeListener = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				window_SizeChanged();
			}
		};

		// The same listener is attached to both dimensions, so a change in width or height
		// re-centres the loading display.
		mainAnchorPane.widthProperty().addListener(resizeListener);
		mainAnchorPane.heightProperty().addListener(resizeListener);

		// Gives the loading box an opaque white fill.
		vbLoadingDisplay.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

		appProperties = AppProperties.getInstance();

		// The returned instance is not kept; the call only makes sure the theme singleton exists
		// before any window is built.
		ColorThemes.getInstance();

		// The two-way binding keeps the check item and the stored debug mode equal, whichever side
		// changes.
		cmiDebug.setSelected(AppProperties.getInstance().getDebugMode());
		cmiDebug.selectedProperty().bindBidirectional(AppProperties.getInstance().getDebugModeProperty());

		// A right-button press on the right pane only writes a debug message.
		splitRightPane.setOnMousePressed(e -> {
			if (e.isSecondaryButtonDown()) {
				DebugUtil.debugMsgln("Squeek");
			}
		});

		// Handlers are attached before ccs is shown, so the menus already work when the first
		// source opens.
		initMenus();

		// Setting Globals.selectedArchive to a non-empty path opens that archive; the listener
		// then resets it to null, which fires again but is ignored, and which lets the same path
		// trigger again later.
		Globals.selectedArchive.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				String archive = (String) newValue;
				if (archive != null && !archive.isEmpty()) {
					newArchiveSelected(archive);
					Globals.selectedArchive.set(null);
				}
			}
		});

		// Create an initial connection screen instance...
		ccs = new TelroLor_2(null, qpsMainData.qisIO, qpsMainData.ccsData);
		// Because ccs is already non-null here, the first showCCS reuses this ownerless instance
		// rather than building one and restarting the device monitor.
		if (!Globals.hideCCS) {
			showCCS();
		}

	}

	/**
	 * Opens an archive path given through Globals.selectedArchive, with the same steps as the
	 * recording branch of sourceSelected.
	 */
	private void newArchiveSelected(String newArchive) {

		closeWindows();

		try {
			// Waits 100 ms on the calling thread after the old windows are shut down and before
			// the new window is built.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		TreeFileEntry tfe = new TreeFileEntry(newArchive);
		newArchiveList.add(tfe);

		// The title becomes the application name, its qualified version, " : " and the archive
		// path.
		Globals.windowTitleBase = AppVersion.getAppname() + " " + AppVersion.getQualifiedAppVersion() + " : " + newArchive;
		Globals.primaryStage.setTitle(Globals.windowTitleBase);

		openRecordingView(tfe);

	}

	/**
	 * Clears the shared ccsData so no earlier selection carries over, then obtains a selection
	 * either from the command line or from the modal loop, and finally queues a task that acts on
	 * the result once ccs is hidden.
	 */
	public void showCCS() {

		// Need to clear the data before we show it...
		qpsMainData.ccsData.clear();

		// Create a new CCS screen if there is none
		if (ccs == null) {
			// The primary stage owns this instance, and the device monitor is restarted only when
			// a new instance is built here.
			ccs = new TelroLor_2(Globals.primaryStage, qpsMainData.qisIO, qpsMainData.ccsData);

			// Restart loop checking for devices after the call to CCS window has been set
			// up
			qpsMainData.qisIO.restartDeviceMonitor();
		}

		// Have we run QPS from the command line?
		if (qpsMainData.cmdLineArgs.contains_open()) {
			// With -open, a valid archive path is opened directly, and both the version check and
			// the modal verification loop are skipped; an invalid path or a failed open only
			// prints to standard error.
			if (qpsMainData.cmdLineArgs.isValidOpen()) {
				boolean openOK = qpsMainData.cmdLineArgs.openArchive();
				if (!openOK) {
					System.err.println("Error opening file.");
				}
			} else {
				System.err.println("Invalid path and file specified with the -open command line argument.");
			}
		} else {
			// Check if a new app version is available
			AppVersionChecker versionChecker = new AppVersionChecker(this);
			versionChecker.checkLatestVersion();
			// Blocks in the ccs modal until a connection verifies, the user accepts a failed one,
			// or a case that ends the loop is reached.
			connectionVerification();
		}

		// The task runs on the JavaFX application thread, checks every 100 ms whether ccs is still
		// showing, and then hands its result to checkCCSData.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				boolean quit = false;
				while (!quit) {
					if (ccs != null) {
						quit = !ccs.isShowing();
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// CCS closed so check what happened...
				checkCCSData();

				// Clearing ccs makes the next showCCS, for example from the New menu, build a
				// fresh instance owned by the primary stage.
				ccs = null;
			}
		});
	}

	/**
	 * Shows ccs modally until the selection verifies or the user agrees to connect anyway. FAIL
	 * and CONNECTION_ERROR produce the same prompt, TIMEOUT gets its own text, and PAST_FAIL or
	 * any other result returns at once without an alert and leaves the selection as it is.
	 */
	private void connectionVerification() {
		boolean keepValidating = true;
		while (keepValidating) {
			ConnectionVerification validLaunch = ccs.showModal();

			if (validLaunch.isValid()) {
				keepValidating = false;
			} else {

				String errorMsg = validLaunch.getErrorMessage();
				String contentTitle;
				String contentText;
				ConnectionVerification.Verification verification = validLaunch.getVerification();
				if (verification == ConnectionVerification.Verification.FAIL) {
					contentTitle = "Device Error";
					contentText = "This device has failed a verification test.\n" + "Fault message:\n" + errorMsg
							+ "\nDo you still want to connect?";
				} else if (verification == ConnectionVerification.Verification.PAST_FAIL) {
					return; // End prematurely (ie., This device is previously set to fail)
				} else if (verification == ConnectionVerification.Verification.TIMEOUT) {
					// Timeout error occurred
					contentTitle = "Connection Timeout";
					contentText = "Error establishing a connection.\n";
					contentText += "The device did not respond to commands.\n";
					contentText += "Devices can only be open in one application so make sure other software is not already using this device.";
				} else if (verification == ConnectionVerification.Verification.CONNECTION_ERROR) {
					// Connection error occurred
					contentTitle = "Device Error";
					contentText = "This device has failed a verification test.\n" + "Fault message:\n" + errorMsg
							+ "\nDo you still want to connect?";
				} else { // Don't allow connection for any other error
					return;
				}

				// The alert offers Yes and No, and the answer decides whether the loop ends or the
				// modal is shown again.
				Alert alert = new Alert(Alert.AlertType.ERROR, contentText, ButtonType.YES, ButtonType.NO);

				Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
				// No is made the default button, so pressing Enter declines the connection.
				yesButton.setDefaultButton(false);
				Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
				noButton.setDefaultButton(true);

				// Owned by the ccs stage so the alert appears over the dialog that produced the
				// selection.
				alert.initOwner(ccs.getStage());

				alert.setTitle(contentTitle);
				alert.setHeaderText("Error establishing a connection");

				Optional<ButtonType> userSelection = alert.showAndWait();
				ButtonType selection = userSelection.get();

				// Yes leaves the selection in place; with keepValidating now false, the continue
				// ends the loop.
				if (ButtonType.YES.equals(selection)) {
					keepValidating = false;
					continue;
				} else {
					// No clears the recording, both device strings and the connection type before
					// the modal is shown again; if the user then closes it, checkCCSData builds a
					// SourceInfoBlock with both fields null and sourceSelected opens nothing.
					qpsMainData.ccsData.recording = null;
					Globals.chartWindowGardaNix.setUserDeviceString(null);
					Globals.chartWindowGardaNix.setRawDeviceString(null);
					qpsMainData.ccsData.setConnectionType(null);
				}
			}
		}
	}

	public TelroLor_2 getCCS() {
		return ccs;
	}

	/**
	 * When an exit was requested, the application is shut down only if the primary stage is not
	 * showing; otherwise nothing happens here. Without an exit request, the selection in ccsData
	 * and the device strings is passed to sourceSelected.
	 */
	public void checkCCSData() {

		if (qpsMainData.ccsData.exitRequested || Globals.exitRequested) {
			// No primary stage displayed, so also need to close the app...
			if (!Globals.primaryStage.isShowing()) {
				// Globals.exitRequested is set first so other code reacting to the close sees that
				// an exit is under way.
				Globals.exitRequested = true;
				Globals.primaryStage.close();
				shutdown();
			}
		} else {
			sourceSelected(
					new SourceInfoBlock(qpsMainData.qisIO, qpsMainData.ccsData.recording, Globals.chartWindowGardaNix.getUserDeviceString(), Globals.chartWindowGardaNix.getRawDeviceString()));
		}

	}

	/**
	 * Shows the primary stage, then handles the recording and the device as two separate checks.
	 * If both are set, the recording window is built first and then shut down by the device
	 * branch's closeWindows, so the device view is the one left.
	 */
	public void sourceSelected(SourceInfoBlock sib) {

		Globals.primaryStage.show();

		// ---------------------------------
		// Check what we've selected
		// ---------------------------------

		// Is it an archive?
		if (sib.recording != null) {
			closeWindows();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Create a new entry in the archive list...
			TreeFileEntry tfe = new TreeFileEntry(sib.recording);
			newArchiveList.add(tfe);

			Globals.windowTitleBase = AppVersion.getAppname() + " " + AppVersion.getQualifiedAppVersion() + " : "
					+ sib.recording;
			Globals.primaryStage.setTitle(Globals.windowTitleBase);

			openRecordingView(tfe);
		}

		// Or a device?
		if (sib.deviceRaw != null) {
			closeWindows();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// The raw device string identifies the device, and the user string is shown in the
			// title.
			TreeDeviceEntry tde = new TreeDeviceEntry(sib.qisIO, sib.deviceRaw, sib.deviceUser, true);

			newDeviceList.add(tde);

			Globals.windowTitleBase = AppVersion.getAppname() + " " + AppVersion.getQualifiedAppVersion() + " : "
					+ sib.deviceUser;
			Globals.primaryStage.setTitle(Globals.windowTitleBase);

			openDeviceView(tde);
		}
	}

	/**
	 * Centres the loading box in the anchor pane; for a 1000x800 pane and a 200x100 box it is
	 * placed at x 400, y 350.
	 */
	private void window_SizeChanged() {

		double centreX = mainAnchorPane.getWidth() / 2;
		double centreY = mainAnchorPane.getHeight() / 2;

		double halfTotalWidth = vbLoadingDisplay.getBoundsInParent().getWidth() / 2;
		double halfTotalHeight = vbLoadingDisplay.getBoundsInParent().getHeight() / 2;

		vbLoadingDisplay.setLayoutX(centreX - halfTotalWidth);
		vbLoadingDisplay.setLayoutY(centreY - halfTotalHeight);

	}

	@SuppressWarnings("unused")
	private void buildFPSTimer() {
		FrameRateMeter.startFrameRateMeter();
	}

	/**
	 * The steps run in a fixed order: the telnet server stops, the chart windows close, the
	 * properties are saved, the device is sent "close", QIS is shut down and qisIO is set to null,
	 * and the cache statistics are written. System.exit(0) then ends the JVM, so the call does not
	 * return to its caller.
	 */
	public void shutdown() {
		AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, "QPS is shutting down");

		// Close the telnet server if running
		TelnetServer.shutdownServer(false);

		closeWindows();

		// Save configurable properties before closing - position and size of windows
		// etc...
		appProperties.saveAppProperties();

		closeConnection();

		shutdownQIS();

		saveCacheStatsRange();

		Platform.exit();
		System.exit(0);
	}

	/**
	 * Returns true only when a device exists, its reply to "close" has at least one line and
	 * isSUCCESS is set. The first reply line is logged; an empty or null reply gives false with
	 * nothing logged.
	 */
	public boolean closeConnection() {
		boolean disconnected = false;
		if (device != null) {
			DeviceResponseObject devResObj;
			devResObj = ExecuteCommand.executeCommand(device.getVirtualDevice(), "close");
			if (devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty()) {
				if (devResObj.isSUCCESS) {
					disconnected = true;
				}
				String msg = "Closing connection; Cmd: " + devResObj.command + ", Res: " + devResObj.rawDeviceResponse.get(0);
				AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, msg);
			}
		} else {
			disconnected = false;
		}
		return disconnected;
	}

	/**
	 * The QIS shutdown command is sent only when this application started QIS, auto-run is enabled
	 * and qisIO exists; the interface itself is closed and released in every case.
	 */
	public void shutdownQIS() {

		// If we've auto-launched QIS, then properly shutdown and terminate it
		if (qpsMainData.weStartedQis == true) {
			if (AppProperties.isAutoRunQis() == true) {
				// Use standard API to shut down QIS
				if (qpsMainData.qisIO != null) {
					qpsMainData.qisIO.shutdownQIS();
				}
			}
		}

		// Kill the QIS interface
		qpsMainData.qisIO.close();

		qpsMainData.qisIO = null;
	}

	/**
	 * Each window's shutdown result is stored on its entry as persistent data before both lists
	 * are cleared.
	 */
	private void closeWindows() {

		for (TreeDeviceEntry te : newDeviceList) {
			if (te.win != null) {
				te.chartWindowPersistentData = te.win.shutdown();
			}
		}
		newDeviceList.clear();

		for (TreeFileEntry te : newArchiveList) {
			if (te.win != null) {
				te.chartWindowPersistentData = te.win.shutdown();
			}
		}
		newArchiveList.clear();
	}

	/**
	 * The range file is written only while cache statistics are enabled.
	 */
	private void saveCacheStatsRange() {
		if (CacheStats.getInstance().isEnabled())
			CacheStats.getInstance().saveCacheStatsRangeFile();
	}

	/**
	 * Attaches every menu handler; most of them act on objects registered in Globals and do
	 * nothing while those objects are null.
	 */
	private void initMenus() {
		// instantiate the object for 'About' Menu items
		menuHelpAbout.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent t) {
				new AboutDialog(menuHelpAbout).show();
			}
		});

		// "Check for latest version"
		menuHelpUpdates.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent t) {
				new CheckForUpdatesDialog().displayDialog(Globals.primaryStage);
			}
		});

		// New....
		mnuNew.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent t) {
				showCCS();
			}
		});

		// Save
		mnuSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Globals.saveClass is registered elsewhere; without it, Save does nothing.
				if (Globals.saveClass != null) {
					Globals.saveClass.saveAllData();
				}
			}
		});

		// Log Viewer
		mnuLogviewer.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				AppProperties.getInstance().getQpsLogviewer().launchLogviewer(false);
			}
		});

		// Export API
		// Export all the data from the datalog to CSV
		mnuIExportCSV_WT.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// redundant null check for safety
				if (Globals.exportToCSVClass != null) {
					Globals.exportToCSVClass.exportAllToCSV();
				}
			}
		});

		// Save timeline range
		mnuIExportTrace_CS.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (Globals.timelineMenuClass != null) {
					Globals.timelineMenuClass.saveTimelineRangeAction();
				}
			}
		});

		// Export timeline range
		mnuIExportCSV_CS.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (Globals.timelineMenuClass != null) {
					Globals.timelineMenuClass.exportTimelineRangeAction();
				}
			}
		});

		// Open
		mnuOpen.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ValdeTor.selectValdeTor(Globals.primaryStage);
			}
		});

		// Preferences
		mnuPreferences.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				PreferencesWindow preferencesWindow = new PreferencesWindow();
				preferencesWindow.show();
			}
		});

		// Close application
		mnuClose.setOnAction(new EventHandler<ActionEvent>() {
			// The window properties are recorded before shutdown because shutdown saves the
			// application properties and then ends the process.
			public void handle(ActionEvent t) {
				AppProperties.getInstance().setClosingWindowProperties(Globals.primaryStage);

				Stage ourStage = Globals.primaryStage;

				// Close it...
				shutdown();
				ourStage.close();

			}
		});

		// Reset Device to Default and Factory
		mnuDeviceDefaultState.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// This handler and the next two act on the current device.
				device.resetToDefaultState();
			}
		});

		mnuDeviceDefaultFactory.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				device.resetToFactoryState();
			}
		});

		// Device Properties
		mnuDeviceProperties.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				device.deviceProperties();
			}
		});

		// Recording Properties
		mnuRecordingProperties.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Recording and stream properties both work on the chart window registered in
				// Globals.chartWindowClass, cast to ChartWindowController.
				ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
				RecordingProperties recordingProperties = new RecordingProperties(chartWindowController);
				recordingProperties.show();
			}
		});

		// Stream Properties
		mnuStreamProperties.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Launch the GUI
				ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
				StreamProperties streamProperties = new StreamProperties(chartWindowController);
				streamProperties.show();
			}
		});

		// Both items are published in Globals for use elsewhere, and the stats window item starts
		// hidden.
		Globals.mnuStatsWin = mnuStatsWin;
		mnuStatsWin.setVisible(false);
		Globals.mnuStatsGridWin = mnuStatsGridWin;

	}

	/**
	 * A bound JavaFX property throws when it is set directly, so the disabled bindings are removed
	 * before either view calls setDisable or binds them again; mnuStatsGridWin is not covered here
	 * and is unbound separately in openDeviceView.
	 */
	private void removeMenuItemBinds() {
		mnuSave.disableProperty().unbind();
		mnuLogviewer.disableProperty().unbind();
		mnuExportToCSV.disableProperty().unbind();
		mnuIExportCSV_WT.disableProperty().unbind();
		mnuIExportTrace_CS.disableProperty().unbind();
		mnuIExportCSV_CS.disableProperty().unbind();
		mnuNew.disableProperty().unbind();
		mnuOpen.disableProperty().unbind();
	}

	private String getLiveConfigurationXML(DeviceCommandInterface deviceCommandInterface, DeviceInfoBase dib) {
		String retVal = null;
		String rawDeviceName = dib.getRawDeviceName();

		if (rawDeviceName != null) {
			CmdStruct cmd = new CmdStruct();
			cmd.command = dib.getRawDeviceName() + " config:supports?";

			// If error encountered, we'll just fallback to using XML from disk
			deviceCommandInterface.executeCommand(cmd);
			if (cmd.response.size() > 2) {
				StringBuilder sb = new StringBuilder();
				if(!cmd.response.get(0).contains("<?")) {
					// Add the XML declaration when the response lacks it
					sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
				}
				for (int i = 0; i < cmd.response.size() - 1; i++) { // Don't add last element
					sb.append(cmd.response.get(i));
				}
				retVal = sb.toString(); // Valid XML config retrieved, use
			}
			String msg = xmlLoggingMessage(cmd);
			AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.INFO, msg);
		}
		return retVal;
	}

	/**
	 * Builds a short log line from a config reply. For a reply longer than two lines, it takes the
	 * text inside the Class, Part and FwVersion tags of lines that start with those tags, and
	 * stops at FwVersion; for example, a line "<Part>X1</Part>" adds " - Part: X1". A shorter
	 * reply logs its first line, or an error text when it is empty.
	 */
	private String xmlLoggingMessage(CmdStruct cmd) {
		StringBuilder sb = new StringBuilder();
		sb.append("Cmd: " + cmd.command + ", Res: ");
		// A valid xml config will return more than 2 responses
		if (cmd.response.size() > 2) {
			search: for (String line : cmd.response) {
				if (line.startsWith("<Class>")) {
					sb.append("Device: " + line.substring(line.indexOf(">") + 1, line.indexOf("</Class")));
				}
				if (line.startsWith("<Part>")) {
					sb.append(" - Part: " + line.substring(line.indexOf(">") + 1, line.indexOf("</Part")));
				}
				if (line.startsWith("<FwVersion>")) {
					sb.append(" - FwVersion: " + line.substring(line.indexOf(">") + 1, line.indexOf("</FwVersion")) + " ...");
					break search;
				}
			}
		} else if (cmd.response == null || cmd.response.isEmpty()) {
			sb.append("Error extracting response from device");
		} else {
			sb.append(cmd.response.get(0));
		}
		return sb.toString();
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Sets the disabled state of the Stream Properties item directly, so it applies only while
	 * that item has no binding.
	 */
	public void mnuStreamProperties(boolean disable) {
		mnuStreamProperties.setDisable(disable);
	}

	public boolean isStreamPropertiesMenuEnabled() {
		return !mnuStreamProperties.isDisable();
	}

	/**
	 * Fills missing persistent data with a new ChartWindowPersistentData whose stats grid settings
	 * are deep-copied from the application-wide settings; data saved earlier on the entry is kept.
	 */
	private void checkPersistentData(TreeBaseEntry tbe) {
		// Setup persistent data using default settings ready to associate it with the
		// new window...
		if (tbe.chartWindowPersistentData == null) {
			tbe.chartWindowPersistentData = new ChartWindowPersistentData();
			tbe.chartWindowPersistentData.statsGridProperties = new StatsGridProperties();
			tbe.chartWindowPersistentData.statsGridProperties.deepCopy(AppProperties.getInstance().getStatsGridProperties());
		}
	}

	/**
	 * Stops the previous device's virtual device, then builds the device view only if the entry
	 * has no window yet. The steps are: get the XML config live or from disk, create the
	 * VirtualDevice, persistent data, window, Device and configuration, link the controller, lay
	 * out the controls, and set up the menus and right-hand tabs. An entry that already has a
	 * window is only brought to the front.
	 */
	private void openDeviceView(TreeDeviceEntry tde) {

		if (device != null) {
			// Stop them listening to streams etc
			VirtualDevice virtualDevice = device.getVirtualDevice();
			virtualDevice.shutdown();
		}

		ChartWindowController chartWindowController = null;
		// If not already there, create the entry
		if (tde.win == null) {
			// Get the Device UI controller...
			// Ensure we create a unique instance specific to the selected device
			DeviceUIController deviceUIController = new DeviceUIController(qpsMainData.qisIO);
			// The DeviceUIController created above is new for each call, so every device view gets
			// its own controller.
			String liveConfigXML = getLiveConfigurationXML(qpsMainData.qisIO, tde.getDeviceInfo());

			VirtualDevice virtualDevice;
			if (liveConfigXML != null) {
				virtualDevice = new VirtualDevice(tde.device, deviceUIController, liveConfigXML, ChartMode.LiveIdle);
			} else {
				// If we can't get live XML config from the device, get it from disk
				String xmlFileName = tde.getDeviceInfo().getXMLFileName();
				virtualDevice = new VirtualDevice(tde.device, deviceUIController, AppProperties.getApplicationDeviceConfigPath(), xmlFileName,
						ChartMode.LiveIdle);
			}

			// Setup the staistics perisitent data...
			checkPersistentData(tde);

			// Create the Chart window...
			tde.win = new ChartWindow(tde, tde.chartWindowPersistentData);
			// The controller is taken from the new window at once, because the virtual device, the
			// layout calls and the tab setup all need it.
			chartWindowController = tde.win.getChartWindowController();

			// Create the device
			device = new Device(virtualDevice);

			// Build the device configuration
			device.getDeviceConfiguration().build(device.addPower());

			// Bind them to each other - they communicate using calls
			chartWindowController.setVirtualDevice(virtualDevice);

			// Populate the GUI with any controls
			virtualDevice.layoutControls(chartWindowController.toolBarBottomControls);

			// Adds the device's own tabs to the chart window after its toolbar controls are in
			// place.
			virtualDevice.layoutChartWindowTabs(chartWindowController);

			// Add to the tab control
			// Set the SplitPane containing TabPanes to take maximum space in the main
			// window.
			mainBorderPane.setCenter(tde.win.pane);
			// Forces an immediate layout pass so the new window is sized before the tab widths are
			// constrained.
			mainBorderPane.layout();

			// The old bindings are removed first so the device view's bindings and setDisable
			// calls below do not conflict with those of the previous view.
			removeMenuItemBinds();
			// hook up save if the virtualdevice supports it
			if (Globals.saveClass != null) {
				// Save's disabled state is bound to whatever canSave() returns.
				mnuSave.disableProperty().bind(Globals.saveClass.canSave());
			}
			mnuStatsGridWin.disableProperty().unbind();
			mnuIExportCSV_WT.disableProperty().unbind();
			mnuIExportTrace_CS.disableProperty().unbind();
			mnuIExportCSV_CS.disableProperty().unbind();

			// udpate stats grid to disabled state in case there is nothing to save yet
			mnuStatsGridWin.setDisable(true);
			// These start disabled and then switch to live bindings below.
			mnuIExportCSV_WT.setDisable(true);
			mnuIExportTrace_CS.setDisable(true);
			mnuIExportCSV_CS.setDisable(true);

			// Export menu items are only enabled if there is chart data available
			if(Globals.exportToCSVClass != null){ // binds csvExportDisabledProperty to the CSV export menu item's disabled state
				// csvExportDisabledProperty mirrors the export item's disabled state, so it
				// follows the chart-data binding set on the next line.
				Globals.csvExportDisabledProperty.bind(mnuIExportCSV_WT.disableProperty());

				// Each export item and the stats grid item stay disabled while no chart data is
				// available.
				mnuIExportCSV_WT.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
				mnuIExportTrace_CS.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
				mnuIExportCSV_CS.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
				mnuStatsGridWin.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
			}

			if (Globals.streamingInterfaceClass != null){ // binds the menuItem.disabledProperty() to expression result
				// New and Open are disabled while a stream runs, so the source cannot be changed
				// during capture.
				mnuNew.disableProperty().bind(Globals.streamingInterfaceClass.getIsStreamRunningProperty());
				mnuOpen.disableProperty().bind(Globals.streamingInterfaceClass.getIsStreamRunningProperty());
			}

			// The device menus are enabled, and Recording Properties is disabled because it
			// belongs to the recording view.
			mnuDeviceDefaultState.setDisable(false);
			mnuDeviceDefaultFactory.setDisable(false);
			mnuDeviceProperties.setDisable(false);
			mnuRecordingProperties.setDisable(true);
			mnuStreamProperties.setDisable(false);

			// PAM devices don't use the simple stats window
			if (virtualDevice.getIdentity().isPAM()) {
				// For a PAM device, the simple stats window is turned off in the entry's device
				// info.
				tde.getDeviceInfo().setHasSimpleStatsWindow(false);
			}

			initRHSTabs(chartWindowController);
			// The listener reads rhsTabList when it fires, so it shows whichever panes the latest
			// initRHSTabs built.
			Globals.streamingInterfaceClass.getIsStreamRunningProperty().addListener(rhsTabListener());

			// Check for a fixture validation before user can try to stream
			if (virtualDevice.getIdentity().isPAM() && !virtualDevice.getIdentity().isPPM_PAM()) {
				// The fixture is checked for PAM devices other than PPM_PAM, and an alert is shown
				// when its connection is not valid.
				Fixture fixture = virtualDevice.getFixture();
				FixtureProperties fixtureProperties = fixture.getFixtureProperties();
				if (!fixtureProperties.isValidConnection()) {
					Fixture.noFixtureAlert(virtualDevice);
				}
			}
		} else {
			// One already existing, so just bring it to the front...
			tde.win.toFront();
		}
		// In the device view, both side tab panes are capped at 300 pixels wide.
		constrainTabPaneWidths(chartWindowController, 300, 300);
		constrainTabPaneWindowMaximised(chartWindowController);

	}

	/**
	 * Reacts only when streaming changes to true, and shows every right-hand pane on the JavaFX
	 * thread through runLater.
	 */
	private ChangeListener<? super Boolean> rhsTabListener() {
		return new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue == true) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							for (IFTabPane tab : rhsTabList) {
								tab.setVisible(true);
							}
						}
					});
				}
			}
		};
	}

	/**
	 * Stops any live device's virtual device, then builds a chart window for the archive if the
	 * entry has none. The menus are set directly, with exports enabled and the device items
	 * disabled, because a recording has no streaming properties to bind to.
	 */
	private void openRecordingView(TreeFileEntry tfe) {

		if (device != null) {
			// Stop them listening to streams etc
			VirtualDevice virtualDevice = device.getVirtualDevice();
			virtualDevice.shutdown();
		}

		// If not already there, create the entry
		if (tfe.win == null) {
			// Setup the staistics perisitent data...
			checkPersistentData(tfe);

			// Create the Chart window...
			tfe.win = new ChartWindow(tfe, tfe.chartWindowPersistentData);

			// Add to the window control
			// Set the SplitPane containing TabPanes to take maximum space in the main
			// window.
			mainBorderPane.setCenter(tfe.win.pane);
			mainBorderPane.layout();

			removeMenuItemBinds();
			mnuIExportCSV_WT.setDisable(false);
			mnuIExportTrace_CS.setDisable(false);
			mnuIExportCSV_CS.setDisable(false);
			mnuSave.setDisable(true);
			mnuNew.setDisable(false);
			mnuOpen.setDisable(false);
			mnuDeviceDefaultState.setDisable(true);
			mnuDeviceDefaultFactory.setDisable(true);
			mnuDeviceProperties.setDisable(true);
			mnuRecordingProperties.setDisable(false);
			mnuStreamProperties.setDisable(true);

			initRHSTabs(tfe.win.getChartWindowController());
		} else {
			// One already existing, so just bring it to the front...
			tfe.win.toFront();
		}
		// A left maximum width of 0 collapses the left tab pane for recordings, while the right
		// pane keeps 300 pixels.
		constrainTabPaneWidths(tfe.win.getChartWindowController(), 0, 300);
		constrainTabPaneWindowMaximised(tfe.win.getChartWindowController());
	}

	/**
	 * The five right-hand panes are created in a fixed order with indices 0 to 4, and the list is
	 * cleared first so panes from an earlier window are dropped.
	 */
	private void initRHSTabs(ChartWindowController chartWindowController) {
		rhsTabList.clear();
		rhsTabList.add(new AnnotationsTabPane(0, chartWindowController, null));
		rhsTabList.add(new SummaryTabPane(1, chartWindowController, null));
		rhsTabList.add(new ChannelsTabPane(2, chartWindowController, null));
		rhsTabList.add(new StatsTabPane(3, chartWindowController, null));
		rhsTabList.add(new CursorsTabPane(4, chartWindowController, null));

	}

	/**
	 * Returns the first pane whose user data equals the given string, or null when none matches.
	 */
	public IFTabPane getRHSTab(String userData) {
		for (IFTabPane tabPane : rhsTabList) {
			if (tabPane.getUserData().equals(userData)) {
				return tabPane;
			}
		}
		return null;
	}

	public ArrayList<IFTabPane> getRhsTabList() {
		return rhsTabList;
	}

	public List<TreeDeviceEntry> getDeviceList() {
		return newDeviceList;
	}

	public List<TreeFileEntry> getArchiveList() {
		return newArchiveList;
	}

	/**
	 * Only the maximum widths are set, so each pane can still shrink below these values.
	 */
	private void constrainTabPaneWidths(ChartWindowController chartWindowController, double leftWidth, double rightWidth) {
		TabPane tabPaneMain = chartWindowController.gettabPaneMain();
		tabPaneMain.maxWidthProperty().set(leftWidth);

		TabPane tabPaneMainRight = chartWindowController.gettabPaneMainRight();
		tabPaneMainRight.maxWidthProperty().set(rightWidth);
	}

	/**
	 * Adds a listener that runs whenever the stage is maximised or restored. If the first left
	 * divider sits below 0.1, for example at 0.05, the left pane's maximum width is set to 0.
	 * Likewise, a right divider above 0.9 collapses the right pane. Each call adds another
	 * listener.
	 */
	private void constrainTabPaneWindowMaximised(ChartWindowController chartWindowController) {
		Globals.primaryStage.maximizedProperty().addListener((obs, oldVal, newVal) -> {
			SplitPane lhsTabDivider = chartWindowController.getspTabDivider();
			double lhsDividerPos = lhsTabDivider.getDividerPositions()[0];
			if (lhsDividerPos < 0.1) {
				TabPane lhsTabPane = chartWindowController.gettabPaneMain();
				lhsTabPane.maxWidthProperty().set(0.0);
			}

			SplitPane rhsTabDivider = chartWindowController.getspTabDividerRight();
			double rhsDividerPos = rhsTabDivider.getDividerPositions()[0];
			if (rhsDividerPos > 0.9) {
				TabPane rhsTabPane = chartWindowController.gettabPaneMainRight();
				rhsTabPane.maxWidthProperty().set(0.0);
			}
		});
	}

}
