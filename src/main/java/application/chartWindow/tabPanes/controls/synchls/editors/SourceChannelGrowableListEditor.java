/*
 * Builds a growable list of source-channel editor rows inside a layout loaded from FXML, with one
 * add button and a remove button on each row. Every row shares one group-to-channel map. The
 * editors list, the removeButtons list and the row container are kept in step: createEditorRow
 * adds each row to all three, and removeRow or clearAll takes it out of all three. After each
 * change to the row count refreshDeleteEnabled runs, so the remove buttons cannot take the list
 * below minimumChannelCount. A parsed list string replaces all rows and pads with blank rows up to
 * the minimum.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import src.com.quarch.channelFunctions.ChannelFunctionIF;
import src.com.quarch.utils.javafx.LabelInCircle;

public class SourceChannelGrowableListEditor {
    private final static Logger LOGGER = Logger.getLogger(SourceChannelGrowableListEditor.class.getName());
    /**
     * Sets the number of blank rows created at start, and acts as a floor when values are loaded
     * or rows are removed.
     */
    private final int minimumChannelCount;
    private final Map<String, List<String>> groupChannelMap;
    private final String helpText;
    /**
     * Together with removeButtons, holds one entry per visible row, in the same order as the rows
     * in the container.
     */
    private final List<SourceChannelEditor> editors = new ArrayList<>();
    private final List<Button> removeButtons = new ArrayList<>();
    private AnchorPane pane = null;
    private SourceChannelGrowableListEditorController controller;
    private Label parseErrorLabel;

    public SourceChannelGrowableListEditor(int minimumChannelCount, Map<String, List<String>> groupChannelMap, String helpText) {
        this.minimumChannelCount = minimumChannelCount;
        this.groupChannelMap = groupChannelMap;
        this.helpText = helpText;
        initialise();
    }

    private void initialise() {
        URL url = this.getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/SourceChannelGrowableListEditorController.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            pane = (AnchorPane) fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
        } catch (IOException ex) {
            LOGGER.severe("Failed to load layout for SourceChannelListEditor");
        }

        HBox helpContainer = controller.helpContainer;
        LabelInCircle helpLabel = new LabelInCircle(helpText);
        helpContainer.getChildren().add(helpLabel.createNode());

        // Starts with exactly the minimum number of blank rows, then sets whether their remove
        // buttons may be used.
        for (int i = 0; i < minimumChannelCount; i++) {
            createEditorRow();
        }
        refreshDeleteEnabled();

        // Each click appends one blank row at the end and checks the remove buttons again, which
        // may now become enabled.
        controller.addButton.setOnAction(event -> {
            createEditorRow();
            refreshDeleteEnabled();
        });

        parseErrorLabel = new Label("The previous sources value cannot be parsed or contained too few channels");
        parseErrorLabel.getStyleClass().add("validationErrorLabel");
    }

    private void createEditorRow() {
        createEditorRow(null);
    }

    /**
     * A null value leaves the new editor blank; otherwise the value is set before the row is
     * shown.
     */
    private void createEditorRow(String currentValue) {
        SourceChannelEditor editor = new SourceChannelEditor(groupChannelMap);
        if (currentValue != null) {
            editor.setCurrentValue(currentValue);
        }
        Button removeButton = new Button("-");
        // Every remove button is given this same id.
        removeButton.setId("removeRow");
        AnchorPane row = new AnchorPane(editor.getNode(), removeButton);

        AnchorPane.setTopAnchor(removeButton, 10.0);
        AnchorPane.setRightAnchor(removeButton, 10.0);

        // The handler captures this row's own node, editor and button, so each button removes
        // exactly its own row.
        removeButton.setOnAction(event -> {
            removeRow(row, editor, removeButton);
            refreshDeleteEnabled();
        });

        editors.add(editor);
        removeButtons.add(removeButton);
        controller.editorContainer.getChildren().add(row);
        VBox.setMargin(row, Insets.EMPTY);
    }

    private void removeRow(Node row, SourceChannelEditor editor, Button removeButton) {
        controller.editorContainer.getChildren().remove(row);
        editors.remove(editor);
        removeButtons.remove(removeButton);
    }

    private void clearAll() {
        controller.editorContainer.getChildren().clear();
        editors.clear();
        removeButtons.clear();
    }

    // Remove buttons are disabled while no more than the minimum number of rows exist
    private void refreshDeleteEnabled() {
        // For example, with a minimum of 2, two rows leave both buttons disabled, and adding a
        // third row enables all three.
        boolean enabled = removeButtons.size() <= minimumChannelCount;
        removeButtons.forEach(button -> button.setDisable(enabled));
    }

    public void setCurrentValues(String parameterListString) {
        Matcher listMatcher = ChannelFunctionIF.CHANNEL_PARAMETER_LIST_PATTERN.matcher(parameterListString);
        // If the string doesn't match the list pattern, the rows stay as they are and only the
        // error label is shown.
        if (listMatcher.matches()) {
            // A match clears any earlier error; setCurrentValues(List) shows the label again if
            // too few channels were found.
            controller.inputErrorContainer.getChildren().remove(parseErrorLabel);
            List<String> channelStrings = new ArrayList<>();
            Matcher channelMatcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(parameterListString);
            while (channelMatcher.find()) {
                String parameter = channelMatcher.group("wholeParameter");
                channelStrings.add(parameter);
            }
            setCurrentValues(channelStrings);
        } else {
            if (!controller.inputErrorContainer.getChildren().contains(parseErrorLabel)) {
                controller.inputErrorContainer.getChildren().add(parseErrorLabel);
            }
        }
    }

    public void setCurrentValues(List<String> parameterValues) {
        // Rebuilds from scratch, with one row per value in order and no upper limit on the row
        // count.
        clearAll();
        parameterValues.forEach(this::createEditorRow);
        // Pads with blank rows to reach the minimum and flags the shortfall. For example, a
        // minimum of 3 and values [A] give rows A, blank and blank, show the error label and leave
        // the remove buttons disabled.
        if (parameterValues.size() < minimumChannelCount) {
            int extras = minimumChannelCount - parameterValues.size();
            for (int i = 0; i < extras; i++) {
                createEditorRow();
            }
            if (!controller.inputErrorContainer.getChildren().contains(parseErrorLabel)) {
                controller.inputErrorContainer.getChildren().add(parseErrorLabel);
            }
        }
        refreshDeleteEnabled();
    }

    /**
     * Joins the editors' full values with commas in row order.
     */
    public String getCompleteOutputValue() {
        return String.join(",", getOutputValues());
    }

    public List<String> getOutputValues() {
        return getOutputValues(false);
    }

    public List<String> getOutputValues(boolean abbreviate) {
        return editors.stream()
                .map(sourceChannelEditor -> sourceChannelEditor.getOutputValue(abbreviate))
                .collect(Collectors.toList());
    }

    public Node getNode() {
        return pane;
    }

    public void doValidate() {
        editors.forEach(SourceChannelEditor::doValidate);
    }

    /**
     * True only if every row's editor is valid; with no rows the result is true.
     */
    public boolean isValid() {
        return editors.stream()
                .map(SourceChannelEditor::isValid)
                .reduce((a, b) -> a && b)
                .orElse(true);
    }

}
