/*
 * Builds the shunt editor panel from an FXML layout and shows one grid row per channel in a
 * ShuntState. Each row holds a name label, an integer spinner bounded by the fixture's min and
 * max, and a unit combo box. Edits go straight into the shared ShuntState, and the Apply button
 * checks every spinner's text before passing that state to the controller. Controller and state
 * notifications are moved onto the JavaFX thread before they touch controls. On each state refresh
 * the capabilities are reread and every row is rebuilt.
 */
package application.chartWindow.tabPanes.controls.shunt;

import src.com.quarch.utils.javafx.JavaFXUtilities;

import application.userMessages.UserMessageDialog;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

import src.com.quarch.utils.javafx.LabelInCircle;

/**
 * This class instantiates and controls the Shunt Editor
 */
public class ShuntEditor {
    private final static Logger LOGGER = Logger.getLogger(ShuntEditor.class.getName());
    private final static String SPINNER_ERROR_STYLE = "spinnerError";
    private final TitledPane titledPane;
    private final ShuntState shuntState;

    // GUI elements
    private AnchorPane pane = null;
    private ShuntEditorLayout layout = null;

    /**
     * These defaults apply only until setFixtureCapabilities copies the bounds from the state,
     * which the constructor does before building any row.
     */
    private int min = 1;
    private int max = 999;

    /**
     * A TreeSet keeps the combo box items sorted by display value and free of duplicates.
     */
    private final Set<String> permittedUnitStrings = new TreeSet<>();

    /**
     * Rebuilt with the rows; read by the Apply check and by toggleControlsDisabled.
     */
    private final List<Spinner<Integer>> spinners = new ArrayList<>();
    private final List<ComboBox<String>> comboBoxes = new ArrayList<>();

    public ShuntEditor(ShuntController shuntController) {
        shuntState = shuntController.getShuntState();

        URL url = ShuntEditorLayout.class.getResource("/application/chartWindow/tabPanes/controls/shunt/ShuntEditorLayout.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();

        // Sets the default loader only when none is set, so an existing default is kept.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            pane = fxmlLoader.load(url.openStream());
            layout = fxmlLoader.getController();
        } catch (IOException e) {
            LOGGER.severe("Failed to get layout for ShuntEditor");
        }

        final String helpText = "Configure shunt resistor values - these will be used to calculate the values for Current channels.\n" +
                "Changes applied here will overwrite manual customizations of the corresponding synthetic channels.\n" +
                "Values applied here will be persisted on the fixture.";

        LabelInCircle helpLabel = new LabelInCircle(helpText);
        Node helpLabelNode = helpLabel.createNode();

        layout.helpContainer.getChildren().add(helpLabelNode);

        // Must run before refreshShuntOptions, so the spinners get the fixture's bounds and the
        // combo boxes get its units.
        setFixtureCapabilities();


        layout.shuntValueWarning.setVisible(false);

        refreshShuntOptions();

        layout.applyButton.setOnAction(event -> {
            // Checks the raw editor text rather than the spinner value, because typed text may not
            // have been committed yet. With min 1, the text "0" makes the whole apply invalid.
            final boolean invalid = spinners.stream().anyMatch(spinner -> {
               final String rawValue =  spinner.getEditor().textProperty().get();
               return !validateRawSpinnerTextValue(rawValue);
            });

            toggleValueWarning(invalid);

            if (!invalid) {
                // Controls stay disabled and "Applying..." stays visible until the apply-complete
                // listener re-enables them.
                toggleControlsDisabled(true);
                toggleApplyStatus(true, true);
                shuntController.applyShuntSettings(shuntState);
            }
        });

        shuntController.addShuntControllerErrorStateListener((inError, error) -> JavaFXUtilities.runOnFxThread(() -> {
            if (inError) {
                showHardwareErrorAlert(error);
            }

            toggleHardwareError(inError);
        }));

        // Catches an error that was reported before this listener was registered, such as one from
        // an earlier refresh.
        final boolean inErrorState = shuntController.isInErrorState();
        if (inErrorState) {
            showHardwareErrorAlert(shuntController.getLastError());
        }

        toggleHardwareError(inErrorState);

        shuntController.addShuntControllerApplyCompleteListener(success -> JavaFXUtilities.runOnFxThread(() -> {
            toggleControlsDisabled(false);
            toggleApplyStatus(success,false);
        }));

        this.titledPane = layout.shuntResistanceTitledPane;

        // A refresh may change the min, max and units, so capabilities are reread before the rows
        // are rebuilt.
        shuntState.addShuntStateRefreshListener(() -> JavaFXUtilities.runOnFxThread(() -> {
            setFixtureCapabilities();
            refreshShuntOptions();
        }));
    }

    private static void showHardwareErrorAlert(final String error) {
        UserMessageDialog.showError("An error occurred while configuring the Shunt Resistance controls", error);
    }

    /**
     * Clears the tracking lists along with the grid, so the Apply check and disabling only see the
     * current rows.
     */
    private synchronized void refreshShuntOptions() {
        layout.shuntListBox.getChildren().clear();

        spinners.clear();
        comboBoxes.clear();

        int row = 0;
        for (final String channelId : shuntState.getChannelIds()) {
            createChannelRow(channelId, row);
            row += 1;
        }
    }

    private void createChannelRow(final String channelId, final int row) {
        // Create the label
        Label nameLabel = new Label(shuntState.getChannelName(channelId));
        GridPane.setConstraints(nameLabel, 0, row);
        GridPane.setMargin(nameLabel, new Insets(5, 0, 0, 0));
        layout.shuntListBox.getChildren().add(nameLabel);

        // Create the shunt value spinner
        Integer value = shuntState.getChannelShuntValue(channelId);
        Spinner<Integer> shuntValueSpinner = new Spinner<>(min, max, value, 1);
        shuntValueSpinner.getValueFactory().setValue(value);
        shuntValueSpinner.setEditable(true);
        shuntValueSpinner.setPrefWidth(65);
        GridPane.setConstraints(shuntValueSpinner, 1, row);
        GridPane.setMargin(shuntValueSpinner, new Insets(5, 0, 0, 5));
        layout.shuntListBox.getChildren().add(shuntValueSpinner);

        TextField spinnerEditor = shuntValueSpinner.getEditor();
        // Validates on every keystroke. It adds the error style at most once, removes it when the
        // text becomes valid, and hides the apply status.
        spinnerEditor.textProperty().addListener((observable, oldValue, newValue) -> {
            toggleApplyStatus(false,false);

            final ObservableList<String> styleClass = shuntValueSpinner.getStyleClass();
            final boolean valid = validateRawSpinnerTextValue(newValue);
            if (valid) {
                styleClass.remove(SPINNER_ERROR_STYLE);
            } else {
                if (!styleClass.contains(SPINNER_ERROR_STYLE)) {
                    styleClass.add(SPINNER_ERROR_STYLE);
                }
            }

            toggleValueWarning(!valid);
        });

        // Runs on both gaining and losing focus. Only valid text leads to increment(0), so
        // non-numeric or out-of-range text is never pushed into the value from here.
        spinnerEditor.focusedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if (validateRawSpinnerTextValue(spinnerEditor.getText())) {
                shuntValueSpinner.increment(0);
            }
        });

        // Keeps the editor's existing action handler and calls it only for valid text, so pressing
        // Enter on invalid text does nothing more than hide the status.
        final EventHandler<ActionEvent> delegateSpinnerAction = spinnerEditor.getOnAction();
        spinnerEditor.setOnAction(event -> {
            toggleApplyStatus(false,false);

            if (validateRawSpinnerTextValue(spinnerEditor.getText())) {
                delegateSpinnerAction.handle(event);
            }
        });

        // A valid value is written into the shared state at once but reaches the device only when
        // Apply is pressed.
        shuntValueSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            toggleApplyStatus(false,false);
            if (validateSpinnerValue(newValue)) {
                shuntState.setChannelShuntValue(channelId, newValue);
            } else {
                toggleValueWarning(true);
            }
        });

        spinners.add(shuntValueSpinner);

        // Create the unit selection
        ComboBox<String> shuntUnitComboBox = new ComboBox<>();
        // Not editable, so a unit can only be chosen from the permitted display values.
        shuntUnitComboBox.setEditable(false);
        shuntUnitComboBox.getItems().addAll(permittedUnitStrings);
        shuntUnitComboBox.setValue(shuntState.getChannelUnitDisplayValue(channelId));
        shuntUnitComboBox.setPrefWidth(65);
        GridPane.setConstraints(shuntUnitComboBox, 2, row);
        GridPane.setMargin(shuntUnitComboBox, new Insets(5, 0, 0, 5));
        layout.shuntListBox.getChildren().add(shuntUnitComboBox);

        shuntUnitComboBox.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            toggleApplyStatus(false,false);
            // The state receives the display string, not an xml id.
            shuntState.setChannelUnit(channelId, (String) newValue);
        });

        comboBoxes.add(shuntUnitComboBox);
    }

    public AnchorPane getPane() {
        return pane;
    }

    public TitledPane getTitledPane() {
        return titledPane;
    }

    /**
     * Integer.parseInt rejects empty text, decimals and numbers beyond int range; for example,
     * "12.5" returns false.
     */
    private boolean validateRawSpinnerTextValue(final String rawValue) {
        try {
            final int value = Integer.parseInt(rawValue);
            return validateSpinnerValue(value);
        } catch (final NumberFormatException nfe) {
            return false;
        }
    }

    private boolean validateSpinnerValue(final Integer value) {
        return value != null && value >= min && value <= max;
    }

    /**
     * Runs at construction and on each state refresh. The unit set is cleared, so units from an
     * earlier capability set do not linger.
     */
    private void setFixtureCapabilities() {
        min = shuntState.getMin();
        max = shuntState.getMax();

        layout.shuntValueWarning.setWrapText(true);
        layout.shuntValueWarning.setMaxWidth(200);
        layout.shuntValueWarning.setText("Shunt values must be an integer between " + min + " and " + max);

        this.permittedUnitStrings.clear();
        shuntState.getPermittedUnits().forEach(unit -> {
            permittedUnitStrings.add(unit.getDisplayValue());
        });
    }

    private void toggleValueWarning(final boolean visible) {
        layout.shuntValueWarning.setVisible(visible);
    }

    private void toggleHardwareError(final boolean visible) {
        layout.hardwareErrorLabel.setVisible(visible);
    }

    public void toggleControlsDisabled(final boolean disabled) {
        spinners.forEach(spinner -> spinner.setDisable(disabled));
        comboBoxes.forEach(comboBox -> comboBox.setDisable(disabled));
        layout.applyButton.setDisable(disabled);
    }

    /**
     * Removes the success style first, so it is added at most once. A completed apply calls this
     * with its success flag, which means a failed apply hides the status instead of showing
     * "Applied".
     */
    private void toggleApplyStatus(final boolean visible, final boolean inProgress) {
        layout.applyStatus.getStyleClass().remove("applySuccess");
        layout.applyStatus.setVisible(visible);
        if (inProgress) {
            layout.applyStatus.setText("Applying...");
        } else {
            layout.applyStatus.setText("Applied");
            layout.applyStatus.getStyleClass().add("applySuccess");
        }
    }
}
