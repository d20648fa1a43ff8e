/*
 * Holds the application's saved preferences as a bean that JAXB can write to and read from XML.
 * These include archive and file folders, startup command lines, chart and axis display options,
 * CSV options, logging settings and notification flags. Most fields are plain getter/setter pairs.
 * The two auto-start lists and the window rectangle are stored as lists but cross the XML boundary
 * as single space-separated strings. JavaFX properties are kept out of the XML with XmlTransient,
 * and their values travel through plain-value accessors that read and write the property. The
 * chart colour map is not persisted: it is rebuilt by initColorMap from the colorTheme name, which
 * must run before the colour map accessors are used.
 */
package properties;

import ElraVio.ChartColorMap;

import solteLor.ColorThemes;

import telvaLio.XAxisModes;

import csvUtils.CSVOptions;

import belbeVel.ChLine;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

import src.com.quarch.utils.TimeUnit;

public class qpsProperties {
	
		
	private String archiveRoot;
	private String archiveDirectory;
	private String previousUserDirectory;
	private String fileDirectory;
	private String winQisCmdLine_1 = "";
	/**
	 * Default second command line launches the qis jar with javaw; the first command line starts
	 * empty.
	 */
	private String winQisCmdLine_2 = "javaw -jar P:\\Software\\Java\\PPMUtils\\qis\\release\\qis.jar";
	/**
	 * These three fields are static, so every instance shares them and a setter called on any
	 * instance changes the value seen by all. The getters are instance methods, so JAXB still
	 * reads and writes them per document.
	 */
	private static String imageFormatStr = "jpg";
	private static boolean autoRunQis = true;
	private static boolean autoCloseQis = true;
	private boolean autoStartStream = false;
	private EndRecordingAction endRecordingAction = EndRecordingAction.DELETE;

	
	private boolean fullScreenMain = false;
	private boolean fullScreenChart = false;
	/**
	 * Both zoom values start at -1 and are stored as given; nothing in this class interprets them.
	 */
	private double timelineArchiveStartZoom = -1;
	private double timelineLiveStartZoom = -1;
	
	/**
	 * The property object is kept out of the XML; getxAxisMode and setxAxisMode read and write its
	 * value, which starts as null.
	 */
	@XmlTransient
	private ObjectProperty<XAxisModes> xAxisModeProperty = new SimpleObjectProperty<XAxisModes>();
	/**
	 * Field shares its type's name and stays null until setStatsGridProperties or
	 * initStatsGridProperties assigns it; the getter writes it as the "statisticsGrid" element.
	 */
	private StatsGridProperties StatsGridProperties;
	
	@XmlTransient
	private ObjectProperty<TimeUnit.TimeUnits> xAxisTimeUnitsProperty = new SimpleObjectProperty<TimeUnit.TimeUnits>(TimeUnit.TimeUnits.NANOSECONDS);
	private int xAxisTimePrecision = 0;

	private int yAxisPrecision = 3;

	/**
	 * Starts false; the getter for the property object is XmlTransient, and the boolean accessors
	 * carry the value.
	 */
	private BooleanProperty xAxisDisplayAsHHMMSSProperty = new SimpleBooleanProperty();
	
	/**
	 * Filled by the string setters below, which store averages lowercased and triggers uppercased.
	 */
	private List<String> autoStartValidAverages = new ArrayList<String>();
	private List<String> autoStartValidTriggers = new ArrayList<String>();

	/**
	 * 1024 * 1024 * 256 is 268,435,456 bytes (256 MiB), which fits in int arithmetic before
	 * widening to long.
	 */
	private long minimumFreeSpace = 1024 * 1024 * 256;   // minimum free space (in bytes)
	
	private int displayValuePrecision = 2;
	private double displayUpdateInterval = 0.3;
	private boolean digitalsShowLabels = true;

	/**
	 * The four logging fields have no defaults, so the ints read 0 and the strings null until
	 * loaded or set.
	 */
	private int loggingState;

	private String loggingLevel;

	private int loggingToFile;

	private String loggingDirectory;

	private String logViewerDirectory;

	/**
	 * Holds x, y, width and height as four unparsed strings once setClosingWindowProperties has
	 * run; empty before that.
	 */
	private List<String> closingWindowProperties = new ArrayList<String>();
	
	// notification flags
	private boolean notifications_performConnectionSelfTest = true;
	/**
	 * All three notification flags default to true; their XML element names drop the
	 * "notifications_" prefix.
	 */
	private boolean notifications_recordingCleanup = true;
	private boolean notifications_uncaughtExceptions = true;
	
	
	
	

	/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
	// statistics grid properties
	
	@XmlElement(name="statisticsGrid")                 // changes the name of the field in the XML document
	public StatsGridProperties getStatsGridProperties() {
		return StatsGridProperties;
	}

	public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
		this.StatsGridProperties = statsGridProperties;
	}

	/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
	// color theme and color maps
	
	private String colorTheme = "DefaultDark";

	@XmlTransient
	private ChartColorMap chartColorMap;
	
	public void setColorTheme(String newColorTheme) {
		this.colorTheme = newColorTheme;
	}
	
	public String getColorTheme() {
		return colorTheme;
	}
	
	@XmlTransient                // removes the color map since we have the color theme file to hold those values
	public Map<String, ChLine> getColorMap() {
		// Needs initColorMap to have run first, because chartColorMap is assigned only there.
		return this.chartColorMap.getColorMap();
	}
	
	public void setColorMap(Map<String, ChLine> colorMap) {
	   this.chartColorMap.setColorMap(colorMap);
	}
	
	/**
	 * Builds a new map on every call, so references from an earlier getChartColorMap call keep the
	 * old map.
	 */
	public void initColorMap() {
		// if the theme exists, read it as a color theme property file (xml format)
		// and use its color map to set the color of the charts.
		// otherwise fall back to the built-in light or dark colors.
		
		chartColorMap = new ChartColorMap();
		// Loading the dark defaults first means a null theme, or an unknown name with no theme
		// file, still ends up with dark colours.
		chartColorMap.resetDefaultColors();
		
		if (this.colorTheme != null) {
			// A theme file is checked before the built-in names, so a file named "DefaultWhite" or
			// "DefaultDark" takes precedence over the built-in colours.
			if (ColorThemes.getInstance().checkThemeExists(this.colorTheme)) {
				// read this file and copy its color map
				ColorThemes.getInstance().loadThemeFromXMLPropFile(this.colorTheme);
				// Clearing before copying stops default entries whose keys the theme file lacks
				// from surviving. The copy reads the shared ColorThemes data that
				// loadThemeFromXMLPropFile has just filled, so the load must come first.
				chartColorMap.clear();
				chartColorMap.getColorMap().putAll(ColorThemes.colorThemesData.colorThemesProperties.getColorMap());
			
			} else if (this.colorTheme.equals("DefaultWhite")) {
				chartColorMap.clear();
				chartColorMap.resetLightThemeColors();
			} else if (this.colorTheme.equals("DefaultDark")){
				chartColorMap.clear();
				chartColorMap.resetDefaultColors();
			}
		} 
	}
	
	public ChartColorMap getChartColorMap() {
		return this.chartColorMap;
	}
	
	public String getArchiveRoot() {
		return archiveRoot;
	}
	
	public void setArchiveRoot(String archiveRoot) {
		this.archiveRoot = archiveRoot;
	}
	
	public String getArchiveDirectory() {
		return archiveDirectory;
	}
	
	public void setArchiveDirectory(String archiveDirectory) {
		this.archiveDirectory = archiveDirectory;
	}

	public String getPreviousUserDirectory() {
		return previousUserDirectory;
	}

	public void setPreviousUserDirectory(String previousUserDirectory) {
		this.previousUserDirectory = previousUserDirectory;
	}

	public String getFileDirectory() {
		return fileDirectory;
	}

	public void setFileDirectory(String fileDirectory) {
		this.fileDirectory = fileDirectory;
	}
	
	@XmlElement (name = "autoStartValidAverages")                 // changes the name of the field in the XML document
	public String getAutoStartValidAveragesStr() {
		// Each item is followed by a space, so ["a","b"] becomes "a b " and an empty list becomes
		// "".
		String result = "";
		
		for(String item: this.autoStartValidAverages) {
			result += item + " ";
		}
		
		return result;
	}
	public void setAutoStartValidAveragesStr(String value) {
		// split drops trailing empty strings, so "a b " gives ["a","b"]. "" gives [""], which
		// replaces the list with one empty entry. " " gives a zero-length array, which leaves the
		// list unchanged. A double space adds an empty entry, and a null value throws
		// NullPointerException.
		String[] items = value.split(" ");
		
		if (items.length >= 1) {
			// getAutoStartValidAverages returns the live field, so clearing and adding here change
			// the stored list directly.
			this.getAutoStartValidAverages().clear();
			for (String item: items) {
				this.getAutoStartValidAverages().add(item.trim().toLowerCase());
			}
		}
	}
	
	
	@XmlElement (name = "closingWindowProperties")
	public String getClosingWindowProperties() throws NumberFormatException {
		// get the screen 
		String result = "";
		// Any count other than exactly four saved values, including none, falls back to the
		// primary screen's visual bounds; for example, bounds of 0,0,1920,1040 give "0 0 1920
		// 1040".
		if (this.closingWindowProperties.size() != 4) {
			Screen screen = Screen.getPrimary();
			Rectangle2D bounds = screen.getVisualBounds();
			int x = (int) bounds.getMinX();
			int y= (int) bounds.getMinY();
			int w = (int) bounds.getWidth();
			int h = (int) bounds.getHeight();
			
			result = "" + x + " " + y + " " + w + " " + h; 
		
		} else {
			// Values are parsed as double and then truncated, so "10.7" becomes 10; non-numeric
			// text throws the declared NumberFormatException.
			int x = (int) Double.parseDouble(this.closingWindowProperties.get(0));
			int y= (int) Double.parseDouble(this.closingWindowProperties.get(1));
			int w = (int) Double.parseDouble(this.closingWindowProperties.get(2));
			int h = (int) Double.parseDouble(this.closingWindowProperties.get(3));
			result = "" + x + " " + y + " " + w + " " + h;
		}
		
		return result;
	}
	public void setClosingWindowProperties(String xywh) {
		// Needs at least four space-separated parts, or indexing throws
		// ArrayIndexOutOfBoundsException after the list has already been cleared. Parts beyond
		// four are ignored, and numbers are not checked until the getter parses them.
		String[] parts = xywh.split(" ");
		this.closingWindowProperties.clear();
		this.closingWindowProperties.add(parts[0]);
		this.closingWindowProperties.add(parts[1]);
		this.closingWindowProperties.add(parts[2]);
		this.closingWindowProperties.add(parts[3]);
	}
	
	
	@XmlElement (name = "performConnectionSelfTest")
	public boolean getNotifications_performConnectionSelfTest() {
		return this.notifications_performConnectionSelfTest;
	}

	public void setNotifications_performConnectionSelfTest(boolean performConnectionSelfTest) {
		this.notifications_performConnectionSelfTest = performConnectionSelfTest;
	}
	
	@XmlElement (name = "recordingCleanup")
	public boolean getNotifications_recordingCleanup() {
		return this.notifications_recordingCleanup;
	}

	public void setNotifications_recordingCleanup(boolean recordingCleanup) {
		this.notifications_recordingCleanup = recordingCleanup;
	}
	
	@XmlElement (name = "uncaughtExceptions")
	public boolean getNotifications_uncaughtExceptions() {
		return this.notifications_uncaughtExceptions;
	}

	public void setNotifications_uncaughtExceptions(boolean uncaughtExceptions) {
		this.notifications_uncaughtExceptions = uncaughtExceptions;
	}
	
	
	public List<String> getAutoStartValidAverages() {
		return autoStartValidAverages;
	}

	
	@XmlElement (name = "autoStartValidTriggers")                 // changes the name of the field in the XML document
	public String getAutoStartValidTriggersStr() {
		String result = "";
		
		for(String item: this.autoStartValidTriggers) {
			result += item + " ";
		}
		
		return result;
	}
	/**
	 * Splits the same way as setAutoStartValidAveragesStr, with the same empty, blank and
	 * double-space outcomes, but stores triggers uppercased.
	 */
	public void setAutoStartValidTriggersStr(String value) {
		String[] items = value.split(" ");
		
		if (items.length >= 1) {
			this.autoStartValidTriggers.clear();
			for (String item: items) {
				this.autoStartValidTriggers.add(item.trim().toUpperCase());
			}
		}
	}
	
	public List<String> getAutoStartValidTriggers() {
		return autoStartValidTriggers;
	}


	
	@XmlElement (name = "imageFormat")                 // changes the name of the field in the XML document
	public String getImageFormatStr() {
		return imageFormatStr;
	}

	public void setImageFormatStr(String imageFormatStr) {
		// Writes the shared static field, so the format changes for every instance.
		qpsProperties.imageFormatStr = imageFormatStr;
	}

	public boolean isAutoRunQis() {
		return autoRunQis;
	}

	public void setAutoRunQis(boolean autoRunQis) {
		qpsProperties.autoRunQis = autoRunQis;
	}

	public boolean isAutoCloseQis() {
		return autoCloseQis;
	}

	public void setAutoCloseQis(boolean autoCloseQis) {
		qpsProperties.autoCloseQis = autoCloseQis;
	}

	public String getWinQisCmdLine_1() {
		return winQisCmdLine_1;
	}

	public void setWinQisCmdLine_1(String winQisCmdLine_1) {
		this.winQisCmdLine_1 = winQisCmdLine_1;
	}

	public String getWinQisCmdLine_2() {
		return winQisCmdLine_2;
	}

	public void setWinQisCmdLine_2(String winQisCmdLine_2) {
		this.winQisCmdLine_2 = winQisCmdLine_2;
	}

	public boolean isAutoStartStream() {
		return autoStartStream;
	}

	public void setAutoStartStream(boolean autoStartStream) {
		this.autoStartStream = autoStartStream;
	}

	

	public boolean isFullScreenMain() {
		return fullScreenMain;
	}

	public void setFullScreenMain(boolean fullScreenMain) {
		this.fullScreenMain = fullScreenMain;
	}

	public boolean isFullScreenChart() {
		return fullScreenChart;
	}

	public void setFullScreenChart(boolean fullScreenChart) {
		this.fullScreenChart = fullScreenChart;
	}

	public double getTimelineArchiveStartZoom() {
		return timelineArchiveStartZoom;
	}

	public void setTimelineArchiveStartZoom(double timelineArchiveStartZoom) {
		this.timelineArchiveStartZoom = timelineArchiveStartZoom;
	}

	public double getTimelineLiveStartZoom() {
		return timelineLiveStartZoom;
	}

	public void setTimelineLiveStartZoom(double timelineLiveStartZoom) {
		this.timelineLiveStartZoom = timelineLiveStartZoom;
	}

	@XmlTransient
	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return xAxisModeProperty;
	}

	public void setxAxisModeProperty(ObjectProperty<XAxisModes> xAxisModeProperty) {
		this.xAxisModeProperty = xAxisModeProperty;
	}

	public XAxisModes getxAxisMode() {
		// Goes through the property getter, so a property object swapped in by
		// setxAxisModeProperty is the one read and written.
		return getxAxisModeProperty().get();
	}

	public void setxAxisMode(XAxisModes value) {
		getxAxisModeProperty().set(value);;
	}

	public TimeUnit.TimeUnits getxAxisTimeUnits() {
		return xAxisTimeUnitsProperty.get();
	}

	public void setxAxisTimeUnits(TimeUnit.TimeUnits xAxisTimeUnits) {
		xAxisTimeUnitsProperty.set(xAxisTimeUnits);
	}

	@XmlTransient
	public ObjectProperty<TimeUnit.TimeUnits> getxAxisTimeUnitsProperty() {
		return xAxisTimeUnitsProperty;
	}

	public void setxAxisTimeUnitsProperty(ObjectProperty<TimeUnit.TimeUnits> xAxisTimeUnitsProperty) {
		this.xAxisTimeUnitsProperty = xAxisTimeUnitsProperty;
	}

	public int getxAxisTimePrecision() {
		return xAxisTimePrecision;
	}

	public void setxAxisTimePrecision(int xAxisTimePrecision) {
		this.xAxisTimePrecision = xAxisTimePrecision;
	}

	public int getyAxisPrecision() {
		return yAxisPrecision;
	}

	public void setyAxisPrecision(int yAxisPrecision) {
		this.yAxisPrecision = yAxisPrecision;
	}

	/**
	 * Sets the value inside whatever BooleanProperty is current, so listeners bound to that
	 * property see the change.
	 */
	public void setxAxisDisplayAsHHMMSS(boolean xAxisDisplayAsHHMMSS) {
		getxAxisDisplayAsHHMMSSProperty().set(xAxisDisplayAsHHMMSS);;
	}

	public boolean getxAxisDisplayAsHHMMSS() {
		return getxAxisDisplayAsHHMMSSProperty().get();
	}

	@XmlTransient
	public BooleanProperty getxAxisDisplayAsHHMMSSProperty() {
		return xAxisDisplayAsHHMMSSProperty;
	}

	public void setxAxisDisplayAsHHMMSSProperty(BooleanProperty xAxisDisplayAsHHMMSSProperty) {
		this.xAxisDisplayAsHHMMSSProperty = xAxisDisplayAsHHMMSSProperty;
	}

	public EndRecordingAction getEndRecordingAction() {
		return endRecordingAction;
	}

	public void setEndRecordingAction(EndRecordingAction endRecordingAction) {
		this.endRecordingAction = endRecordingAction;
	}

	public long getMinimumFreeSpace() {
		return minimumFreeSpace;
	}

	public void setMinimumFreeSpace(long minimumFreeSpace) {
		this.minimumFreeSpace = minimumFreeSpace;
	}

	/**
	 * Starts with a default CSVOptions, so getCsvOptions is non-null unless a null is set; written
	 * to XML as "csvSaveOptions".
	 */
	private CSVOptions csvOptions = new CSVOptions();
	
	@XmlElement(name="csvSaveOptions")                 // changes the name of the field in the XML document
	public CSVOptions getCsvOptions() {
		return csvOptions;
	}

	public void setCsvOptions(CSVOptions csvOptions) {
		this.csvOptions = csvOptions;
	}

	public void initStatsGridProperties() {
		// Replaces any stats grid loaded from XML with a fresh default instance.
		this.setStatsGridProperties(new properties.StatsGridProperties());	
	}
	
	@XmlElement(name="displayValuePrecision")
	public int getDisplayValuePrecision() {
		return this.displayValuePrecision;
	}
	
	public void setDisplayValuePrecision(int value) {
		this.displayValuePrecision = value;
	}
	
	@XmlElement(name="displayUpdateInterval")
	public double getDisplayUpdateInterval() {
		return this.displayUpdateInterval;
	}
	
	public void setDisplayUpdateInterval(double interval) {
		this.displayUpdateInterval = interval;
	}

	public boolean getDigitalsShowLabels() {
		return this.digitalsShowLabels;
	}
	
	public void setDigitalsShowLabels(boolean value) {
		this.digitalsShowLabels = value;
	}
	
	@XmlElement(name="loggingState")
	public int getLoggingState() {
		return loggingState;
	}

	public void setLoggingState(int loggingState) {
		this.loggingState = loggingState;
	}

	@XmlElement(name="loggingLevel")
	public String getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(String loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	@XmlElement(name="loggingToFile")
	public int getLoggingToFile() {
		return loggingToFile;
	}

	public void setLoggingToFile(int loggingToFile) {
		this.loggingToFile = loggingToFile;
	}
	
	/**
	 * The logging directory and log viewer directory are written under their own element names;
	 * their setters follow separately.
	 */
	@XmlElement(name="loggingDirectory")
	public String getLoggingDirectory() {
		return loggingDirectory;
	}
	
	@XmlElement(name="logViewerDirectory")
	public String getLogViewerDirectory() {
		return logViewerDirectory;
	}

	public void setLoggingDirectory(String loggingDirectory) {
		this.loggingDirectory = loggingDirectory;
	}

	public void setLogViewerDirectory(String logViewerDirectory) {
		this.logViewerDirectory = logViewerDirectory;
	}

	
}
