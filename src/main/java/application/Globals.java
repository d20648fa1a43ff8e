package application;

import annotations.Annotations;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.stage.Stage;

// Application wide state, shared by the main window, the chart window, the connection screen and the scripting server
public class Globals
{
	// Main window
	public static Stage primaryStage;
	public static qpsMainController qpsMainController;
	public static List<Image> applicationIcons;
	public static String windowTitleBase;
	public static MenuItem mnuStatsWin;
	public static MenuItem mnuStatsGridWin;

	// Connection screen
	public static Stage ccsStage;
	public static boolean hideCCS = false;
	public static boolean exitRequested = false;

	// Stream control and the connected device, used before any chart window exists
	public static ChartWindowGardaNix chartWindowGardaNix = new ChartWindowGardaNix();

	// Recording chosen to open (file chooser, command line, scripting)
	public static StringProperty selectedArchive = new SimpleStringProperty();

	public static BooleanProperty csvExportDisabledProperty = new SimpleBooleanProperty();

	// The open chart window, under each of the roles it plays
	public static ChartWindowInterface chartWindowClass;
	public static SaveAsInterface saveClass;
	public static ChartWindowController exportToCSVClass;
	public static StreamingInterface streamingInterfaceClass;
	public static TimelineMenuInterface timelineMenuClass;
	public static Annotations annotations;
}
