/*
 * Builds an editor for a synthetic output channel's group and name, loaded from FXML, and turns
 * the choices into a "chan(name,group)" string. The constructor loads the layout and fills the
 * group combo box from the keys of the known group map. It then wires listeners so that each edit,
 * or each loss of focus, reruns doValidate. Validation checks both fields with
 * NameUserInputValidator and rejects a group and name pair already in the map, unless that pair
 * equals the one last loaded through setCurrentValue. The getters validate first and return null
 * while the input is invalid. Error styling and the error label are updated through
 * JavaFXUtilities.runOnFxThread.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;
import application.chartWindow.tabPanes.controls.synchls.validators.NameUserInputValidator;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import src.com.quarch.channelFunctions.ChannelFunctionIF;
import src.com.quarch.utils.javafx.JavaFXUtilities;
import src.com.quarch.utils.javafx.LabelInCircle;

public class OutputChannelEditor {

    private static final Logger LOGGER = Logger.getLogger(OutputChannelEditor.class.getName());
    /**
     * Mirrored onto the combo box's editable flag, which setAllowedGroups consults to decide
     * whether a typed group outside the list survives.
     */
    private boolean allowArbitraryGroupName = true;
    /**
     * Maps group names to the names already used in them, and supplies both the group choices and
     * the pairs that doValidate reports as in use.
     */
    private final Map<String, List<String>> knownGroupMap;
    private String helpText = null;
    private AnchorPane pane = null;
    private OutputChannelEditorController controller;
    /**
     * Group and name given to the last setCurrentValue call. A pair equal to these, ignoring case,
     * skips the in-use check, so an existing channel being edited does not clash with itself.
     */
    private String previousGroup = null;
    private String previousName = null;

    /**
     * Result of the latest doValidate run; the value getters return null while it is false.
     */
    private boolean valid = true;
    private Label validationErrorLabel;

    private LabelInCircle helpLabel;

    public OutputChannelEditor(final Map<String, List<String>> knownGroupMap) {

        this.knownGroupMap = knownGroupMap;
        initialise();
    }

    private void initialise() {

        final URL url = this.getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/OutputChannelEditorController.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        // A default class loader is only set when none exists yet, so an existing one is left in
        // place.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }

        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            this.pane = fxmlLoader.load(url.openStream());
            this.controller = fxmlLoader.getController();
        } catch (final IOException e) {
            LOGGER.severe("Failed to load layout for SourceChannelEditor");
        }

        this.controller.groupSelector.setEditable(this.allowArbitraryGroupName);

        final HBox helpContainer = this.controller.helpContainer;
        this.helpLabel = new LabelInCircle(this.helpText);
        this.helpLabel.setVisible(false);
        helpContainer.getChildren().add(this.helpLabel.createNode());

        // The choices are filled before the listeners below are added, so the value set here does
        // not trigger validation during construction.
        setAllowedGroups(this.knownGroupMap.keySet());

        // Any change of the selected or typed group revalidates, and the editor's focus listener
        // also revalidates when the typed text loses focus.
        this.controller.groupSelector.valueProperty().addListener((observable, oldValue, newValue) -> this.doValidate());
        this.controller.groupSelector.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                this.doValidate();
            }
        });
        // The name is revalidated on every text change as well as on focus loss.
        this.controller.nameSelector.textProperty().addListener(((observable, oldValue, newValue) -> this.doValidate()));
        this.controller.nameSelector.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                this.doValidate();
            }
        });

        // Created once, and only placed in inputErrorContainer by updateErrorLabel while errors
        // exist.
        this.validationErrorLabel = new Label();
        this.validationErrorLabel.setWrapText(true);
        this.validationErrorLabel.getStyleClass().add("validationErrorLabel");
    }

    public void setCurrentValue(final String value) {

        // A value that does not match the shared channel pattern leaves both fields as they were
        // and only shows the parse error.
        final Matcher matcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(value);
        if (matcher.matches()) {
            final String group = matcher.group("channelGroup");
            final String name = matcher.group("channelName");
            setCurrentValue(group, name);
        } else {
            LOGGER.severe("The supplied value " + value + " could not be parsed as a channel");
            updateErrorLabel(Collections.singletonList("The supplied value " + value + " could not be parsed as a channel"));
        }
    }

    public void setCurrentValue(final String group, final String name) {

        String outputGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(group);

        final String searchName = outputGroup;
        // Reuses the casing of an existing group item: with items [Power] and a display group
        // "power", the value becomes "Power".
        final Optional<String> existingGroup = this.controller.groupSelector.getItems().stream().filter(s -> s.equalsIgnoreCase(searchName)).findFirst();
        if (existingGroup.isPresent()) {
            outputGroup = existingGroup.get();
        }

        this.previousGroup = outputGroup;
        // Stored trimmed because doValidate compares against the trimmed text of the name field.
        this.previousName = name.trim();

        this.controller.groupSelector.setValue(outputGroup);

        this.controller.nameSelector.setText(name);
        // This explicit run covers the case where neither value changed, so that no listener
        // fired.
        this.doValidate();
    }

    public String getOutputValue() {

        this.doValidate();
        // The name comes before the group: name "Vin" in group "Power" gives "chan(Vin,Power)".
        // The result is null when validation fails.
        return this.valid ? "chan(" + getOutputNameValue() + "," + getOutputGroupValue() + ")" : null;
    }

    public String getOutputNameValue() {

        this.doValidate();
        return this.valid ? this.controller.nameSelector.getText().trim() : null;
    }

    public String getOutputGroupValue() {

        return getOutputGroupValue(false);
    }

    public String getOutputGroupValue(final boolean abbreviated) {

        this.doValidate();
        if (this.valid) {
            final String groupValue = this.controller.groupSelector.getValue();
            // The stored group is converted to abbreviated or display form, as the caller asks.
            return abbreviated ? SyntheticChannelCommandUtils.convertDisplayGroupToAbbreviatedGroup(groupValue)
                    : SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(groupValue);
        }

        return null;
    }

    public boolean isValid() {

        return this.valid;
    }

    public void doValidate() {

        // The group is normalised to display form and the name trimmed before checking, so a typed
        // abbreviation and surrounding spaces compare like the stored values.
        String group = this.controller.groupSelector.getValue();
        if (group != null) {
            group = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(group);
        }
        String name = this.controller.nameSelector.getText();
        if (name != null) {
            name = name.trim();
        }
        doValidate(group, name);
    }

    private void doValidate(final String groupValue, final String nameValue) {

        final List<String> errors = new ArrayList<>();

        // One validator checks both fields. getReason is read right after each failed check, so
        // each message belongs to its own field.
        final NameUserInputValidator validator = new NameUserInputValidator();
        if (!validator.isValid(groupValue)) {
            errors.add(validator.getReason());
            toggleSelectorError(this.controller.groupSelector, true);
        } else {
            toggleSelectorError(this.controller.groupSelector, false);
        }

        if (!validator.isValid(nameValue)) {
            errors.add(validator.getReason());
            toggleSelectorError(this.controller.nameSelectorParent, true);
        } else {
            toggleSelectorError(this.controller.nameSelectorParent, false);
        }

        // Example: with known map {"Power": ["Vin"]}, group "POWER" and name "vin" count as in
        // use, unless "Power"/"Vin" was the pair last loaded.
        if (!isSameAsPrevious(groupValue, nameValue)) {
            final boolean combinationInUse = this.knownGroupMap.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(groupValue))
                    .map(Map.Entry::getValue).flatMap(Collection::stream).anyMatch(knownName -> knownName.equalsIgnoreCase(nameValue));

            if (combinationInUse) {
                errors.add("This combination of group and name is already in use");
                // Both fields are marked, even when each passed its own check above.
                toggleSelectorError(this.controller.groupSelector, true);
                toggleSelectorError(this.controller.nameSelectorParent, true);
            }
        }

        // A valid state is no errors message yielded by validation
        this.valid = errors.isEmpty();
        updateErrorLabel(errors);
    }

    private boolean isSameAsPrevious(final String groupValue, final String nameValue) {

        // for comparison ignore case
        final String testName = nameValue != null ? nameValue.toLowerCase() : null;
        // Example: previous "Power"/"Vin" against current "power"/"VIN" counts as the same pair.
        // Two nulls also match.
        final String testPreviousName = this.previousName != null ? this.previousName.toLowerCase() : null;
        final String testGroup = groupValue != null ? groupValue.toLowerCase() : null;
        final String testPreviousGroup = this.previousGroup != null ? this.previousGroup.toLowerCase() : null;
        return Objects.equals(testName, testPreviousName) && Objects.equals(testGroup, testPreviousGroup);
    }

    private void toggleSelectorError(final Node selector, final boolean error) {

        // The style class is added at most once and is removed as soon as the field passes.
        JavaFXUtilities.runOnFxThread(() -> {

            final ObservableList<String> styleClass = selector.getStyleClass();
            if (error) {
                if (!styleClass.contains("validationErrorInput")) {
                    styleClass.add("validationErrorInput");
                }
            } else {
                styleClass.remove("validationErrorInput");
            }
        });
    }

    private void updateErrorLabel(final List<String> errors) {

        JavaFXUtilities.runOnFxThread(() -> {

            if (!errors.isEmpty()) {
                // Messages are joined one per line, so two failures give a two-line label.
                final String labelText = String.join("\n", errors);
                this.validationErrorLabel.setText(labelText);
                // The label is added only when absent, so repeated validation does not insert it
                // twice.
                if (!this.controller.inputErrorContainer.getChildren().contains(this.validationErrorLabel)) {
                    this.controller.inputErrorContainer.getChildren().add(this.validationErrorLabel);
                }
            } else {
                this.validationErrorLabel.setText("");
                this.controller.inputErrorContainer.getChildren().remove(this.validationErrorLabel);
            }
        });
    }

    public Node getNode() {

        return this.pane;
    }

    public void setAllowArbitraryGroupName(final boolean allowArbitraryGroupName) {

        this.allowArbitraryGroupName = allowArbitraryGroupName;
        // The change takes effect on the combo box at once, and setAllowedGroups reads this
        // editable flag.
        this.controller.groupSelector.setEditable(allowArbitraryGroupName);
    }

    public void setHelpText(final String helpText) {

        this.helpText = helpText;
        // A null text hides the help marker; any other text shows it and becomes its tooltip.
        this.helpLabel.setVisible(helpText != null);
        this.helpLabel.setTooltipText(helpText);
    }

    public void setAllowedGroups(final Collection<String> allowedGroups) {

        // The previous selection is kept if it is listed or the box is editable; otherwise the
        // first allowed group is used. Example: current "X" with allowed [A, B] stays "X" when
        // editable and becomes "A" when not. An empty collection sets "".
        final String currentGroupSelection = this.controller.groupSelector.getValue();
        this.controller.groupSelector.getItems().clear();
        this.controller.groupSelector.getItems().addAll(allowedGroups);
        this.controller.groupSelector.setValue(allowedGroups.stream().findFirst().orElse(""));
        if (currentGroupSelection != null && !currentGroupSelection.isEmpty()
                && (allowedGroups.contains(currentGroupSelection) || this.controller.groupSelector.isEditable())) {
            this.controller.groupSelector.setValue(currentGroupSelection);
        }
    }
}
