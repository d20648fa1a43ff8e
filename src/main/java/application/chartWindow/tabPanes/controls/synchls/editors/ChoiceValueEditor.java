/*
 * Builds a labelled drop-down editor for one named value. It loads its layout from FXML and fills
 * the choice list once from the ChoiceProvider at construction. An incoming underlying value is
 * mapped to a display string through DisplayValueProvider before it is selected; a value with no
 * mapping falls back to the default and shows an error label. Validity is a cached flag that only
 * doValidate recomputes, and both getOutputValue and isValid read it, so callers should validate
 * before reading output. One error Label is shared by both error paths and is added to or removed
 * from the controller's error container as the state changes.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import src.com.quarch.utils.javafx.JavaFXUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import src.com.quarch.utils.javafx.LabelInCircle;

public class ChoiceValueEditor implements ValueEditor {

    private static final Logger LOGGER = Logger.getLogger(ChoiceValueEditor.class.getName());

    private final String valueName;
    private final String defaultValue;
    private final DisplayValueProvider displayValueProvider;
    private final List<String> displayChoices;
    private final String helpText;

    private AnchorPane pane = null;
    private ChoiceValueEditorController controller;
    private Label validationErrorLabel;

    /**
     * Starts true, so isValid reports true and getOutputValue returns the selection until
     * doValidate runs; setCurrentValue never changes this flag.
     */
    private boolean valid = true;

    public interface DisplayValueProvider {
        Optional<String> getDisplayValue(final String underlyingValue);
    }

    public interface ChoiceProvider {
        List<String> getDisplayChoices();
    }

    public ChoiceValueEditor(final String valueName, final ChoiceProvider choiceProvider, final String defaultValue, final DisplayValueProvider displayValueProvider, final String helpText) {
        this.valueName = valueName;
        this.defaultValue = defaultValue;
        this.displayValueProvider = displayValueProvider;
        // Choices are read from the provider only here, so later changes in the provider do not
        // reach the choice box.
        this.displayChoices = choiceProvider.getDisplayChoices();
        this.helpText = helpText;

        initialise();
    }

    private void initialise() {
        final URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/ChoiceValueEditorController.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        // A shared default loader is set only when none exists yet, so a loader chosen elsewhere
        // is kept.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        // The location is set even though load reads a stream, so relative references inside the
        // layout resolve against the FXML file.
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            this.pane = fxmlLoader.load(url.openStream());
            this.controller = fxmlLoader.getController();
        } catch (IOException e) {
            LOGGER.severe("Failed to load layout for ChoiceValueEditor");
        }

        controller.parameterNameLabel.setText(valueName);

        final HBox helpContainer = controller.helpContainer;
        final LabelInCircle helpLabel = new LabelInCircle(helpText);
        helpContainer.getChildren().add(helpLabel.createNode());

        controller.valueInput.getItems().addAll(displayChoices);
        controller.valueInput.setValue(defaultValue);

        // Created once and reused by setCurrentValue and doValidate; it sits in the error
        // container only while an error is shown.
        validationErrorLabel = new Label("");
        validationErrorLabel.setWrapText(true);
        validationErrorLabel.getStyleClass().add("validationErrorLabel");
    }

    @Override
    public Node getNode() {
        return pane;
    }

    @Override
    public void setCurrentValue(final String value) {
        // The choice box holds display strings, so the underlying value is translated first; e.g.
        // if the provider maps "1" to "On", then "On" is selected.
        final Optional<String> displayValue = displayValueProvider.getDisplayValue(value);
        if (displayValue.isPresent()) {
            controller.valueInput.setValue(displayValue.get());
            JavaFXUtilities.runOnFxThread(() -> {
                validationErrorLabel.setText("");
                controller.inputErrorContainer.getChildren().remove(validationErrorLabel);
            });
        } else {
            // With no display value, the selection reverts to the default and the message names
            // the rejected value; the valid flag is left as it was.
            controller.valueInput.setValue(defaultValue);
            JavaFXUtilities.runOnFxThread(() -> {
                validationErrorLabel.setText("Value " + value + " could not be matched to a valid selection");
                // A node can appear only once among a parent's children, so the label is added
                // only when it is not already there.
                if (!controller.inputErrorContainer.getChildren().contains(validationErrorLabel)) {
                    controller.inputErrorContainer.getChildren().add(validationErrorLabel);
                }
            });
        }
    }

    /**
     * Returns the selected display string trimmed, not the underlying value that setCurrentValue
     * received.
     */
    @Override
    public String getOutputValue() {
        // If not valid we return null as the output value
        return valid ? controller.valueInput.getValue().trim() : null;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void doValidate() {
        // Valid needs a non-empty item list and a selection that is neither null nor empty; e.g.
        // items [A, B] with value "" is invalid, while " " passes because isEmpty does not trim,
        // and getOutputValue then returns "".
        valid = !controller.valueInput.getItems().isEmpty() && controller.valueInput.getValue() != null && !controller.valueInput.getValue().isEmpty();

        if (valid) {
            JavaFXUtilities.runOnFxThread(() -> {
                validationErrorLabel.setText("");
                controller.inputErrorContainer.getChildren().remove(validationErrorLabel);
            });
        } else {
            JavaFXUtilities.runOnFxThread(() -> {
                validationErrorLabel.setText("Value may not be empty");
                if (!controller.inputErrorContainer.getChildren().contains(validationErrorLabel)) {
                    controller.inputErrorContainer.getChildren().add(validationErrorLabel);
                }
            });
        }
    }
}
