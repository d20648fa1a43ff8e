/*
 * Builds a fixed set of source-channel editor rows, one per named parameter, inside a layout
 * loaded from FXML, and moves values between those rows and a comma-separated channel list. The
 * constructor loads the layout and then creates every row, so the controller's containers must
 * exist before any row is added. Rows are kept in creation order in editorMap, and that order ties
 * each position in a parsed list string to the parameter at that position. Output, validation and
 * the parse error label all work over this same map.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import src.com.quarch.channelFunctions.ChannelFunctionIF;
import src.com.quarch.utils.javafx.LabelInCircle;

public class SourceChannelFixedListEditor {
    private final static Logger LOGGER = Logger.getLogger(SourceChannelFixedListEditor.class.getName());
    /**
     * Maps each parameter name to the group-to-channel map given to that parameter's editor; rows
     * are created in this map's key iteration order.
     */
    private final Map<String, Map<String, List<String>>> parameterNameGroupChannelMap;
    private final Map<String, String> parameterNameHelpMap;
    /**
     * Keyed by parameter name in row creation order; the list-string setter and
     * getCompleteOutputValue rely on this order to pair positions with parameters.
     */
    private final Map<String, SourceChannelEditor> editorMap = new LinkedHashMap<>();
    private AnchorPane pane = null;
    private SourceChannelFixedListEditorController controller;
    private Label parseErrorLabel;

    public SourceChannelFixedListEditor (Map<String, Map<String, List<String>>> parameterNameGroupChannelMap, Map<String, String> parameterNameHelpMap) {
        this.parameterNameGroupChannelMap = parameterNameGroupChannelMap;
        this.parameterNameHelpMap = parameterNameHelpMap;
        initialise();
    }

    private void initialise() {
        URL url = this.getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/SourceChannelFixedListEditorController.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        // Gives FXMLLoader a default class loader only when none is set yet, so an existing
        // default is left as it is.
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

        // With more than one parameter the title is changed to the plural; with one parameter or
        // none, the layout's own title text stays.
        if (parameterNameGroupChannelMap.size() > 1) {
            controller.titleLabel.setText("Sources");
        }

        // Created once and then added to or removed from the error container; the contains checks
        // keep it from appearing twice.
        parseErrorLabel = new Label("The previous source values cannot be parsed or contained too few channels");
        parseErrorLabel.getStyleClass().add("validationErrorLabel");

        for (String parameterName : parameterNameGroupChannelMap.keySet()) {
            createEditorRow(parameterName, parameterNameGroupChannelMap.get(parameterName), parameterNameHelpMap.get(parameterName));
        }
    }

    /**
     * Each row pairs the parameter's editor with its help icon pinned to the top right; the editor
     * is registered under its name first, so the setters can find it.
     */
    private void createEditorRow(String parameterName, Map<String, List<String>> groupChannelMap, String helpText) {
        SourceChannelEditor editor = new SourceChannelEditor(groupChannelMap);
        editorMap.put(parameterName, editor);

        LabelInCircle helpLabel = new LabelInCircle(helpText);

        Node editorNode = editor.getNode();
        Node helpLabelNode = helpLabel.createNode();
        AnchorPane row = new AnchorPane(editorNode, helpLabelNode);

        AnchorPane.setTopAnchor(helpLabelNode, 15.0);
        AnchorPane.setRightAnchor(helpLabelNode, 10.0);

        controller.editorContainer.getChildren().add(row);
        VBox.setMargin(row, Insets.EMPTY);
    }

    public void setCurrentValues(String parameterListString) {
        // The whole string must match the list pattern before channels are pulled out; otherwise
        // no editor changes and only the error label is shown.
        Matcher listMatcher = ChannelFunctionIF.CHANNEL_PARAMETER_LIST_PATTERN.matcher(parameterListString);
        if (listMatcher.matches()) {
            // Clears any earlier error so a good string hides it; the label is shown again below
            // if the channel count differs from the row count.
            controller.inputErrorContainer.getChildren().remove(parseErrorLabel);
            List<String> channelStrings = new ArrayList<>();
            Matcher channelMatcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(parameterListString);
            while (channelMatcher.find()) {
                String parameter = channelMatcher.group("wholeParameter");
                channelStrings.add(parameter);
            }
            if (channelStrings.size() != editorMap.size() && !controller.inputErrorContainer.getChildren().contains(parseErrorLabel)) {
                controller.inputErrorContainer.getChildren().add(parseErrorLabel);
            }

            List<String> parameterNames = new ArrayList<>(editorMap.keySet());

            // Pairs channels with parameters by position and stops at the shorter list. For
            // example, with parameters p1, p2 and p3 and a string giving channels A and B, p1 gets
            // A, p2 gets B, p3 keeps its value and the error label shows; with four channels the
            // fourth is ignored.
            Map<String, String> parameterNameValueMap = IntStream.range(0, Math.min(channelStrings.size(), parameterNames.size()))
                    .boxed()
                    .collect(Collectors.toMap(parameterNames::get, channelStrings::get));
            setCurrentValues(parameterNameValueMap);
        } else {
            if (!controller.inputErrorContainer.getChildren().contains(parseErrorLabel)) {
                controller.inputErrorContainer.getChildren().add(parseErrorLabel);
            }
        }
    }

    /**
     * Every key must name an existing parameter, because each key is looked up in editorMap and
     * the result is used directly.
     */
    public void setCurrentValues(Map<String, String> parameterNameValueMap) {
        for (Map.Entry<String, String> entry : parameterNameValueMap.entrySet()) {
            editorMap.get(entry.getKey()).setCurrentValue(entry.getValue());
        }
    }

    /**
     * Assigns values to rows in row order; rows beyond the list's length keep their current
     * values, and extra values are ignored.
     */
    public void setCurrentValues(List<String> parameterValues) {
        Iterator<String> valueIterator = parameterValues.iterator();
        for (SourceChannelEditor editor : editorMap.values()) {
            if (valueIterator.hasNext()) {
                editor.setCurrentValue(valueIterator.next());
            }
        }
    }

    /**
     * Joins the editors' full values with commas in row order; for example, values A and B give
     * "A,B".
     */
    public String getCompleteOutputValue() {
        Map<String, String> outputValues = getOutputValues();
        return String.join(",", outputValues.values());
    }

    public Map<String, String> getOutputValues() {
        return getOutputValues(false);
    }

    /**
     * Collects each editor's output under its parameter name in row order; abbreviate is passed
     * straight through to each editor.
     */
    public Map<String, String> getOutputValues(boolean abbreviate) {
        Map<String, String> result = new LinkedHashMap<>();
        editorMap.forEach((key, value) -> {
                    String s = result.put(key, value.getOutputValue(abbreviate));
                }
        );
        return result;
    }

    public Node getNode() {
        return pane;
    }

    /**
     * Asks each editor to run its own validation.
     */
    public void doValidate() {
        editorMap.values().forEach(SourceChannelEditor::doValidate);
    }

    /**
     * True only if every editor is valid; every editor's isValid is called, and with no editors
     * the result is true.
     */
    public boolean isValid() {
        return editorMap.values().stream()
                .map(SourceChannelEditor::isValid)
                .reduce((a, b) -> a && b)
                .orElse(true);
    }

}
