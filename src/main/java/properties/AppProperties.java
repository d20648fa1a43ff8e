/*
 * Holds the application-wide settings as one lazily created instance. Construction fills in
 * defaults, then chooses and creates the writable directories for recordings, properties, logs and
 * themes. It then loads the XML properties file through JAXB and fills any gaps. Most accessors
 * delegate to the static defaultPropertiesStatic object. After loading or validation, that object
 * is the same one as appPropertiesData.defaultProperties, so values changed through either route
 * are what saveAppProperties writes. The directory paths are static and set during construction,
 * so read them only after getInstance has run.
 */
package properties;

import TelroLor.ConnectionOptions;

import ElraVio.ChartColorMap;

import appBase.AppVersion;

import telvaLio.XAxisModes;

import csvUtils.CSVOptions;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import src.com.quarch.utils.TimeUnit;

/**
 * Application global level properties
 * Singleton class for properties
 */
public final class AppProperties {
    /**
     * Marked volatile so the unlocked first check in getInstance never sees a partly constructed
     * instance.
     */
    private static volatile AppProperties instance = null;
    /**
     * Base name for the settings file; propertyXMLFileFullPathFor appends ".properties.xml" to it.
     */
    static final String propsFileName = AppVersion.getAppnameAsFileName("");
    /**
     * Evaluates to 134,217,728.
     */
    public static final int maxDataRecordsPerFile = 128*1024*1024;
    public static String magicFileName = "qpsArchive.txt";
    public static final String filesSetIDNameString =  "QPS Recording";
    public static final String filesSetIDExtension =  "qps";
    public static final String fileSeparator = File.separator;
    public static Font icnoFont2;
    /**
     * setDefaults fills this in the order USB, TCP, REST, appending each time it runs.
     */
    public static ObservableList<ConnectionOptions> connectionPriority = FXCollections.observableArrayList();
    public static String previousUserDirectory = "";

    /**
     * Root object that JAXB reads and writes. It stays null if no file was loaded, until
     * validateProperties creates an empty one.
     */
    private AppPropertiesData appPropertiesData;



    public static final String MAIN_CHARTNameString = "MainChart";
    public static final String TIMELINENameString = "Timeline";

    /**
     * Target of most getters and setters below. It is created by setDefaults and replaced by the
     * loaded settings in loadFromXMLPropFile.
     */
    private static qpsProperties defaultPropertiesStatic;
    private static String themesDirEnd = "Themes";
    public static String themesDir = "";
    // recordings and logs go to shared directories under the user's home,
    // properties and themes go to an application and version specific directory
    private static String applicationPath    = null;
    /**
     * Recordings directory; it stays null until setDirectoriesAndFiles runs.
     */
    private static String userRWDirectoryPath = null;
    /**
     * Directory for the properties file and themes. It falls back to applicationPath when the user
     * directory cannot be created or the property file copy fails.
     */
    private static String applicationRWFilesPath = null;
    /**
     * Set only while still null, so a later call to setDirectoriesAndFiles keeps the first value.
     */
    private static String  applicationLOGFilesPath   = null;
    private static String  applicationLOGViewerFilesPath   = null;
    /**
     * Assigned only on the Windows branch; elsewhere it stays null.
     */
    private static String  applicationDeviceConfigPath   = null;
    /**
     * Startup events gathered by addStartupCheck, kept in insertion order and not persisted here.
     */
    private List<StartupCheck> startupChecks = new ArrayList<StartupCheck>();
    /**
     * Held only on this instance and never copied into appPropertiesData, so saveToXMLPropFile
     * does not write it.
     */
    private boolean displayHostTime;
    private static final String deviceConfigDirectory = "DeviceConfig";
    public static final String defaultDeviceConfigFileName = "default.xml";
    /**
     * Created once at class initialisation and shared by every caller of getQPSLogger.
     */
    private static final  QPSLogger qpsLogger = new QPSLogger();
    private static final  QPSLogviewer qpsLogviewer = new QPSLogviewer();
    /**
     * Static flag with no persistence; it resets to false on each start.
     */
    private static boolean qissamelogging = false;  // Changing logging for Qis too
    private AppFonts appFonts = new AppFonts();


    /**
     * Order matters: setup must set applicationRWFilesPath before loadAppProperties builds the
     * file path from it.
     */
    private AppProperties() {
        setup();
        loadAppProperties();
    }

    /**
     * createThemesDir runs last because it builds its path from applicationRWFilesPath, which is
     * set in setDirectoriesAndFiles.
     */
    private static  void setup() {
        setDefaults();
        setDirectoriesAndFiles(true);
        createThemesDir();
    }
    /*
     * decides and creates required directories in user RW Directory
     */
    private static void setDirectoriesAndFiles(boolean movePropertyFile) {
        // first set where everything else will be anyway
        boolean weHaveaRWProblem = false;
        // Absolute working directory with "." segments removed, so "/opt/app/." becomes
        // "/opt/app".
        applicationPath       = Paths.get(".").toAbsolutePath().normalize().toString();
        String userHome = System.getProperty("user.home");

        // directories used:
        //    <home>/AppData/Local/Quarch/QPS/Recordings  for recordings
        //    <home>/AppData/Local/Quarch/{app}/{version}  for properties on Windows
        //    <home>/.quarch/{app}/{version}  for properties on other systems
        //    <home>/AppData/Local/Quarch/QPS/Logs  for logs
        //    <home>/LogViewer  for log viewer files

        userRWDirectoryPath = Paths.get(userHome,"AppData","Local","Quarch","QPS", "Recordings").toString();
        // Creates the recordings directory together with its parent, which the Logs directory
        // below shares.
        File testItDir = new File( userRWDirectoryPath);
        if (!testItDir.exists()) {
            // The result of mkdirs is ignored here; the existence recheck just below detects a
            // failure instead.
            testItDir.mkdirs();
        }

        try {
            testItDir = new File(userRWDirectoryPath);
            if (!testItDir.exists()) {
                weHaveaRWProblem = true;
            }
            else {
                // On Windows, settings go under AppData/Local next to the recordings. Elsewhere
                // they go in a hidden directory under the home folder, and the device
                // configuration path is left unset.
                if(System.getProperty("os.name").contains("Windows")) {

                    applicationRWFilesPath = Paths.get(userHome,"AppData","Local","Quarch", AppVersion.getAppnameAsFileName("_"), AppVersion.getAppVersion()).toString();
                    applicationDeviceConfigPath = Paths.get(userHome,"AppData","Local","Quarch",AppVersion.getAppnameAsFileName("_"), AppVersion.getAppVersion(), "DeviceConfig").toString();

                }
                else {
                    applicationRWFilesPath = Paths.get(userHome,".quarch", AppVersion.getAppnameAsFileName("_"), AppVersion.getAppVersion()).toString();
                }
                testItDir = new File(applicationRWFilesPath);
                if (!testItDir.exists()) {
                    // mkdirs returns false when the directory cannot be created, which triggers
                    // the fallback to the application directory.
                    if (!testItDir.mkdirs()) {
                        weHaveaRWProblem = true;
                    }
                }
            }

        } catch (Exception e) {
            // Any runtime failure lands here, for example a null "os.name" making contains throw.
            weHaveaRWProblem = true;
        }
        if (weHaveaRWProblem) {
            // user directory is not usable, fall back to the application directory
            applicationRWFilesPath =  applicationPath;
        }
        // copy property file from application directory to user directory
        // when the user directory does not have one yet
        if (movePropertyFile) {
            try {
                // An exception from the copy sends the settings file location back to the
                // application directory.
                movePropertyFiles();
            } catch (Exception e) {
                // copy failed, so use the application directory
                applicationRWFilesPath =  applicationPath;
            }
        }

        // Shares the parent created with the recordings directory, so the single-level mkdir below
        // can succeed.
        if (applicationLOGFilesPath == null) {
            applicationLOGFilesPath  = Paths.get(userHome,"AppData","Local","Quarch","QPS", "Logs").toString();
        }

        if (applicationLOGViewerFilesPath == null) {
            // Sits directly under the home directory, whose parent already exists, so mkdir is
            // enough.
            applicationLOGViewerFilesPath  = Paths.get(userHome,"LogViewer").toString();                      // this will be visible from user folder as easy to browse to in OS 
        }
        // mkdir creates only the last path element, so this works only if the parent already
        // exists. The result is not checked.
        testItDir = new File(applicationLOGFilesPath);
        if (!testItDir.exists()) {
            testItDir.mkdir();
        }

        testItDir = new File(applicationLOGViewerFilesPath);
        if (!testItDir.exists()) {
            testItDir.mkdir();
        }
    }

    /**
     * Exceptions from Files.copy propagate to setDirectoriesAndFiles, which then falls back to
     * applicationPath.
     */
    private static void movePropertyFiles() throws Exception  { 
        // copy the property file found in application directory to our RW user directory
        if (applicationRWFilesPath == applicationPath) { 
            // already using the application directory, nothing to copy
            return;
        }

        String srcFile = propertyXMLFileFullPathFor(applicationPath);
        String dstFile = propertyXMLFileFullPath();
        File testSrc = new File(srcFile);
        File testDst = new File(dstFile);
        // Copies only when the application directory has a file and the user directory does not,
        // so an existing user file is never replaced.
        if (testSrc.exists() && ! testDst.exists()) { 
            // copy file
            Path srcPath = Paths.get(srcFile,"");
            Path dstPath = Paths.get(dstFile,"");
            Files.copy(srcPath,dstPath);
        }
    }

    /**
     * @return the userRWDirectoryPath  used to store recordings
     */
    public static String getUserRWDirectoryPath() {
        // Returns null if read before getInstance has triggered setup.
        return userRWDirectoryPath;
    }

    public static void setUserRWDirectoryPath(String newUserRWDirectoryPath) {
        userRWDirectoryPath = newUserRWDirectoryPath;
    }


    public static String getApplicationLOGFilesPath() {

        return applicationLOGFilesPath;
    }

    public static String getApplicationLOGViewerFilesPath() {

        return applicationLOGViewerFilesPath;
    }

    private static String propertyXMLFileFullPathFor(String path) {
        // For directory "d" and propsFileName "n", this yields "d" + separator +
        // "n.properties.xml".
        return path+File.separator+propsFileName+".properties.xml";
    }
    private static String propertyXMLFileFullPath() {
        String s = propertyXMLFileFullPathFor(applicationRWFilesPath);
        return  s;
    }


    /***
     * Set default properties
     */
    private static void setDefaults() {
        // Reuses an existing defaults object. The list additions below run on every call, so a
        // second call adds the same entries again.
        if (defaultPropertiesStatic == null) defaultPropertiesStatic = new qpsProperties();
        // This root may not exist on the host; validateProperties swaps it for user.home when it
        // is missing or not writable.
        defaultPropertiesStatic.setArchiveRoot("f:\\");
        defaultPropertiesStatic.setArchiveDirectory("qpsArchive");
        // The file directory starts out the same as the archive root.
        defaultPropertiesStatic.setFileDirectory(defaultPropertiesStatic.getArchiveRoot());
        connectionPriority.add(ConnectionOptions.USB);
        connectionPriority.add(ConnectionOptions.TCP);
        connectionPriority.add(ConnectionOptions.REST);
        defaultPropertiesStatic.setxAxisMode(XAxisModes.ABSOLUTE);

        // Listed from the largest value to the smallest.
        defaultPropertiesStatic.getAutoStartValidAverages().add("32k");
        defaultPropertiesStatic.getAutoStartValidAverages().add("16k");
        defaultPropertiesStatic.getAutoStartValidAverages().add("8k");
        defaultPropertiesStatic.getAutoStartValidAverages().add("4k");
        defaultPropertiesStatic.getAutoStartValidAverages().add("2k");
        defaultPropertiesStatic.getAutoStartValidAverages().add("1k");
        defaultPropertiesStatic.getAutoStartValidAverages().add("512");
        defaultPropertiesStatic.getAutoStartValidTriggers().add("MANUAL");
    }

    /**
     * Double-checked locking: only the first callers to find instance null take the lock, and the
     * second check stops a second construction.
     */
    public static AppProperties getInstance() {
        if (instance == null) {
            synchronized (AppProperties.class) {
                if (instance == null) {
                    instance = new AppProperties();
                }
            }
        }
        return instance;
    }

    /**
     * Runs after loading so that a missing file, a failed parse, or partial content still leaves
     * usable defaults.
     */
    private void validateProperties() {
        // ensure value are valid
        if (appPropertiesData == null) appPropertiesData = new AppPropertiesData();
        if (appPropertiesData.defaultProperties == null) {
            if (defaultPropertiesStatic == null) setDefaults();
            appPropertiesData.defaultProperties = defaultPropertiesStatic;
        }

        // For example, with root "f:\" absent on this machine, both the archive root and the file
        // directory become the home directory.
        File   dir = new File(getArchiveRoot());
        if (!dir.exists() || !isPathRW(dir)) {
            setArchiveRoot(System.getProperty("user.home"));
            setFileDirectory(getArchiveRoot());
        }
        // logs go to the shared logs directory until the Logging preferences name another
        if (getLoggingDirectory() == null) {
            // Defaults to the shared logs directory created in setDirectoriesAndFiles.
            setLoggingDirectory(applicationLOGFilesPath);
        }

        // A loaded file may leave these objects null; the init calls below rebuild them.
        if (appPropertiesData.defaultProperties.getChartColorMap()== null) {
            appPropertiesData.defaultProperties.initColorMap();
        }
        if (appPropertiesData.defaultProperties.getStatsGridProperties() == null) {
            appPropertiesData.defaultProperties.initStatsGridProperties();
        }
    }

    /**
     * Probes writability by creating a randomly named file in the directory and deleting it. The
     * result of delete is ignored.
     */
    public boolean isPathRW(File path) {
        boolean retVal = false;
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = uuid.toString();
        File testIt = new File(path,randomUUIDString);
        // createNewFile throws IOException when the directory is missing or not writable, and
        // returns false if the name already exists. Either case yields false.
        try { if (testIt.createNewFile()) {testIt.delete(); retVal = true;} else retVal = false; } catch (IOException e)  { retVal = false; }
        return retVal;
    }

    /**
     * Load first so that validation only fills what the file did not supply.
     */
    private void loadAppProperties(){
        loadFromXMLPropFile();
        validateProperties();
    }

    private static  void createThemesDir() {
        // Requires setDirectoriesAndFiles to have set applicationRWFilesPath; otherwise the path
        // begins with "null".
        File themesFile = new File(applicationRWFilesPath+File.separator+themesDirEnd);
        if (!themesFile.exists() || !themesFile.isDirectory() ) {
            // If a plain file already has this name, mkdir fails and themesDir still points at
            // that file.
            themesFile.mkdir();
        }
        themesDir = themesFile.toString();
    }
    public void saveAppProperties(){
        saveToXMLPropFile();
    }
    /**
     * May be called again later. It replaces both appPropertiesData and defaultPropertiesStatic. A
     * missing file or a JAXBException leaves the current state unchanged, with only a console
     * message.
     */
    public void loadFromXMLPropFile() {
        try{
            File file = new File(propertyXMLFileFullPath());
            if (file.exists()) {

                JAXBContext jaxbContext = JAXBContext.newInstance(AppPropertiesData.class);

                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                appPropertiesData = (AppPropertiesData) jaxbUnmarshaller.unmarshal(file);
                // Keeps the static delegate and the loaded data pointing at one object, so the
                // delegating setters change what gets saved.
                defaultPropertiesStatic = appPropertiesData.defaultProperties;
                // The color map is rebuilt after every load, not only when it is missing.
                defaultPropertiesStatic.initColorMap();
            }
            else System.out.println("File ["+file.getAbsolutePath()+"] not found");

        }catch (JAXBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the settings file at propertyXMLFileFullPath. Failures are printed only and not
     * reported to the caller.
     */
    private void saveToXMLPropFile(){
        try {
            // save timestamp
            Date date = new Date();
            // Local time in the pattern yyyy-MM-dd HH:mm:ss.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            appPropertiesData.lastModified = sdf.format(date);
            // Makes sure the defaults are written even if validation has not linked them yet.
            if (appPropertiesData.defaultProperties == null) appPropertiesData.defaultProperties = defaultPropertiesStatic;


            JAXBContext jaxbContext = JAXBContext.newInstance(AppPropertiesData.class);

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Indented output keeps the saved XML readable when edited by hand.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            jaxbMarshaller.marshal(appPropertiesData, new File(propertyXMLFileFullPath()));

        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }

    /**
     * The debug mode accessors read appPropertiesData directly, not the static delegate.
     */
    public BooleanProperty getDebugModeProperty() {
        return appPropertiesData.getDebugModeProperty();
    }

    @XmlElement(name = "debugMode")
    public boolean getDebugMode() {
        return appPropertiesData.getDebugMode();
    }

    public void setDebugMode(boolean debugMode) {
        appPropertiesData.setDebugMode(debugMode);
    }

    /**
     * The static getters need defaultPropertiesStatic, so call them only after getInstance has run
     * setDefaults.
     */
    @XmlTransient
    public  static String getArchiveRoot() {
        return defaultPropertiesStatic.getArchiveRoot();
    }
    public  static void setArchiveRoot(String archiveRoot) {
        defaultPropertiesStatic.setArchiveRoot(archiveRoot);
    }

    @XmlTransient
    public  String getArchiveDirectory() {
        return  defaultPropertiesStatic.getArchiveDirectory();
    }
    public  void setArchiveDirectory(String archiveDirectory) {
        defaultPropertiesStatic.setArchiveDirectory(archiveDirectory);
    }

    @XmlTransient
    public  static String getPreviousUserDirectory() {
        return defaultPropertiesStatic.getPreviousUserDirectory();
    }

    public  static void setPreviousUserDirectory(String previousUserDirectory) {
        defaultPropertiesStatic.setPreviousUserDirectory(previousUserDirectory);
    }

    @XmlTransient
    public  static String getFileDirectory() {
        return defaultPropertiesStatic.getFileDirectory();
    }
    public  static void setFileDirectory(String fileDirectory) {
        defaultPropertiesStatic.setFileDirectory(fileDirectory);
    }

    @XmlTransient
    public  String getImageFormatStr() {
        return defaultPropertiesStatic.getImageFormatStr();
    }

    public  void setImageFormatStr(String imageFormatStr) {
        defaultPropertiesStatic.setImageFormatStr(imageFormatStr);
    }

    @XmlTransient
    public  static boolean isAutoRunQis() {
        return defaultPropertiesStatic.isAutoRunQis();
    }

    public  void setAutoRunQis(boolean autoRunQis) {
        defaultPropertiesStatic.setAutoRunQis(autoRunQis);
    }

    @XmlTransient
    public  static String getWinQisCmdLine_1() {
        return defaultPropertiesStatic.getWinQisCmdLine_1();
    }

    public  void setWinQisCmdLine_1(String winQisCmdLine_1) {
        defaultPropertiesStatic.setWinQisCmdLine_1(winQisCmdLine_1);
    }

    @XmlTransient
    public  static String getWinQisCmdLine_2() {
        return defaultPropertiesStatic.getWinQisCmdLine_2();
    }

    public  void setWinQisCmdLine_2(String winQisCmdLine_2) {
        defaultPropertiesStatic.setWinQisCmdLine_2(winQisCmdLine_2);
    }

    @XmlTransient
    public  boolean isAutoStartStream() {
        return defaultPropertiesStatic.isAutoStartStream();
    }

    public  void setAutoStartStream(boolean autoStartStream) {
        defaultPropertiesStatic.setAutoStartStream(autoStartStream);
    }

    @XmlTransient
    public  boolean isFullScreenMain() {
        return defaultPropertiesStatic.isFullScreenMain();
    }

    public  void setFullScreenMain(boolean fullScreenMain) {
        defaultPropertiesStatic.setFullScreenMain(fullScreenMain);
    }

    @XmlTransient
    public  boolean isFullScreenChart() {
        return defaultPropertiesStatic.isFullScreenChart();
    }

    public  void setFullScreenChart(boolean fullScreenChart) {
        defaultPropertiesStatic.setFullScreenChart(fullScreenChart);
    }

    @XmlTransient
    public  double getTimelineArchiveStartZoom() {
        return defaultPropertiesStatic.getTimelineArchiveStartZoom();
    }

    public  void setTimelineArchiveStartZoom(double timelineArchiveStartZoom) {
        defaultPropertiesStatic.setTimelineArchiveStartZoom(timelineArchiveStartZoom);
    }

    @XmlTransient
    public  double getTimelineLiveStartZoom() {
        return defaultPropertiesStatic.getTimelineLiveStartZoom();
    }

    public  void setTimelineLiveStartZoom(double timelineLiveStartZoom) {
        defaultPropertiesStatic.setTimelineLiveStartZoom(timelineLiveStartZoom);
    }

    @XmlTransient
    public  int getxAxisTimePrecision() {
        return defaultPropertiesStatic.getxAxisTimePrecision();
    }

    public  void setxAxisTimePrecision(int xAxisTimePrecision) {
        defaultPropertiesStatic.setxAxisTimePrecision(xAxisTimePrecision);
    }

    @XmlTransient
    public  int getyAxisPrecision() {
        return defaultPropertiesStatic.getyAxisPrecision();
    }

    public  void setyAxisPrecision(int yAxisPrecision) {
        defaultPropertiesStatic.setyAxisPrecision(yAxisPrecision);
    }

    @XmlTransient
    public  ObjectProperty<XAxisModes> getxAxisModeProperty () {
        return defaultPropertiesStatic.getxAxisModeProperty();
    }

    @XmlTransient
    public  XAxisModes getxAxisMode() {
        return defaultPropertiesStatic.getxAxisMode();
    }

    public  void setxAxisMode(XAxisModes xAxisMode) {
        defaultPropertiesStatic.setxAxisMode(xAxisMode);
    }

    @XmlTransient
    public  TimeUnit.TimeUnits getxAxisTimeUnits() {
        return defaultPropertiesStatic.getxAxisTimeUnits();
    }

    public  void setxAxisTimeUnits(TimeUnit.TimeUnits xAxisTimeUnits) {
        defaultPropertiesStatic.setxAxisTimeUnits(xAxisTimeUnits);
    }

    public void setDisplayHostTime(boolean displayHostTime) {
        this.displayHostTime = displayHostTime;
    }
    public boolean getDisplayHostTime() {
        return displayHostTime;
    }

    @XmlTransient
    public  ObjectProperty<TimeUnit.TimeUnits> getxAxisTimeUnitsProperty() {
        return defaultPropertiesStatic.getxAxisTimeUnitsProperty();
    }

    public  void setxAxisTimeUnitsProperty(ObjectProperty<TimeUnit.TimeUnits> xAxisTimeUnitsProperty) {
        defaultPropertiesStatic.setxAxisTimeUnitsProperty(xAxisTimeUnitsProperty);
    }
    @XmlTransient
    public  void setxAxisDisplayAsHHMMSS(boolean booleanValue) {
        defaultPropertiesStatic.setxAxisDisplayAsHHMMSS(booleanValue);
    }
    public  boolean getxAxisDisplayAsHHMMSS() {
        return defaultPropertiesStatic.getxAxisDisplayAsHHMMSS();
    }

    @XmlTransient
    public  BooleanProperty getxAxisDisplayAsHHMMSSProperty() {
        return defaultPropertiesStatic.getxAxisDisplayAsHHMMSSProperty();
    }

    public  void setxAxisDisplayAsHHMMSSProperty(BooleanProperty xAxisDisplayAsHHMMSSProperty) {
        defaultPropertiesStatic.setxAxisDisplayAsHHMMSSProperty(xAxisDisplayAsHHMMSSProperty);
    }

    @XmlTransient
    public  EndRecordingAction getEndRecordingAction() {
        return defaultPropertiesStatic.getEndRecordingAction();
    }

    public  void setEndRecordingAction(EndRecordingAction endRecordingAction) {
        defaultPropertiesStatic.setEndRecordingAction(endRecordingAction);
    }

    public  long getMinimumFreeSpace() {
        return defaultPropertiesStatic.getMinimumFreeSpace();
    }

    public  void setMinimumFreeSpace(long minimumFreeSpace) {
        defaultPropertiesStatic.setMinimumFreeSpace(minimumFreeSpace);
    }

    /**
     * Reads through appPropertiesData; after validation this is the same object as
     * defaultPropertiesStatic.
     */
    public ChartColorMap getColorMap() { return appPropertiesData.defaultProperties.getChartColorMap();}
    public void setColorTheme(String _themeName) { defaultPropertiesStatic.setColorTheme(_themeName); }
    public String getColortheme(){ return  defaultPropertiesStatic.getColorTheme(); }

    public void setCsvOptions(CSVOptions csvOptions) {
        defaultPropertiesStatic.setCsvOptions(csvOptions);
    }

    public CSVOptions getCsvOptions() {
        return defaultPropertiesStatic.getCsvOptions();
    }

    public int getDisplayValuePrecision() {
        return defaultPropertiesStatic.getDisplayValuePrecision();
    }

    public void setDisplayValuePrecision(int valuePrecision) {
        defaultPropertiesStatic.setDisplayValuePrecision(valuePrecision);
    }

    public double getDisplayUpdateInterval() {
        return defaultPropertiesStatic.getDisplayUpdateInterval();
    }

    public void setDisplayUpdateInterval(double displayUpdateInterval) {
        defaultPropertiesStatic.setDisplayUpdateInterval(displayUpdateInterval);
    }

    public boolean getDigitalsShowLabels() {
        return defaultPropertiesStatic.getDigitalsShowLabels();
    }

    public void setDigitalsShowLabels(boolean digitalsShowLabels) {
        defaultPropertiesStatic.setDigitalsShowLabels(digitalsShowLabels);
    }

    /**
     * Expects "x y w h" separated by single spaces. Each part is parsed as a double and truncated,
     * so "10.7 20 800 600" gives {10, 20, 800, 600}. Fewer than four parts throws
     * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
     */
    public int[] getClosingWindowProperties() throws NumberFormatException {
        String xywh = defaultPropertiesStatic.getClosingWindowProperties(); // "x y w h"
        String[] sArray = xywh.split(" ");

        int[] iArray = new int[4];
        iArray[0] = (int)Double.parseDouble(sArray[0]);
        iArray[1] = (int)Double.parseDouble(sArray[1]);
        iArray[2] = (int)Double.parseDouble(sArray[2]);
        iArray[3] = (int)Double.parseDouble(sArray[3]);

        return iArray;
    }

    /**
     * Needs at least four elements, in the order x, y, width, height. {10, 20, 800, 600} is stored
     * as "10 20 800 600".
     */
    public void setClosingWindowProperties(int[] xywh) {
        // stored as a space separated string
        int x = xywh[0];
        int y = xywh[1];
        int w = xywh[2];
        int h = xywh[3];

        String sArray = x+" "+y+" "+w+" "+h;
        defaultPropertiesStatic.setClosingWindowProperties(sArray);

    }

    /**
     * The cast truncates toward zero, so an x of -7.5 is saved as -7.
     */
    public void setClosingWindowProperties(Stage stage) {
        // window geometry is stored as whole numbers

        int x = (int)stage.getX();
        int y = (int)stage.getY();
        int w = (int)stage.getWidth();
        int h= (int)stage.getHeight();

        setClosingWindowProperties(new int[]{x,y,w,h});

    }

    public boolean getNotifications_performConnectionSelfTest() {
        return defaultPropertiesStatic.getNotifications_performConnectionSelfTest();
    }

    public void setNotifications_performConnectionSelfTest(boolean performConnectionSelfTest) {
        defaultPropertiesStatic.setNotifications_performConnectionSelfTest(performConnectionSelfTest);
    }


    public boolean getNotifications_recordingCleanup() {
        return defaultPropertiesStatic.getNotifications_recordingCleanup();
    }

    public void setNotifications_recordingCleanup(boolean recordingCleanup) {
        defaultPropertiesStatic.setNotifications_recordingCleanup(recordingCleanup);
    }

    public boolean getNotifications_uncaughtExceptions() {
        return defaultPropertiesStatic.getNotifications_uncaughtExceptions();
    }

    public void setNotifications_uncaughtExceptions(boolean uncaughtExceptions) {
        defaultPropertiesStatic.setNotifications_uncaughtExceptions(uncaughtExceptions);
    }

    public QPSLogger getQPSLogger() {
        return qpsLogger;
    }
    public QPSLogviewer getQpsLogviewer() {
        return qpsLogviewer;
    }

    /**
     * Static state, so every holder of the instance sees the same value.
     */
    public boolean getQisSameLogging() { return qissamelogging; }
    public void setQisSameLogging(boolean loggingOn) { qissamelogging = loggingOn; }

    public StatsGridProperties getStatsGridProperties(){  return defaultPropertiesStatic.getStatsGridProperties(); }


    /**
     * Relative path, resolved against the process working directory rather than
     * applicationDeviceConfigPath.
     */
    public static String getApplicationDeviceConfigPath() {
        return deviceConfigDirectory+"/";
    }

    /**
     * Matches files whose names start, ignoring case, with the part number up to its first dash.
     * For example, "ABC-12-X" matches "abc_default.xml" and "ABC-99.xml". A part number without a
     * dash is used whole, and a null partNo throws NullPointerException.
     */
    public static String[] getConfigFilesFor(String partNo) {
        File f = new File(getApplicationDeviceConfigPath());
        String basePartNo = "";
        int pos = partNo.indexOf("-");
        if (pos < 0)
        {
            basePartNo = partNo;
        }
        else
        {
            basePartNo = partNo.substring(0,  pos);
        }

        final String basePartNoAsFinal = basePartNo;
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
                return name.toUpperCase().startsWith(basePartNoAsFinal.toUpperCase());
            }
        };
        
        // list returns null when the path is not a directory or cannot be read.
        String[] files = f.list(filter);
        // directory missing or unreadable
        if (files == null) {
            return new String[0];
        }
        // Sorted ascending in case-sensitive String order.
        String[] sorted = Arrays.copyOf(files, files.length);
        Arrays.sort(sorted);
        return sorted;
    }

    public int getLoggingState() {
        return defaultPropertiesStatic.getLoggingState();
    }

    public void setLoggingState(int loggingState) {
        defaultPropertiesStatic.setLoggingState(loggingState);
    }

    public String getLoggingLevel() {
        return defaultPropertiesStatic.getLoggingLevel();
    }

    public void setLoggingLevel(String loggingLevel) {
        defaultPropertiesStatic.setLoggingLevel(loggingLevel);
    }

    public int getLoggingToFile() {
        return defaultPropertiesStatic.getLoggingToFile();
    }
    public void setLoggingToFile(int loggingToFile) {
        defaultPropertiesStatic.setLoggingToFile(loggingToFile);
    }
    /**
     * May be null until validateProperties sets it to the shared logs directory.
     */
    public String getLoggingDirectory() {
        return defaultPropertiesStatic.getLoggingDirectory();
    }
    public void setLoggingDirectory(String loggingDirectory) {
        defaultPropertiesStatic.setLoggingDirectory(loggingDirectory);
    }

    public String getLogViewerDirectory() {
        return defaultPropertiesStatic.getLogViewerDirectory();
    }
    public void setLogViewerDirectory(String logViewerDirectory) {
        defaultPropertiesStatic.setLogViewerDirectory(logViewerDirectory);
    }

    public AppFonts getAppFonts() {
        return appFonts;
    }

    public void setAppFonts(AppFonts appFonts) {
        this.appFonts = appFonts;
    }

    /**
     * Returns the live list, so callers see later additions and clears.
     */
    public List<StartupCheck> getStartupChecks () {
        return startupChecks;
    }
    
    /**
     * Appends without checking for duplicates; each call adds one entry.
     */
    public void addStartupCheck (String eventType, String message, String timeStamp) {
        startupChecks.add(new StartupCheck (eventType, message, timeStamp));     
    }   
    
    public void clearStartupChecks () {
        startupChecks.clear();
    }
}
