/*
 * Builds the "Recording" preferences page from RecordingPrefs.fxml and wires each control so that
 * every edit is written straight into AppProperties as it happens. saveInitialValues copies the
 * current properties into the save_ fields and shows them in the controls. restoreInitialValues
 * writes that copy back, which undoes the live edits. onBeforeShow takes the copy each time the
 * page opens, so a restore returns to the state at opening. If the FXML load throws, the
 * constructor returns early: controller stays unset, no listeners or tooltips are added, and any
 * later call through controller fails.
 */
package appPreferences;

import application.Globals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.Alert;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.util.converter.IntegerStringConverter;

import properties.AppProperties;
import properties.EndRecordingAction;
import properties.PreferencesEditItem;

import src.com.quarch.utils.DataSize;

public class RecordingPrefs extends PreferencesEditItem {
    private RecordingPrefsController controller;

    /**
     * Values captured by saveInitialValues and written back by restoreInitialValues; they are only
     * meaningful after the page has been shown at least once.
     */
    private EndRecordingAction save_EndRecordingAction;
    private String save_UserRecDir;
    private String save_ArchiveRoot;
    private long save_MinimumFreeSpage;
    private String save_ImageFormatStr;

    public RecordingPrefs(){

        name = "Recording";

        FXMLLoader fxmlLoader = new FXMLLoader();
        // Only when no default loader is set yet, this class's loader is used, so the FXML can
        // resolve its controller class.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());

        URL url = this.getClass().getResource("RecordingPrefs.fxml");
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            // The location was set above, so relative references inside the FXML still resolve
            // even though loading reads from a stream.
            pane = (AnchorPane) fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
            // initalise puts the three radio buttons into rbGroup, and this must happen before the
            // listener below is attached to that group.
            controller.initalise();


            // Each selection maps to one EndRecordingAction and is stored at once; a toggle that
            // matches none of the three buttons changes nothing.
            controller.rbGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
                public void changed(ObservableValue<? extends Toggle> observable, Toggle old_toggle, Toggle new_toggle) {

                    if (new_toggle.equals(controller.rbRecordingDelete))
                        AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.DELETE);
                    if (new_toggle.equals(controller.rbRecordingPreserve))
                        AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.PRESERVE);
                    if (new_toggle.equals(controller.rbRecordingPromptUser))
                        AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.PROMPT);
                }

            });

            controller.btnRecordingDirectoryBrowse.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Uses the stored writable directory if there is one, otherwise a default path
                    // under the user's home folder.
                    String pathToRecordingsDir = AppProperties.getUserRWDirectoryPath();
                    if (pathToRecordingsDir == null) {
                        //No path exists so try to create one!
                        String userHome = System.getProperty("user.home");
                        pathToRecordingsDir = Paths.get(userHome, "AppData", "Local", "Quarch", "QPS", "Recordings").toString();
                    }
                    File pathToRecordingsDirFile = new File(pathToRecordingsDir);
                    // The directory is created so the chooser has an existing starting folder; on
                    // a SecurityException the handler returns without opening the dialog.
                    if (!pathToRecordingsDirFile.exists()) {
                        //Create the directory
                        try {
                            pathToRecordingsDirFile.mkdirs();
                        } catch (SecurityException exception) {
                            exception.printStackTrace();
                            return;
                        }
                    }
                    File initialDir = new File(pathToRecordingsDir);
                    DirectoryChooser directoryChooser = new DirectoryChooser();
                    directoryChooser.setInitialDirectory(initialDir);
                    // Blocks until the dialog closes and returns null if the user cancels, in
                    // which case nothing changes.
                    File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);

                    if (selectedDirectory != null) {
                        // A writable directory becomes both the archive root and the user
                        // directory and is shown in the text field; an unwritable one only raises
                        // an error alert.
                        if (AppProperties.getInstance().isPathRW(selectedDirectory)) {
                            AppProperties.setArchiveRoot(selectedDirectory.getAbsolutePath());
                            AppProperties.setUserRWDirectoryPath(selectedDirectory.getAbsolutePath());
                            controller.tfRecordingDirectory.setText(selectedDirectory.getAbsolutePath());
                        } else {
                            //show alert
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Error");
                            alert.setHeaderText("Cannot Write to Selected Directory [" + selectedDirectory.getAbsolutePath() + "] ");
                            alert.setContentText("");

                            alert.showAndWait();
                        }
                    }
                }
            });

            // The filter rejects any edit unless the whole new text parses as an integer, because
            // parse stops at the first character it cannot use.
            NumberFormat format = NumberFormat.getIntegerInstance();
            UnaryOperator<TextFormatter.Change> filter = c -> {
                if (c.isContentChange()) {
                    ParsePosition parsePosition = new ParsePosition(0);
                    // NumberFormat evaluates the beginning of the text
                    format.parse(c.getControlNewText(), parsePosition);
                    // For example, "12a" stops at index 2, which is less than its length of 3, so
                    // it is rejected; empty text leaves the index at 0 and is rejected too, so the
                    // field can never be emptied.
                    if (parsePosition.getIndex() == 0 ||
                            parsePosition.getIndex() < c.getControlNewText().length()) {
                        // reject parsing the complete text failed
                        return null;
                    }
                }
                return c;
            };
            // The editor starts at 0 until setMinimumFreeSpace installs a value factory.
            TextFormatter<Integer> numFormatter = new TextFormatter<Integer>(new IntegerStringConverter(), 0, filter);
            controller.spinFreeSpaceValue.getEditor().setTextFormatter(numFormatter);

            //Make sure to catch any changes
            controller.spinFreeSpaceValue.valueProperty().addListener(new ChangeListener<Integer>() {
                @Override
                public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                    String strUnits = controller.cbFreeSpaceUnits.getSelectionModel().getSelectedItem();
                    if (strUnits != null) {
                        setMinSpace(newValue, controller.cbFreeSpaceUnits.getSelectionModel().getSelectedItem());
                    }
                }
            });
            //Make sure to catch any changes
            controller.cbFreeSpaceUnits.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (newValue != null) {
                        // A unit change reuses the current spinner number, so for example 5 stays
                        // 5 while the unit changes.
                        setMinSpace(controller.spinFreeSpaceValue.getValue(), newValue);
                    }
                }
            });
            //Make sure to catch any changes
            controller.cbImageFormat.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (newValue != null) {
                        setImageFormat(controller.cbImageFormat.getValue());
                    }
                }
            });

        } catch (IOException e) {
            // Returning here skips addToolTips, which would otherwise fail on the unset
            // controller.
            e.printStackTrace();
            return;
        }
        addToolTips();

    }
    private void addToolTips(){
        controller.rbRecordingDelete.setTooltip(new Tooltip("Recording deleted on application close"));
        controller.rbRecordingPreserve.setTooltip(new Tooltip("Recording saved on application close"));
        controller.rbRecordingPromptUser.setTooltip(new Tooltip("Prompted to delete or save a recording at the end of a recording"));
        controller.btnRecordingDirectoryBrowse.setTooltip(new Tooltip("Select the recording directory"));
        controller.spinFreeSpaceValue.setTooltip(new Tooltip("Specify the required minimum free space"));
        controller.cbFreeSpaceUnits.setTooltip(new Tooltip("Minimum free space units"));
        controller.cbImageFormat.setTooltip(new Tooltip("Image snapshot preferred format"));
    }

    private void setMinSpace(int value, String units){
        // DataSize.getRawValue turns the number and unit string into one raw amount, which is cast
        // to long before it is stored.
        AppProperties.getInstance().setMinimumFreeSpace((long) DataSize.getRawValue(value, units));
    }

    private void setImageFormat(String format){
        AppProperties.getInstance().setImageFormatStr(format);
    }

    /**
     * Showing the values in the controls can fire the listeners set up in the constructor, which
     * write the displayed values back into AppProperties.
     */
    public void saveInitialValues(){
        save_EndRecordingAction = AppProperties.getInstance().getEndRecordingAction();
        controller.setRadioButtons(save_EndRecordingAction);

        save_UserRecDir = AppProperties.getUserRWDirectoryPath();
        controller.setUserRecDir(save_UserRecDir);
        // The archive root is saved but not shown; the text field shows the user directory, and
        // the browse button sets both to the same path.
        save_ArchiveRoot = AppProperties.getArchiveRoot();

        save_MinimumFreeSpage = AppProperties.getInstance().getMinimumFreeSpace();
        controller.setMinimumFreeSpace(save_MinimumFreeSpage);

        save_ImageFormatStr = AppProperties.getInstance().getImageFormatStr();
        controller.setImageFormatStr(save_ImageFormatStr);
    }

    /**
     * Each property is written back before its control is refreshed; the directory text field is
     * not refreshed here.
     */
    public void restoreInitialValues(){
        AppProperties.getInstance().setEndRecordingAction(save_EndRecordingAction);
        controller.setRadioButtons(save_EndRecordingAction);

        AppProperties.setUserRWDirectoryPath(save_UserRecDir);
        AppProperties.setArchiveRoot(save_ArchiveRoot);

        AppProperties.getInstance().setMinimumFreeSpace(save_MinimumFreeSpage);
        controller.setMinimumFreeSpace(save_MinimumFreeSpage);

        AppProperties.getInstance().setImageFormatStr(save_ImageFormatStr);
        controller.setImageFormatStr(save_ImageFormatStr);
    }

    /**
     * Nothing needs to be applied on close, because edits already reached AppProperties as they
     * were made.
     */
    public void onClose(){  }

    /**
     * A new snapshot is taken on every opening, so a restore undoes only the edits made since
     * then.
     */
    public void onBeforeShow(){
        saveInitialValues();
    }
}
