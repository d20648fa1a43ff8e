/*
 * Provides a labelled text field for one function parameter, loaded from FXML, with a help marker
 * and inline validation. The supplied validator runs on every text change, on loss of focus, when
 * a value is set and when the output is read. A failure adds an error label with the validator's
 * reason and an error style on the field, and a success removes both. getOutputValue returns the
 * trimmed text only while it is valid, and null otherwise.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import src.com.quarch.utils.javafx.JavaFXUtilities;

import application.chartWindow.tabPanes.controls.synchls.validators.UserInputValidator;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import src.com.quarch.utils.javafx.LabelInCircle;

public class TextValueEditor implements ValueEditor
{
    private static final Logger LOGGER = Logger.getLogger(TextValueEditor.class.getName());
    private final String valueName;
    private final UserInputValidator validator;
    private final String helpText;
    private AnchorPane pane = null;
    private TextValueEditorController controller;
    /**
     * Starts as true, so isValid reports valid until the first validation runs.
     */
    private boolean valid = true;
    private Label validationErrorLabel;
    public TextValueEditor(String valueName, UserInputValidator validator, String helpText)
    {
        this.valueName = valueName;
        this.validator = validator;
        this.helpText = helpText;
        initialise();
    }

    private void initialise()
    {
        URL url = this.getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/TextValueEditorController.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        if(FXMLLoader.getDefaultClassLoader() == null)
        {
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try
        {
            pane = fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
        }
        catch(IOException e)
        {
            LOGGER.severe("Failed to load layout for ValueEditor");
        }
        controller.parameterNameLabel.setText(valueName);
        HBox helpContainer = controller.helpContainer;
        // The help text is shown through a circled label marker next to the parameter name.
        LabelInCircle helpLabel = new LabelInCircle(helpText);
        helpContainer.getChildren().add(helpLabel.createNode());

        validationErrorLabel = new Label("");
        validationErrorLabel.setWrapText(true);
        validationErrorLabel.getStyleClass().add("validationErrorLabel");

        // Both focus loss and text changes trigger validation, so errors update while typing and
        // again when the field is left.
        controller.valueInput.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) // validate input on loss of focus
            {
                doValidate();
            }
        });
        controller.valueInput.textProperty().addListener((observable, oldValue, newValue) -> {
            doValidate();
        });
    }

    @Override
    public Node getNode()
    {
        return pane;
    }

    @Override
    public void setCurrentValue(final String value)
    {
        // setText fires the text listener only when the text actually changes, so the explicit
        // doValidate covers setting the same value again.
        controller.valueInput.setText(value);
        doValidate();
    }


    @Override
    public String getOutputValue()
    {
        // Validated again so the result reflects the current text. For example, a valid "  12 " is
        // returned as "12".
        doValidate();
        return valid ? controller.valueInput.getText().trim() : null;
    }

    @Override
    public boolean isValid()
    {
        return valid;
    }

    @Override
    public void doValidate()
    {
        doValidate(controller.valueInput.getText());
    }

    private void doValidate(String value)
    {
        // valid is computed at once on the calling thread, and the UI update is passed to
        // runOnFxThread. The lambda reads the valid field and the validator's reason when it runs,
        // so it shows the latest state if several updates are queued.
        valid = validator.isValid(value);
        JavaFXUtilities.runOnFxThread(() -> {
                if (valid) // clear validation error UI elements
                {
                    validationErrorLabel.setText("");
                    controller.inputErrorContainer.getChildren().remove(validationErrorLabel);
                    controller.valueInput.getStyleClass().remove(VALIDATION_ERROR_INPUT_STYLE);
                }
                else // switch on validation error UI elements
                {
                    validationErrorLabel.setText(validator.getReason());
                    // The contains checks stop the label and the style class from being added
                    // twice over repeated failures.
                    if(!controller.inputErrorContainer.getChildren().contains(validationErrorLabel))
                    {
                        controller.inputErrorContainer.getChildren().add(validationErrorLabel);
                    }
                    if(!controller.valueInput.getStyleClass().contains(VALIDATION_ERROR_INPUT_STYLE))
                    {
                        controller.valueInput.getStyleClass().add(VALIDATION_ERROR_INPUT_STYLE);
                    }
                }
        });
    }
}
