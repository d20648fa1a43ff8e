/*
 * Lets the user pick a function and, when that function has any, one of its subtypes. The choices
 * come from a map in which each function name keys its subtype list and an empty list means no
 * subtypes. Both choice boxes report changes to registered FunctionChangeListeners as a function
 * and a subtype, with the subtype null for functions that have none. The subtype listener is
 * detached while the subtype box is repopulated and re-attached only when subtypes exist, so a
 * function switch is reported once by the function listener rather than also as subtype events.
 * setCurrentValue checks a pair against the map before applying it, and otherwise only shows an
 * error label.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import src.com.quarch.utils.javafx.LabelInCircle;

public class FunctionEditor {

    private static final Logger LOGGER = Logger.getLogger(FunctionEditor.class.getName());

    /**
     * Function name to subtype list; every key must map to a non-null list, since
     * updateSubtypeContent and the notifiers call isEmpty on the result.
     */
    private final Map<String, List<String>> functionSubtypeMap;
    private final Map<String, String> helpTextMap;

    private AnchorPane pane = null;
    private final List<FunctionChangeListener> listeners = new ArrayList<>();
    private FunctionEditorController controller;
    private Label validationErrorLabel;
    private LabelInCircle helpLabel;
    /**
     * Kept in a field so that updateSubtypeContent can remove and re-add the same instance.
     */
    private ChangeListener<String> subTypeChangeListener;


    public interface FunctionChangeListener {
        void notifyFunctionChange(final String functionName, final String subType);
    }

    public FunctionEditor(final Map<String, List<String>> functionSubtypeMap, final Map<String, String> helpTextMap) {
        this.functionSubtypeMap = functionSubtypeMap;
        this.helpTextMap = helpTextMap;
        initialise();
    }

    private void initialise() {
        final URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/FunctionEditorController.fxml");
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
            LOGGER.severe("Failed to load layout for FunctionEditor");
        }

        final HBox helpContainer = controller.helpContainer;
        // Created with empty text; updateHelpText supplies the selected function's help as its
        // tooltip.
        helpLabel = new LabelInCircle("");
        helpContainer.getChildren().add(helpLabel.createNode());

        validationErrorLabel = new Label("The provide function and parameter set was not recognized");
        validationErrorLabel.setWrapText(true);
        validationErrorLabel.getStyleClass().add("validationErrorLabel");

        // Must exist before setSelectedFunction runs below, because updateSubtypeContent removes
        // and adds this same instance.
        subTypeChangeListener = (observable, oldValue, newValue) -> {
            final String selectedFunction = controller.functionSelector.getValue();
            notifyListeners(selectedFunction, newValue);
        };

        final Set<String> functionNames = functionSubtypeMap.keySet();
        controller.functionSelector.getItems().addAll(functionNames);
        // The initial function is chosen before the function listener is attached, so construction
        // sends no notification; with an empty map nothing is selected.
        functionNames.stream().findAny().ifPresent(this::setSelectedFunction);

        controller.functionSelector.valueProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            updateSubtypeContent();
            updateHelpText();
            // updateSubtypeContent has already run, so a function with subtypes reports its first
            // one; e.g. with {Sine: [Fast, Slow], Step: []}, choosing Sine sends (Sine, Fast) and
            // choosing Step sends (Step, null).
            final boolean hasSubTypes = !functionSubtypeMap.get(newValue).isEmpty();
            final String subType = hasSubTypes ? controller.subTypeSelector.getValue() : null;
            notifyListeners(newValue, subType);
        });
    }

    private void setSelectedFunction(final String functionName) {
        controller.functionSelector.setValue(functionName);
        updateSubtypeContent();
        updateHelpText();
    }

    private void updateSubtypeContent() {
        final String selectedFunction = controller.functionSelector.getValue();
        final List<String> subTypes = functionSubtypeMap.get(selectedFunction);

        // Detached before the items are cleared and the first subtype is set, so neither change is
        // reported as a user subtype selection.
        controller.subTypeSelector.valueProperty().removeListener(subTypeChangeListener);
        controller.subTypeSelector.getItems().clear();

        if (subTypes.isEmpty()) {
            // A function without subtypes hides the box and leaves the subtype listener detached.
            controller.subTypeSelector.setVisible(false);
        } else {
            controller.subTypeSelector.getItems().addAll(subTypes);
            controller.subTypeSelector.setValue(subTypes.get(0));
            controller.subTypeSelector.valueProperty().addListener(subTypeChangeListener);
            controller.subTypeSelector.setVisible(true);
        }
    }

    /**
     * Applies a function and subtype pair only if it matches the map. The function is matched
     * ignoring case and replaced by the map's own spelling; a rejection logs, shows the error
     * label once and leaves both selectors unchanged.
     */
    public void setCurrentValue(String functionName, String subType) {
        // Function names are matched case-insensitively against the known names
        final Optional<String> recognisedFunctionName = functionSubtypeMap.keySet().stream().filter(functionName::equalsIgnoreCase).findAny();
        if (!recognisedFunctionName.isPresent()) {
            LOGGER.severe("The supplied functionName " + functionName + " and subType " + subType + " could not be matched to a known group and channel");
            if (!controller.inputErrorContainer.getChildren().contains(validationErrorLabel)) {
                controller.inputErrorContainer.getChildren().add(validationErrorLabel);
            }
            return;
        }
        functionName = recognisedFunctionName.get();

        final List<String> subTypes = functionSubtypeMap.get(functionName);
        // A function with no subtypes accepts only a null subtype.
        if (subTypes.isEmpty() && subType != null) {
            LOGGER.severe("The supplied functionName " + functionName + " and subType " + subType + " could not be matched to a known group and channel");
            if (!controller.inputErrorContainer.getChildren().contains(validationErrorLabel)) {
                controller.inputErrorContainer.getChildren().add(validationErrorLabel);
            }
            return;
        }
        // A function with subtypes needs a non-null subtype that matches one of them ignoring
        // case; e.g. for Sine [Fast, Slow], "slow" passes, while null or "Medium" is rejected.
        if (!subTypes.isEmpty() && (subType == null || subTypes.stream().noneMatch(subType::equalsIgnoreCase))) {
            LOGGER.severe("The supplied functionName " + functionName + " and subType " + subType + " could not be matched to a known group and channel");
            if (!controller.inputErrorContainer.getChildren().contains(validationErrorLabel)) {
                controller.inputErrorContainer.getChildren().add(validationErrorLabel);
            }
            return;
        }

        // If this is recognised-valid, we can safely repopulate the contents of our fields with the provided values
        setSelectedFunction(functionName);
        // If setSelectedFunction changed the function, the function listener has already notified,
        // and setting the subtype can also fire the subtype listener, so listeners may hear this
        // change more than once before the explicit call below.
        controller.subTypeSelector.setValue(subType);
        notifyListeners(functionName, subType);
    }

    public String getOutputValue() {
        // Returns only the function name; the subtype reaches callers only through the listeners.
        return controller.functionSelector.getValue();
    }


    public Node getNode() {
        return pane;
    }

    private void updateHelpText() {
        final String selectedFunction = controller.functionSelector.getValue();
        // A function with no help entry passes null.
        helpLabel.setTooltipText(helpTextMap.get(selectedFunction));
    }

    public void notifyListeners() {
        final String functionName = controller.functionSelector.getValue();
        // Requires a selected function that is a key of the map; the subtype is null when that
        // function has none.
        final String subType = !functionSubtypeMap.get(functionName).isEmpty() ? controller.subTypeSelector.getValue() : null;
        notifyListeners(functionName, subType);
    }

    /**
     * Notify all the listeners that the function has changed.
     * Note there is no guarantee of event ordering - they will be fired as the selectors are updated, which will be the function followed by the subtype
     */
    private void notifyListeners(final String selectedFunction, final String selectedSubType) {
        // Listeners run synchronously on the calling thread, in registration order.
        listeners.forEach(listener -> listener.notifyFunctionChange(selectedFunction, selectedSubType));
    }

    public void addFunctionChangeListener(final FunctionChangeListener listener) {
        // The same listener added twice is called twice.
        listeners.add(listener);
    }
}
