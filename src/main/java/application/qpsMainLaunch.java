package application;

import TelroLor.TelroLorData;

import appBase.IconsFX;

import appPreferences.LoggingPrefs;

import application.recordingCleanup.RecordingCleanup;

import externalInterface.TelnetServer;

import java.io.IOException;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import properties.AppProperties;

public class qpsMainLaunch extends Application
{
	/************************************************************************************************************************
	*                                                                                                                       *
	*   start()                                                                                                             *
	*                                                                                                                       *
	************************************************************************************************************************/
	@Override
	public void
	start(Stage stage)
	{
		// The program ends through qpsMainController.shutdown(); "$qps hide" hides the only window
		Platform.setImplicitExit(false);

		Globals.primaryStage = stage;
		Globals.applicationIcons = IconsFX.getAppIcons();
		stage.getIcons().addAll(Globals.applicationIcons);

		// The saved logging and log viewer preferences; the command line below may override them
		AppProperties appProperties = AppProperties.getInstance();
		if (appProperties.getNotifications_uncaughtExceptions())
			QPSUncaughtExceptionHandler.registerHandler();
		if (appProperties.getLogViewerDirectory() != null)
			appProperties.getQpsLogviewer().setLogviewerFilePath(appProperties.getLogViewerDirectory());
		applyLoggingPreferences(appProperties);

		// The command line: -ccs, -open, logging...
		qpsMainData.cmdLineArgs = new CommandLineArgs(getParameters().getRaw().toArray(new String[0]));
		if (!qpsMainData.cmdLineArgs.parse())
		{
			String errMsg = qpsMainData.cmdLineArgs.getErrMsg();
			if (errMsg.isEmpty())
			{
				// Help shown, or the parser has reported the error
				Platform.exit();
				return;
			}
			System.err.println(errMsg);
		}

		// The connection screen's data and the connection to QIS; both are used while the main view loads
		qpsMainData.ccsData = new TelroLorData();
		qpsMainData.createQisIO();
		qpsMainData.initialise();

		// The scripting server
		new Thread(new TelnetServer(qpsMainData.qisIO)).start();

		// The scene exists before the main view loads: a recording named on the command line opens during the load,
		// and the chart window needs the scene
		Scene scene = new Scene(new Pane());
		scene.getStylesheets().add("/appBase/AppStyleSheet.css");
		scene.getStylesheets().add("/application/application.css");
		scene.getStylesheets().add("/application/ChartWindow.css");
		stage.setScene(scene);

		// Recordings left behind unsaved: offered for cleanup, or deleted when that notification is off
		new RecordingCleanup(AppProperties.getUserRWDirectoryPath(), appProperties.getNotifications_recordingCleanup()).cleanup();

		// The main view; its controller shows the connection screen as it initialises
		URL url = getClass().getResource("qpsMain.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		// The controller is registered as soon as it exists, for the same reason
		fxmlLoader.setControllerFactory(type -> Globals.qpsMainController = new qpsMainController());

		try
		{
			scene.setRoot((Parent) fxmlLoader.load(url.openStream()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}

		int[] xywh = AppProperties.getInstance().getClosingWindowProperties();
		stage.setX(xywh[0]);
		stage.setY(xywh[1]);
		stage.setWidth(xywh[2]);
		stage.setHeight(xywh[3]);

		stage.setOnCloseRequest(event -> {
			AppProperties.getInstance().setClosingWindowProperties(stage);
			Globals.qpsMainController.shutdown();
		});

		// With the connection screen hidden nothing else shows the main window
		if (Globals.hideCCS)
		{
			stage.show();
		}
	}

	/************************************************************************************************************************
	*                                                                                                                       *
	*   applyLoggingPreferences()                                                                                           *
	*                                                                                                                       *
	************************************************************************************************************************/
	// The saved logging preferences: the log directory when logging to file is on, the level when logging is on
	public static void
	applyLoggingPreferences(AppProperties appProperties)
	{
		LoggingPrefs.applyLoggingFile();
		if (appProperties.getLoggingState() == 1)
			LoggingPrefs.applyLoggingLevel();
	}
}
