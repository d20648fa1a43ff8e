/*
 * Holds the three FXML-injected notification check boxes that NotificationsPrefs reads and sets.
 */
package appPreferences;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

public class NotificationsPrefsController {

    @FXML CheckBox cbPerformConnectionSelfTest;
    @FXML CheckBox cbRecordingCleanup;
    @FXML CheckBox cbUncaughtExceptions;

}
