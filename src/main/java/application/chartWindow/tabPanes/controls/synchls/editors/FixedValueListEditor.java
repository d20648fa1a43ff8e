/*
 * Stacks ValueEditor nodes in one vertical container and keys each editor by parameter name in
 * insertion order, so output values come back in the order the editors were added. A "Parameters"
 * title is shown only while at least one editor is present: the first addEditor attaches it, and
 * clear detaches it along with all editor nodes. Validation is delegated: doValidate asks every
 * editor to recompute, and isValid only combines their cached results.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class FixedValueListEditor {

    private static final Logger LOGGER = Logger.getLogger(FixedValueListEditor.class.getName());

    /**
     * Insertion-ordered so that getOutputValues lines up with the order of addEditor calls;
     * putting an existing name again keeps its original position.
     */
    private final Map<String, ValueEditor> valueEditors = new LinkedHashMap<>();

    private AnchorPane pane = null;
    private FixedValueListEditorController controller;
    private Label titleLabel;

    public FixedValueListEditor() {
        initialize();
    }

    private void initialize() {
        final URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/FixedValueListEditorController.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            this.pane = fxmlLoader.load(url.openStream());
            this.controller = fxmlLoader.getController();
        } catch (IOException e) {
            LOGGER.severe("Failed to load layout for ValueEditorList");
        }

        titleLabel = new Label("Parameters");
        titleLabel.getStyleClass().add("sectionTitleLabel");
        AnchorPane.setLeftAnchor(titleLabel, 10.0);
        AnchorPane.setTopAnchor(titleLabel, 5.0);
    }

    public void addEditor(final String parameterName, final ValueEditor editor) {
        // The title is attached only for the first editor; clear empties the map, so the next add
        // attaches it again.
        if (valueEditors.isEmpty()) {
            titleLabel.setText("Parameters");
            controller.titleContainer.getChildren().add(titleLabel);
        }
        valueEditors.put(parameterName, editor);
        controller.valueEditorContainer.getChildren().add(editor.getNode());
    }

    public void clear() {
        controller.titleContainer.getChildren().remove(titleLabel);
        controller.valueEditorContainer.getChildren().clear();
        valueEditors.clear();
    }

    public void doValidate() {
        valueEditors.values().forEach(ValueEditor::doValidate);
    }

    public boolean isValid() {
        // Combines the editors' cached flags with AND and gives true when there are no editors;
        // call doValidate first for fresh results.
        return valueEditors.values().stream().map(ValueEditor::isValid).reduce((a, b) -> a && b).orElse(true);
    }

    public Set<String> getParameterNames() {
        // Returns the map's live key view, so it reflects later adds and clears.
        return valueEditors.keySet();
    }

    public void setCurrentValue(final String parameterName, final String parameterValue) {
        // The name must already have an editor; an unknown name gets null from the map and throws
        // NullPointerException.
        valueEditors.get(parameterName).setCurrentValue(parameterValue);
    }

    /**
     * Returns a list of strings representing the edited values in the order that the corresponding editors were added i.e. not in a map.
     */
    public List<String> getOutputValues() {
        // Entries can be null: ChoiceValueEditor, for example, returns null while it is invalid.
        return valueEditors.values().stream().map(ValueEditor::getOutputValue).collect(Collectors.toList());
    }

    public Node getNode() {
        return pane;
    }
}
