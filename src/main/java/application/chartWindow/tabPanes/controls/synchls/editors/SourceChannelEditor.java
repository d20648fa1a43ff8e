/*
 * Builds an editor that picks an existing channel, first by group and then by name, from two
 * choice boxes loaded from FXML, and formats the pick as "chan(name,group)". Groups come from the
 * keys of the supplied map. The name choices are refilled from that group's list whenever the
 * group selection changes. setCurrentValue parses a channel string, matches its group and name
 * without regard to case and selects them; on failure it shows a parse error label and keeps the
 * current selection. doValidate only checks that both boxes hold a non-empty value and records the
 * result for isValid.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import src.com.quarch.channelFunctions.ChannelFunctionIF;

public class SourceChannelEditor {

    private static final Logger LOGGER = Logger.getLogger(SourceChannelEditor.class.getName());
    /**
     * Maps each group name to its channel names. Both boxes draw their choices from it, and
     * setCurrentValue only accepts pairs found in it.
     */
    private final Map<String, List<String>> groupChannelMap;
    private AnchorPane pane = null;
    private SourceChannelEditorController controller;
    private Label parseErrorLabel;
    /**
     * Only updated by doValidate, and true until it first runs.
     */
    private boolean valid = true;

    public SourceChannelEditor(final Map<String, List<String>> groupChannelMap) {

        this.groupChannelMap = groupChannelMap;
        initialise();
    }

    private void initialise() {

        final URL url = this.getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/SourceChannelEditorController.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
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

        final Set<String> groups = this.groupChannelMap.keySet();
        this.controller.groupSelector.getItems().addAll(groups);
        // The listener is added before the first group is set, so that setValue fills the name
        // box. With an empty map the group value is "" and no names are listed.
        this.controller.groupSelector.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> refreshNameOptions(newValue));
        this.controller.groupSelector.setValue(groups.stream().findFirst().orElse(""));

        // Shown only while the last setCurrentValue call failed to match, and removed by the next
        // successful match.
        this.parseErrorLabel = new Label("The previous value for this source channel could not be matched to a known group and name");
        this.parseErrorLabel.setWrapText(true);
        this.parseErrorLabel.getStyleClass().add("validationErrorLabel");
    }

    private void refreshNameOptions(final String newValue) {

        // Keeps the current name when the new group also has it, and otherwise falls back to the
        // first name. A group with no names, or one missing from the map, leaves the name box
        // without items and does not set its value here.
        final String currentName = this.controller.nameSelector.getValue();
        this.controller.nameSelector.getItems().clear();
        final List<String> replacementValues = this.groupChannelMap.getOrDefault(newValue, Collections.emptyList());
        this.controller.nameSelector.getItems().addAll(replacementValues);

        if (replacementValues.contains(currentName)) {
            this.controller.nameSelector.setValue(currentName);
        } else if (!replacementValues.isEmpty()) {
            this.controller.nameSelector.setValue(replacementValues.get(0));
        }
    }

    public Node getNode() {

        return this.pane;
    }

    public String getOutputValue() {

        return getOutputValue(false);
    }

    public String getOutputValue(final boolean abbreviate) {

        final String rawGroup = this.controller.groupSelector.getValue();
        // No validation happens here: the current selections are used as they are, with the group
        // abbreviated only when asked.
        final String group = abbreviate ? SyntheticChannelCommandUtils.convertDisplayGroupToAbbreviatedGroup(rawGroup) : rawGroup;

        final String name = this.controller.nameSelector.getValue();
        return "chan(" + name + "," + group + ")";
    }

    public void setCurrentValue(final String value) {

        final Matcher matcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(value);
        if (matcher.matches()) {

            // Both captured parts are trimmed, so spaces around either one do not block the match.
            final String testGroupName = matcher.group("channelGroup").trim();
            final String testChannelName = matcher.group("channelName").trim();

            final Optional<String> translatedGroupName = getTranslatedGroupName(testGroupName);
            // The channel lookup depends on the resolved group, so a failed group match also fails
            // the name.
            final Optional<String> translatedChannelName = getTranslatedChannelName(translatedGroupName, testChannelName);

            if (!(translatedGroupName.isPresent() && translatedChannelName.isPresent())) {
                LOGGER.severe("The supplied channel string " + value + " could not be matched to a known group and channel");
                if (!this.controller.inputErrorContainer.getChildren().contains(this.parseErrorLabel)) {
                    this.controller.inputErrorContainer.getChildren().add(this.parseErrorLabel);
                }
                return;
            }

            final String group = translatedGroupName.get();
            final String name = translatedChannelName.get();

            this.controller.inputErrorContainer.getChildren().remove(this.parseErrorLabel);

            this.controller.groupSelector.setValue(group);
            // Refreshes the name choices for the group directly, so the name set next is among the
            // items whether or not the selection listener fired.
            refreshNameOptions(group);
            this.controller.nameSelector.setValue(name);

        } else {
            LOGGER.severe("The supplied channel string " + value + " could not be matched to a known group and channel");
            if (!this.controller.inputErrorContainer.getChildren().contains(this.parseErrorLabel)) {
                this.controller.inputErrorContainer.getChildren().add(this.parseErrorLabel);
            }
        }
    }

    public void doValidate() {

        // Reset to true and then ANDed with each check, so either empty box makes the result
        // false.
        valid = true;

        final String currentName = this.controller.nameSelector.getValue();
        final boolean validName = currentName != null && !currentName.isEmpty();
        valid &= validName;

        if (validName) {
            // The error class is added only once and is removed as soon as the box has a value.
            this.controller.nameSelector.getStyleClass().remove("validationErrorInput");
        } else {
            if (!this.controller.nameSelector.getStyleClass().contains("validationErrorInput")) {
                this.controller.nameSelector.getStyleClass().add("validationErrorInput");
            }
        }

        final String currentGroup = this.controller.groupSelector.getValue();
        final boolean validGroup = currentGroup != null && !currentGroup.isEmpty();
        valid &= validGroup;

        if (validGroup) {
            this.controller.groupSelector.getStyleClass().remove("validationErrorInput");
        } else {
            if (!this.controller.groupSelector.getStyleClass().contains("validationErrorInput")) {
                this.controller.groupSelector.getStyleClass().add("validationErrorInput");
            }
        }
    }

    public boolean isValid() {

        return this.valid;
    }

    private Optional<String> getTranslatedGroupName(final String testName) {

        if (testName == null) {
            return Optional.empty();
        }
        if (testName.isEmpty()) {
            return Optional.empty();
        }

        // The abbreviated form is expanded to display form before a case-insensitive search of the
        // map keys, so the map's own spelling is returned.
        final String searchName = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(testName);
        return this.groupChannelMap.keySet().stream().filter(key -> key.equalsIgnoreCase(searchName)).findFirst();
    }

    private Optional<String> getTranslatedChannelName(final Optional<String> translatedGroupName, final String testChannelName) {

        if (testChannelName == null) {
            return Optional.empty();
        }
        if (testChannelName.isEmpty()) {
            return Optional.empty();
        }

        if (!translatedGroupName.isPresent()) {
            return Optional.empty();
        }

        final String groupKey = translatedGroupName.get();
        // groupKey comes from the map's own key set, so this lookup finds its entry. The matching
        // name is again returned in the map's own casing.
        final List<String> channelNames = this.groupChannelMap.get(groupKey);
        return channelNames.stream().filter(translatedName -> translatedName.equalsIgnoreCase(testChannelName)).findFirst();
    }
}
