/*
 * Drives a JavaFX dialog that gathers CSV export settings (delimiter, line terminator, single or
 * split output, target file) into a CSVOptions object and the shared AppProperties copy. mainInit
 * must run once after FXML injection: it wires the buttons, tags each radio button with its enum
 * value, installs validity listeners, loads stored defaults through applyOptions and then builds
 * the split-file fields in initDetails. Two boolean error properties feed checkAndSetOKDisabled,
 * so an empty custom delimiter or an out-of-range lines-per-file value disables OK. The caller
 * reads csvOptions.canceled after the stage closes; it stays true unless okPressed passes every
 * check.
 */
package csvUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.controlsfx.control.decoration.Decorator;
import org.controlsfx.control.decoration.GraphicDecoration;

import properties.AppProperties;

public class CSVSaveController {
    
    @FXML
    private ToggleGroup groupDelimiters;
    @FXML
    private ToggleGroup groupLineTerminators;
    @FXML
    private RadioButton rbTab;
    @FXML
    private RadioButton rbSemicolon;
    @FXML
    private RadioButton rbComma;
    @FXML
    private RadioButton rbSpace;
    @FXML
    private RadioButton rbOther;
    @FXML
    private TextField tfOtherDemimiter;
    @FXML
    private RadioButton rbLTCrLf;
    @FXML
    private RadioButton rbLTCr;
    @FXML
    private RadioButton rbSingleFile;
    @FXML
    private Label lbDataSetLines;
    @FXML
    private RadioButton rbMultipleFiles;
    @FXML
    private TextField tfNumberOfFiles;
    @FXML
    private TextField tfLinesPerFile;
    @FXML
    private Label lbMaxFileLines;
    @FXML
    private TextField tfFileSpecifier;
    @FXML
    private Button btnSelectFile;
    @FXML
    private Button btnOK;
    @FXML
    private Button btnCancel;

    /**
     * Owner window; its stage is the parent of the file chooser and is closed by both OK and
     * Cancel.
     */
    private CSVSave csvSaveWindow;
    /**
     * Loaded from AppProperties in applyOptions and replaced by selectFile; saveOptions copies it
     * into both option objects.
     */
    private File selectedFile = null;        // null: Nothing is selected yet.
    /**
     * Options object shared with the caller; this controller writes the chosen settings into it
     * and flags whether the dialog was cancelled.
     */
    private CSVOptions csvOptions;

    /**
     * Set true only by setFileSpecifierText or checkFileValidity; okPressed refuses to proceed
     * while it is false, so a path loaded from AppProperties alone does not count until a file is
     * picked in the chooser.
     */
    public boolean isFileValid = false;
    
    /**
     * While either flag is true OK is disabled; listeners in mainInit add or remove a warning icon
     * on the matching field.
     */
    private BooleanProperty linesPerFileFieldError = new SimpleBooleanProperty(false);    // Linked to the validity of the tfLinesPerFile field.
    private BooleanProperty otherDelimeterFieldError = new SimpleBooleanProperty(false);    // Linked to the validity of the tfOtherDemimiterField when OTHER is selected.
    
    /**
     * Must be called once before the dialog is shown, and the order matters: user data on the
     * toggles is set before applyOptions, whose selection loops cast and compare it, and the error
     * listeners are attached before validateOtherDelimiter runs, so a failing initial value
     * decorates the field and disables OK.
     */
    public void mainInit(CSVSave csvSave, CSVOptions csvOptions, boolean allowMultiFile) {
        this.csvSaveWindow = csvSave;
        this.csvOptions = csvOptions;
        
        btnOK.setOnAction(event -> {
           okPressed();
        });
        
        btnCancel.setOnAction(event -> {
           cancelPressed();
        });
        
        // Icon-only button: the image is scaled to 18 pixels wide with its aspect ratio kept, and
        // centred in the button.
        ImageView imageView = new ImageView(getClass().getResource("/application/icons/ic_file.png").toExternalForm());
        imageView.setFitWidth(18);
        imageView.setPreserveRatio(true);
        
        btnSelectFile.setGraphic(imageView);
        btnSelectFile.setContentDisplay(ContentDisplay.CENTER);
        
        btnSelectFile.setOnAction(event -> {
            selectFile();
        });
        
        // Each delimiter radio carries its CSVDelimiters value, so the selected toggle's user data
        // is the setting itself; applyOptions and saveOptions depend on this mapping.
        rbTab.setUserData(CSVDelimiters.TAB);
        rbSemicolon.setUserData(CSVDelimiters.SEMICOLON);
        rbComma.setUserData(CSVDelimiters.COMMA);
        rbSpace.setUserData(CSVDelimiters.SPACE);
        rbOther.setUserData(CSVDelimiters.OTHER);
        
        // The second terminator radio carries CSVLineTerminators.Lf; when neither radio matches
        // the stored terminator, the CrLf one is chosen further down.
        rbLTCrLf.setUserData(CSVLineTerminators.CrLf);
        rbLTCr.setUserData(CSVLineTerminators.Lf);
        
        // Listener for other TextField and delimiter:
        rbOther.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                validateOtherDelimiter();
            }
        });
        // Re-checks the custom delimiter after each key release, so clearing the field disables OK
        // at once.
        tfOtherDemimiter.setOnKeyReleased(new EventHandler<KeyEvent>() {
            
            @Override
            public void handle(KeyEvent event) {
                validateOtherDelimiter();
            }
        });
        
        // Listener on the lines per file field to indicate when there is an error and to enable/disable the OK button:
        linesPerFileFieldError.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // A warning graphic sits at the field's bottom-right corner while the value is
                    // invalid; removing all decorations on recovery clears it.
                    Decorator.addDecoration(tfLinesPerFile, new GraphicDecoration(createImageNode(), Pos.BOTTOM_RIGHT));
                } else {
                    Decorator.removeAllDecorations(tfLinesPerFile);
                }
                
                // Enable/disable OK button:
                checkAndSetOKDisabled();
            }
        });
        
        // Listener on the other field to indicate when there is an error and to enable/disable the OK button:
        otherDelimeterFieldError.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    Decorator.addDecoration(tfOtherDemimiter, new GraphicDecoration(createImageNode(), Pos.BOTTOM_RIGHT));
                } else {
                    Decorator.removeAllDecorations(tfOtherDemimiter);
                }                
                
                // Enable/disable OK button:
                checkAndSetOKDisabled();
            }
        });
        
        // Sets the initial error state before stored options are applied; applyOptions runs it
        // again after it restores the delimiter text.
        validateOtherDelimiter();
        
        applyOptions();
        
        // Fills and wires the split-file fields from the options loaded just above, overwriting
        // the lines-per-file text that applyOptions set to maxFileLines.
        initDetails(csvOptions);
        
        // Falls back to CRLF when the stored terminator matched neither radio.
        if (!(rbLTCr.isSelected()) && !(rbLTCrLf.isSelected())) {
            rbLTCrLf.setSelected(true);
        }
        
        // Leaves single-file output selected on opening, after initDetails applied forceOneFile;
        // through the selection listener this also disables the split fields.
        rbSingleFile.setSelected(true);
    }
    
    /**
     * Single place that combines both error flags; each flag listener calls it, so OK is enabled
     * only when both are false.
     */
    private void checkAndSetOKDisabled() {
        if (linesPerFileFieldError.get() || otherDelimeterFieldError.get()) {
            btnOK.setDisable(true);
        } else {
            btnOK.setDisable(false);
        }
    }

    /**
     * Listeners are attached before lbDataSetLines receives its text, so that assignment can start
     * detailsHeuristic, whereas the two text fields are filled before their listeners exist and do
     * not trigger it.
     */
    public void initDetails(CSVOptions csvOptions) {
        
        // Applies the current selection once, because the listener below fires only on later
        // changes.
        setEnableFileSizeOptions(rbSingleFile.isSelected());

        rbSingleFile.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setEnableFileSizeOptions(newValue);
            }
        });

        tfNumberOfFiles.setText(String.valueOf(csvOptions.getNumberOfFiles()));
        tfLinesPerFile.setText(String.valueOf(csvOptions.linesPerFile));

        lbDataSetLines.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                detailsHeuristic(DetailsField.DATASETLINES);
            }
        });

        tfNumberOfFiles.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                detailsHeuristic(DetailsField.NUMBEROFFILES);
            }
        });

        tfLinesPerFile.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                detailsHeuristic(DetailsField.LINESPERFILE);
            }
        });

        // Goes through the listener above, so choosing single-file output disables both count
        // fields.
        rbSingleFile.setSelected(csvOptions.forceOneFile);

        // Limit the entry of data to just integers - up to the max number of lines in a file:
        String maxFileLinesFormatted = NumberFormat.getIntegerInstance().format(csvOptions.maxFileLines);
        lbMaxFileLines.setText(String.valueOf(maxFileLinesFormatted));
        lbDataSetLines.setText(String.valueOf(csvOptions.dataSetLines));
        // Only the number-of-files field is filtered; lines per file is derived from it and made
        // read-only below.
        tfNumberOfFiles.setTextFormatter(new TextFormatter(integerFilter));

        // Force user to use number of and split actions - only supply defaults:
        tfLinesPerFile.setEditable(false);
    }

    /**
     * A true argument disables the fields, so passing the single-file selection greys them out
     * when only one file will be written.
     */
    private void setEnableFileSizeOptions(boolean disable) {
        tfNumberOfFiles.setDisable(disable);
        tfLinesPerFile.setDisable(disable);
    }
    
    /**
     * Enum for details section field - informs detailsHeuristic which field has been changed and it's meaning.
     */
    enum DetailsField {
        DATASETLINES, NUMBEROFFILES, LINESPERFILE
    }

    /**
     * Recomputes the split whenever one of the three values changes and writes back only values
     * that differ; each write fires the matching field listener, so calls chain until values
     * settle. Example with maxFileLines 1000000: 2500000 dataset lines and 1 file give 2500000
     * lines, above the cap, so lines become 1000000 and files ceil(2.5)=3; the new file count
     * triggers NUMBEROFFILES, giving 833333 lines per file, and the LINESPERFILE pass finds that
     * in range and stops.
     */
    private void detailsHeuristic(DetailsField detailsField) {
        
        // Capture initial field values - either -1 for app defaults, or user specified values:
        double dataSetLines = -1;     // single dataset to save
        int numberOfFiles = -1;
        int linesPerFile = -1;
        // Hold the parsed text so the end of the method can tell whether a field really changed;
        // they stay -1 when a field does not parse, which forces a rewrite.
        int initialNumberOfFiles = -1;
        int initialLinesPerFile = -1;

        // Get current field values:
        try {
            dataSetLines = Long.parseLong(lbDataSetLines.getText());
        } catch (Exception ex) {}
        try {
            numberOfFiles = Integer.parseInt(tfNumberOfFiles.getText());
            initialNumberOfFiles = numberOfFiles;
        } catch (Exception ex) {
            // An empty or non-numeric file count is treated as one file, and because its initial
            // value stays -1 the field is rewritten to 1.
            numberOfFiles = 1;
        }
        try {
            linesPerFile = Integer.parseInt(tfLinesPerFile.getText());
            initialLinesPerFile = linesPerFile;
        } catch (Exception ex) {
            linesPerFile = 0;
        }

        switch (detailsField) {
            case DATASETLINES:
                // Integer division truncates, e.g. 10 lines over 3 files gives 3 per file.
                linesPerFile = (int) (dataSetLines / numberOfFiles);
                if (linesPerFile > csvOptions.maxFileLines) {
                    linesPerFile = csvOptions.maxFileLines;
                    // When the cap applies, the file count is rounded up so every line fits.
                    numberOfFiles = (int) (Math.ceil(((double) dataSetLines / (double) linesPerFile)));
                }
                break;

            case NUMBEROFFILES:
                linesPerFile = (int) (dataSetLines / numberOfFiles);
                break;

            case LINESPERFILE:
                // This option is disabled:
                if (linesPerFile > csvOptions.maxFileLines) {
                    linesPerFileFieldError.set(true);
                } else if (linesPerFile <= 0) {
                    
                    linesPerFileFieldError.set(true);
                } else {
                    
                    linesPerFileFieldError.set(false);
                    
                }
                break;
            default:
                break;

        }

        // If no effective change - don't reassign text:
        if (linesPerFile != initialLinesPerFile) {
            String newVal = String.valueOf(linesPerFile);
            tfLinesPerFile.setText(newVal);
        }
        // Writing only differing values is what lets the chain of field listeners come to rest.
        if (numberOfFiles != initialNumberOfFiles) {
            tfNumberOfFiles.setText(String.valueOf(numberOfFiles));
        }

    }
    
    // Change Listener to enforce numeric data only across all consumers.
    public UnaryOperator<TextFormatter.Change> integerFilter = change -> {
        // Accepts an edit only if the inserted text is digits and the resulting field text is
        // empty or an integer from 1 to maxFileLines; returning null discards the edit. For
        // example, typing 0 into an empty field is rejected, while deleting all text is allowed.
        String input = change.getText();
        if (input.matches("[0-9]*")) {
            String value = change.getControlNewText();
            if (value.isEmpty()) {
                return change;
            }
            int iValue = Integer.parseInt(value);

            // So that Excel can view each file, set maxFileLines at the maxFileLines the program is
            // configured to allow:
            if (iValue <= csvOptions.maxFileLines) {
                if (iValue >= 1) {
                    return change;
                }
                return null;
            }
            return null;
        }
        return null;
    };

    /**
     * Copies stored defaults from AppProperties into csvOptions, then selects the radio whose user
     * data equals each stored value; each loop stops at the first match and selects nothing if
     * none matches.
     */
    private void applyOptions() {
        csvOptions.delimiter = AppProperties.getInstance().getCsvOptions().delimiter;
        csvOptions.lineTerminator = AppProperties.getInstance().getCsvOptions().lineTerminator;
        csvOptions.forceOneFile = AppProperties.getInstance().getCsvOptions().forceOneFile;
        csvOptions.maxFileLines = AppProperties.getInstance().getCsvOptions().maxFileLines;

        tfLinesPerFile.setText(String.valueOf(csvOptions.maxFileLines));

        // Convert from separator type to rb user data.
        for (Toggle tb : groupDelimiters.getToggles()) {
            if (((CSVDelimiters) tb.getUserData()).equals(csvOptions.delimiter)) {
                tb.setSelected(true);
                break;
            }
        }
        for (Toggle tb : groupLineTerminators.getToggles()) {
            if (((CSVLineTerminators) tb.getUserData()).equals(csvOptions.lineTerminator)) {
                tb.setSelected(true);
                break;
            }
        }
        
        // The custom delimiter text comes from csvOptions rather than AppProperties and is
        // validated against the selection just restored.
        tfOtherDemimiter.setText(csvOptions.otherDelimiter);
        validateOtherDelimiter();
        
        // Only remembers the stored path as chooser start directory and save target; the path
        // field and isFileValid are left untouched.
        selectedFile = AppProperties.getInstance().getCsvOptions().csvFile;

        // Treated as cancelled until OK is pressed.
        csvOptions.canceled = true;
    }

    /**
     * Writes the dialog's selections back into csvOptions and AppProperties; it casts the selected
     * toggles' user data, so each group must have a selected toggle when it runs.
     */
    private void saveOptions() {
        csvOptions.forceOneFile = rbSingleFile.isSelected();
        csvOptions.delimiter = (CSVDelimiters) groupDelimiters.getSelectedToggle().getUserData();
        csvOptions.otherDelimiter = tfOtherDemimiter.getText();
        
        csvOptions.csvFile = selectedFile;
        AppProperties.getInstance().getCsvOptions().csvFile = selectedFile;

        csvOptions.lineTerminator = (CSVLineTerminators) groupLineTerminators.getSelectedToggle().getUserData();

        AppProperties.getInstance().setCsvOptions(csvOptions);
    }

    /**
     * Only a null or empty text with OTHER selected counts as invalid; any other selection clears
     * the error, so a leftover empty field cannot block OK.
     */
    protected void validateOtherDelimiter() {
        
        // If OTHER is not selected or is uninitialized, then we do not care about the text field:
        if (rbOther.isSelected()) {
            setOtherDemimiterValid(tfOtherDemimiter.getText() != null && !(tfOtherDemimiter.getText().isEmpty()));
            
        } else {
            setOtherDemimiterValid(true);
        }
        
    }

    /**
     * Inverts validity into the error property, whose listener fires only when the value flips.
     */
    private void setOtherDemimiterValid(boolean isValid) {
                        
        otherDelimeterFieldError.set(!isValid);
        
    }
    
    /**
     * Returns a new ImageView on each call; a JavaFX node can have only one parent, so the two
     * decorated fields cannot share one.
     */
    private Node createImageNode() {
        final Image image = new Image("/application/icons/baseline_warning_black_18dp.png");
        final ImageView imageView = new ImageView(image);
        return imageView;
    }

    /**
     * Opens a save dialog and appends the chosen filter's extension when the name lacks it, e.g.
     * report with the Text filter becomes report.txt; cancelling the chooser leaves the previous
     * file and state unchanged.
     */
    private void selectFile() {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Specify CSV file");

        // Start in the previous file's directory, else the user's home:
        if (selectedFile != null && selectedFile.getParentFile() != null && selectedFile.getParentFile().exists()) {
            fileChooser.setInitialDirectory(selectedFile.getParentFile());
        } else {
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        }

        final ExtensionFilter csvExtFilter = new ExtensionFilter("CSV", "*.csv");
        final ExtensionFilter txtExtFilter = new ExtensionFilter("Text", "*.txt");
        fileChooser.getExtensionFilters().addAll(csvExtFilter, txtExtFilter);

        final File chosenFile = fileChooser.showSaveDialog(csvSaveWindow.stage);

        if (chosenFile == null) {
            return;
        }
        selectedFile = chosenFile;

        final ExtensionFilter selectedExtFilter = fileChooser.getSelectedExtensionFilter();
        // Defaults to the CSV filter's description when the chooser reports no filter, so such
        // names get .csv.
        String selectedExt = "CSV";

        if (selectedExtFilter != null) {
            selectedExt = selectedExtFilter.getDescription();
        }

        if (selectedExt.equals(csvExtFilter.getDescription())) {
            if (!(selectedFile.getName().endsWith(".csv"))) {
                selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + ".csv");
            }
        }

        if (selectedExt.equals(txtExtFilter.getDescription())) {
            if (!(selectedFile.getName().endsWith(".txt"))) {
                selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + ".txt");
            }
        }

        setFileSpecifierText();
    }

    /**
     * Publishes the picked file to the path field and AppProperties and marks it valid; with no
     * file it only clears the flag.
     */
    private void setFileSpecifierText() {
        if (selectedFile != null) {
            tfFileSpecifier.setText(selectedFile.getAbsolutePath());
            AppProperties.getInstance().getCsvOptions().csvFile = selectedFile;
            isFileValid = true;
        } else {
            isFileValid = false;
        }
    }

    /**
     * Accepts the stored path only when it exists; otherwise the field shows the home directory
     * and the file counts as invalid.
     */
    private void checkFileValidity() {
        if (AppProperties.getInstance().getCsvOptions().csvFile == null || AppProperties.getInstance().getCsvOptions().csvFile.toString() == "" || !AppProperties.getInstance().getCsvOptions().csvFile.exists()) {

            tfFileSpecifier.setText(System.getProperty("user.home") + File.separator);
            isFileValid = false;
            selectedFile = null;
        } else {
            csvOptions.csvFile = AppProperties.getInstance().getCsvOptions().csvFile;
            selectedFile = csvOptions.csvFile;

            tfFileSpecifier.setText(selectedFile.getPath());
            isFileValid = true;

        }
    }

    /**
     * Checks run in order: file chosen, custom delimiter present, then size warnings needing
     * confirmation; any failure returns with the dialog open and canceled still true.
     */
    private void okPressed() {
        if (!isFileValid) {
            Alert alertWrite = new Alert(Alert.AlertType.WARNING);
            alertWrite.setTitle("CSV Save");
            alertWrite.setHeaderText(null);
            alertWrite.setContentText("Enter a valid .csv path and file name.");
            alertWrite.showAndWait();
            return;
        }

        boolean allOk = true;

        if (((CSVDelimiters) groupDelimiters.getSelectedToggle().getUserData()).equals(CSVDelimiters.OTHER) && tfOtherDemimiter.getText().isEmpty()) {
            allOk = false;
        }

        if (allOk) {
            StringBuilder sb = new StringBuilder();

            // Provide warning for large sets:
            long dataSetLines = Long.parseLong(lbDataSetLines.getText());
            int linesPerFile = Integer.parseInt(tfLinesPerFile.getText());

            // Over 10000000 dataset lines adds a duration warning; lines per file over 1000000 or
            // over 500000 adds one Excel warning, the larger threshold taking precedence.
            if (dataSetLines > 10_000_000) {
                sb.append("" + dataSetLines + " lines:");
                sb.append(System.getProperty("line.separator"));
                sb.append("This export is large and may take some time to store.");
                sb.append(System.getProperty("line.separator"));
                sb.append(System.getProperty("line.separator"));
            }
            if (linesPerFile > 1000_000) {
                sb.append("More than 1000000 lines:");
                sb.append(System.getProperty("line.separator"));
                sb.append("Excel will not be able to open export file(s) of this size, custom processing will be required.");
                sb.append(System.getProperty("line.separator"));
                sb.append(System.getProperty("line.separator"));
            } else if (linesPerFile > 500_000) {
                sb.append("More than 500000 lines:");
                sb.append(System.getProperty("line.separator"));
                sb.append("Excel may struggle with export file(s) of this size.");
                sb.append(System.getProperty("line.separator"));
                sb.append(System.getProperty("line.separator"));
            }

            if (sb.length() > 0) {
                Alert alertConfirm = new Alert(Alert.AlertType.CONFIRMATION);
                alertConfirm.setContentText(sb.toString());

                // Only an explicit OK continues; closing the confirmation or choosing Cancel keeps
                // the dialog open.
                Optional<ButtonType> result = alertConfirm.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    allOk = true;
                } else {
                    allOk = false;
                }
            }

            if (allOk) {
                // saveOptions does not record the split, so the two counts are copied from the
                // fields afterwards.
                saveOptions();
                csvOptions.linesPerFile = linesPerFile;
                csvOptions.setNumberOfFiles(Integer.parseInt(tfNumberOfFiles.getText()));

                // Catch 0 lines per file - default values if 0 entered:
                if (csvOptions.linesPerFile <= 0) {
                    // With 0 lines per file each line gets its own file, e.g. 40 dataset lines
                    // become 40 files of 1 line.
                    csvOptions.setNumberOfFiles((int) dataSetLines);
                    csvOptions.linesPerFile = (int) (dataSetLines / csvOptions.getNumberOfFiles());
                }

                // Cleared only here, so every other way of closing the dialog reports a cancel.
                csvOptions.canceled = false;
                csvSaveWindow.stage.close();
            }
        }
    }

    /**
     * Restores the cancelled flag and closes the stage without writing any option back.
     */
    private void cancelPressed() {
        csvOptions.canceled = true;
        csvSaveWindow.stage.close();
    }

}
