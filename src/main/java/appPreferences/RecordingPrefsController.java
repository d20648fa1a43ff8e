/*
 * JavaFX controller for the Recording page, holding the controls that FXML injects. RecordingPrefs
 * reads these fields directly to attach its listeners, and calls the setters to show property
 * values. initalise must run after injection and before anything listens on rbGroup. The
 * free-space and image-format setters rebuild their choice lists on each call.
 */
package appPreferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

import properties.EndRecordingAction;

import src.com.quarch.utils.DataSize;
import src.com.quarch.utils.DataSizeUnits;
import src.com.quarch.utils.ImageFormat;

public class RecordingPrefsController {

    @FXML public RadioButton rbRecordingDelete;
    @FXML public RadioButton rbRecordingPreserve;
    @FXML public RadioButton rbRecordingPromptUser;
    @FXML Spinner<Integer> spinFreeSpaceValue;
    @FXML ChoiceBox<String> cbFreeSpaceUnits;
    @FXML ChoiceBox<String> cbImageFormat;
    @FXML TextField tfRecordingDirectory;
    @FXML Button btnRecordingDirectoryBrowse;

    /**
     * Created in code rather than in the FXML; the buttons join it only when initalise runs.
     */
    public ToggleGroup rbGroup = new ToggleGroup();
    private ObservableList<String> obList;
    private ObservableList<String> obImageFormats;

    public void initalise(){

        rbRecordingDelete.setToggleGroup(rbGroup);
        rbRecordingPreserve.setToggleGroup(rbGroup);
        rbRecordingPromptUser.setToggleGroup(rbGroup);
    }

    public void setRadioButtons(EndRecordingAction era){
        // Selecting a button in the group deselects the others; the default case leaves the
        // current selection as it is.
        switch(era){
            case DELETE   : rbRecordingDelete.setSelected(true);
                            break;
            case PRESERVE : rbRecordingPreserve.setSelected(true);
                            break;
            case PROMPT   : rbRecordingPromptUser.setSelected(true);
                            break;
            default: break;
        }
    }
    public void setUserRecDir(String archiveRoot){
        tfRecordingDirectory.setText(archiveRoot);
    }

    public void setMinimumFreeSpace(long save_MinimumFreeSpage){
        DataSize dataSize = new DataSize(save_MinimumFreeSpage);
        // Replaces the value factory, clamping the spinner to 0–1000, with the starting number
        // taken from a DataSize built on the raw long and cast to int.
        spinFreeSpaceValue.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 1000, (int)dataSize.value));
        obList  = FXCollections.observableList(DataSizeUnits.getAllAsStringList());
        // The items are cleared and replaced on every call, so reopening the page does not
        // duplicate the unit entries.
        cbFreeSpaceUnits.getItems().clear();
        cbFreeSpaceUnits.setItems(obList);
        cbFreeSpaceUnits.setValue(dataSize.units);

    }

    public void setImageFormatStr(String save_ImageFormatStr){
        // The list of formats is rebuilt on every call, in the same way as the unit list.
        obImageFormats  = FXCollections.observableList(ImageFormat.getAllAsStringList());
        cbImageFormat.getItems().clear();
        cbImageFormat.setItems(obImageFormats);
        cbImageFormat.setValue(save_ImageFormatStr);
    }


}
