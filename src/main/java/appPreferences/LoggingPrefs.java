/*
 * Builds the Logging preferences page from its FXML and wires its controls so that each change is
 * written straight to the shared AppProperties instance. Changes to logging state, level, file
 * flag or log directory are also applied to the application logger at once. Each time the page is
 * about to show, onBeforeShow snapshots the properties and loads the controls from that snapshot;
 * restoreInitialValues writes the snapshot back and re-applies only the logger settings that
 * differ from it. While controls are loaded, the settingControls flag stops most listeners from
 * writing back. applyLoggingLevel and applyLoggingFile are static, so other code can apply the
 * stored settings without the page.
 */
package appPreferences;

import QuarchLogging.QuarchLogger;

import application.Globals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;

import properties.AppProperties;
import properties.PreferencesEditItem;
import properties.QPSLogger;

public class LoggingPrefs extends PreferencesEditItem {
    private LoggingPrefsController controller;

    /**
     * Snapshot taken by saveInitialValues; setControls reads these fields rather than
     * AppProperties, so the snapshot must be taken first. State and to-file hold 1 for on, any
     * other value for off.
     */
    private int save_LoggingState;
    private String save_LoggingLevel;
    private int save_LoggingToFile;
    private String save_LoggingDirectory;
    private String save_LogViewerDirectory;
    private boolean save_QisSameLogging;

    // Set while the controls are loaded from the properties, so their listeners change nothing
    private boolean settingControls = false;

    public LoggingPrefs(){

        name = "Logging";

        FXMLLoader fxmlLoader = new FXMLLoader();
        // Set only when no default loader exists, so classes named in the FXML resolve through
        // this class's loader.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());

        URL url = this.getClass().getResource("LoggingPrefs.fxml");
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            // If loading throws IOException, the exception is printed and pane and controller stay
            // unset.
            pane = (AnchorPane) fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
            controller.initalise();

            // The level is re-applied here because the on/off state decides whether the chosen
            // level or OFF is used.
            controller.cbLoggingOn.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (settingControls)
                    return;
                AppProperties.getInstance().setLoggingState(newValue ? 1 : 0);
                applyLoggingLevel();
            });

            controller.cbLoggingLevel.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                // A cleared selection gives null, which is never stored as the level.
                if (newValue != null && !settingControls) {
                    AppProperties.getInstance().setLoggingLevel(newValue);
                    applyLoggingLevel();
                }
            });

            controller.cbLoggingToFile.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (settingControls)
                    return;
                AppProperties.getInstance().setLoggingToFile(newValue ? 1 : 0);
                applyLoggingFile();
            });

            controller.btnLoggingDirectoryBrowse.setOnAction(event -> {
                // chooseDirectory has already checked the directory and filled the text field; it
                // returns null on cancel or on an unwritable choice, and then nothing is stored.
                File selectedDirectory = chooseDirectory(AppProperties.getInstance().getLoggingDirectory(), controller.tfLoggingDirectory);
                if (selectedDirectory != null) {
                    AppProperties.getInstance().setLoggingDirectory(selectedDirectory.getAbsolutePath());
                    applyLoggingFile();
                }
            });

            controller.btnLogViewerDirectoryBrowse.setOnAction(event -> {
                File selectedDirectory = chooseDirectory(AppProperties.getInstance().getLogViewerDirectory(), controller.tfLogViewerDirectory);
                if (selectedDirectory != null) {
                    AppProperties.getInstance().setLogViewerDirectory(selectedDirectory.getAbsolutePath());
                    // The viewer directory is passed to the log viewer and does not change where
                    // the logger writes.
                    AppProperties.getInstance().getQpsLogviewer().setLogviewerFilePath(selectedDirectory.getAbsolutePath());
                }
            });

            // This listener has no settingControls check, so setControls also fires it and stores
            // the snapshot value back.
            controller.cbQisSameLogging.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                AppProperties.getInstance().setQisSameLogging(newValue));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Logging level of the application logger: the chosen level when logging is on, else OFF
    public static void applyLoggingLevel(){
        QPSLogger qpsLogger = AppProperties.getInstance().getQPSLogger();
        String loggingLevel = AppProperties.getInstance().getLoggingLevel();
        // For example, state 1 with "WARNING" gives Level.WARNING, state 1 with a null level gives
        // ALL, and state 0 gives OFF whatever the level. Level.parse throws
        // IllegalArgumentException for a name it does not know.
        if (AppProperties.getInstance().getLoggingState() == 1) {
            qpsLogger.setLoggingLevel(loggingLevel == null ? Level.ALL : Level.parse(loggingLevel));
        } else {
            qpsLogger.setLoggingLevel(Level.OFF);
        }
    }

    // Log to the chosen directory when logging to file is on, and stop writing the log file when it is off
    public static void applyLoggingFile(){
        QPSLogger qpsLogger = AppProperties.getInstance().getQPSLogger();
        String loggingDirectory = AppProperties.getInstance().getLoggingDirectory();
        // The file is used only when the flag is 1 and the directory passes the read/write check.
        // Otherwise every FileHandler on the base logger is removed and closed, so a flag set to
        // off and an unusable directory both stop file logging.
        if (AppProperties.getInstance().getLoggingToFile() == 1 && qpsLogger.isLogDirectoryReadWritetable(loggingDirectory)) {
            qpsLogger.setLoggingFile(loggingDirectory);
        } else {
            for (Handler handler : QuarchLogger.getBaselogger().getHandlers()) {
                if (handler instanceof FileHandler) {
                    QuarchLogger.getBaselogger().removeHandler(handler);
                    handler.close();
                }
            }
        }
    }

    private File chooseDirectory(String currentDirectory, TextField textField){
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // A stored path that is not an existing directory leaves the dialog at its default start
        // location.
        if (currentDirectory != null && new File(currentDirectory).isDirectory())
            directoryChooser.setInitialDirectory(new File(currentDirectory));
        File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);
        if (selectedDirectory == null)
            return null;

        // An unwritable choice shows an error, returns null and leaves the text field unchanged.
        if (!AppProperties.getInstance().getQPSLogger().isLogDirectoryReadWritetable(selectedDirectory.getAbsolutePath())) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("Cannot Write to Selected Directory [" + selectedDirectory.getAbsolutePath() + "] ");
            alert.setContentText("");
            alert.showAndWait();
            return null;
        }
        textField.setText(selectedDirectory.getAbsolutePath());
        return selectedDirectory;
    }

    public void saveInitialValues(){
        save_LoggingState = AppProperties.getInstance().getLoggingState();
        save_LoggingLevel = AppProperties.getInstance().getLoggingLevel();
        save_LoggingToFile = AppProperties.getInstance().getLoggingToFile();
        save_LoggingDirectory = AppProperties.getInstance().getLoggingDirectory();
        save_LogViewerDirectory = AppProperties.getInstance().getLogViewerDirectory();
        save_QisSameLogging = AppProperties.getInstance().getQisSameLogging();
        setControls();
    }

    public void restoreInitialValues(){
        // Both flags are computed before the snapshot overwrites the properties. Objects.equals
        // also copes with null levels and directories. Example: if only the level changed from
        // INFO to FINE, levelChanged is true and fileChanged is false, so the log file is not
        // reopened.
        boolean levelChanged = save_LoggingState != AppProperties.getInstance().getLoggingState()
                || !Objects.equals(save_LoggingLevel, AppProperties.getInstance().getLoggingLevel());
        boolean fileChanged = save_LoggingToFile != AppProperties.getInstance().getLoggingToFile()
                || !Objects.equals(save_LoggingDirectory, AppProperties.getInstance().getLoggingDirectory());

        AppProperties.getInstance().setLoggingState(save_LoggingState);
        AppProperties.getInstance().setLoggingLevel(save_LoggingLevel);
        AppProperties.getInstance().setLoggingToFile(save_LoggingToFile);
        AppProperties.getInstance().setLoggingDirectory(save_LoggingDirectory);
        AppProperties.getInstance().setLogViewerDirectory(save_LogViewerDirectory);
        AppProperties.getInstance().setQisSameLogging(save_QisSameLogging);
        // Controls are reset before the logger is touched, and the settingControls guard keeps the
        // guarded listeners from applying anything twice.
        setControls();
        if (levelChanged)
            applyLoggingLevel();
        if (fileChanged)
            applyLoggingFile();
    }

    private void setControls(){
        // The flag stays true for the whole load; a control fires its listener only when its value
        // actually changes.
        settingControls = true;
        controller.cbLoggingOn.setSelected(save_LoggingState == 1);
        controller.cbLoggingLevel.setValue(save_LoggingLevel);
        controller.cbLoggingToFile.setSelected(save_LoggingToFile == 1);
        controller.tfLoggingDirectory.setText(save_LoggingDirectory);
        controller.tfLogViewerDirectory.setText(save_LogViewerDirectory);
        controller.cbQisSameLogging.setSelected(save_QisSameLogging);
        settingControls = false;
    }

    /**
     * Nothing is needed on close because each change was applied as it was made.
     */
    public void onClose(){  }

    public void onBeforeShow(){
        // A new snapshot is taken on every show, so a restore returns to the state at the most
        // recent show.
        saveInitialValues();
    }
}
