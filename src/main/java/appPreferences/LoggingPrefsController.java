/*
 * Holds the logging preference controls injected from FXML and supplies the logging level names to
 * the level choice box.
 */
package appPreferences;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

public class LoggingPrefsController {

    @FXML CheckBox cbLoggingOn;
    @FXML ChoiceBox<String> cbLoggingLevel;
    @FXML CheckBox cbLoggingToFile;
    @FXML TextField tfLoggingDirectory;
    @FXML Button btnLoggingDirectoryBrowse;
    @FXML TextField tfLogViewerDirectory;
    @FXML Button btnLogViewerDirectoryBrowse;
    @FXML CheckBox cbQisSameLogging;

    public void initalise(){
        // Nothing fills the choice box until this runs, and a second call appends all eight names
        // again.
        cbLoggingLevel.getItems().addAll("SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "FINEST", "ALL");
    }

}
