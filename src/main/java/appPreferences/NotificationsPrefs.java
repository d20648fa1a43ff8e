/*
 * Builds the Notifications preferences page from NotificationsPrefs.fxml and ties its three check
 * boxes to the matching AppProperties notification settings. Each check box listener writes to
 * AppProperties as soon as the box changes, so edits take effect at once. onBeforeShow copies the
 * current settings into the save_ fields and ticks the boxes to match. restoreInitialValues writes
 * that copy back to undo the edits. The copy must be taken before any restore; otherwise the save_
 * fields still hold their default false values and those are written.
 */
package appPreferences;

import java.io.IOException;
import java.net.URL;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;

import properties.AppProperties;
import properties.PreferencesEditItem;

public class NotificationsPrefs extends PreferencesEditItem {
    private NotificationsPrefsController controller;

    private boolean save_PerformConnectionSelfTest;
    private boolean save_RecordingCleanup;
    private boolean save_UncaughtExceptions;

    public NotificationsPrefs(){

        name = "Notifications";

        FXMLLoader fxmlLoader = new FXMLLoader();
        // The shared default class loader is set only when none exists yet, so an earlier setting
        // is kept.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());

        URL url = this.getClass().getResource("NotificationsPrefs.fxml");
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            // The controller exists only after load, so the listeners are attached here. An
            // IOException is printed and leaves the page with no controller and no listeners.
            pane = (AnchorPane) fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();

            controller.cbPerformConnectionSelfTest.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                AppProperties.getInstance().setNotifications_performConnectionSelfTest(newValue));

            controller.cbRecordingCleanup.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                AppProperties.getInstance().setNotifications_recordingCleanup(newValue));

            controller.cbUncaughtExceptions.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                AppProperties.getInstance().setNotifications_uncaughtExceptions(newValue));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveInitialValues(){
        save_PerformConnectionSelfTest = AppProperties.getInstance().getNotifications_performConnectionSelfTest();
        save_RecordingCleanup = AppProperties.getInstance().getNotifications_recordingCleanup();
        save_UncaughtExceptions = AppProperties.getInstance().getNotifications_uncaughtExceptions();
        // Ticking the boxes fires the listeners, which write the values just read back to
        // AppProperties, so the settings stay unchanged.
        setCheckBoxes();
    }

    public void restoreInitialValues(){
        AppProperties.getInstance().setNotifications_performConnectionSelfTest(save_PerformConnectionSelfTest);
        AppProperties.getInstance().setNotifications_recordingCleanup(save_RecordingCleanup);
        AppProperties.getInstance().setNotifications_uncaughtExceptions(save_UncaughtExceptions);
        setCheckBoxes();
    }

    private void setCheckBoxes(){
        controller.cbPerformConnectionSelfTest.setSelected(save_PerformConnectionSelfTest);
        controller.cbRecordingCleanup.setSelected(save_RecordingCleanup);
        controller.cbUncaughtExceptions.setSelected(save_UncaughtExceptions);
    }

    public void onClose(){  }

    public void onBeforeShow(){
        saveInitialValues();
    }
}
