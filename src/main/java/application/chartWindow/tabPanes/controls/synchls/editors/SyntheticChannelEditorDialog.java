/*
 * Builds and runs a modal JavaFX dialog for defining a synthetic channel: an output channel, a
 * function with an optional subtype, the function's fixed-value parameters and its source
 * channels. The constructor loads the FXML layout, indexes each function's parameters by subtype,
 * and places the output, function, parameter and source editors into the controller's containers.
 * Choosing a function calls doUpdateSelectedFunction, which rebuilds the parameter editors and
 * installs either a growable or a fixed source-channel editor. setCurrentValues fills the editors
 * from an existing definition. OK validates every editor and checks for recursion before storing a
 * DialogResult, while Cancel or closing the window leaves CANCEL_RESULT.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunction;
import application.chartWindow.tabPanes.controls.synchls.xml.Function;
import application.chartWindow.tabPanes.controls.synchls.xml.Parameter;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SyntheticChannelEditorDialog
{
    /**
     * Shown for the output group only when the selected function's display groups equal the full
     * group list, which is when any group name is allowed.
     */
    public static final String DEFAULT_OUTPUT_GROUP_HELP_TEXT = "Synthetic channels can generate results that are in a different magnitude than the default channels in a display group.\n" +
            "e.g. a multiplier channel generating V for a voltage group where the other channels in the group produce mV.\n" +
            "In such cases specifying a new separate group may improve the readability of the results.";
    private static final Logger LOGGER = Logger.getLogger(SyntheticChannelEditorDialog.class.getName());
    private Stage stage;
    private SyntheticChannelEditorDialogController controller;
    private OutputChannelEditor outputChannelEditor;

    /**
     * Function definitions keyed by function name. The function editor is given names from these
     * same keys, so a lookup by the selected name finds a definition.
     */
    private final  Map<String, Function> nameFunctionMap;
    // key function name; value list of sub type names - may be empty list
    private Map<String, List<String>> functionNameToSubTypeNameMap;
    // key function name; value map with subtype name as key and list of parameters to be included for that function and subtype
    private Map<String, Map<String, List<Parameter>>> functionNameToSubTypeToParametersMap;
    /**
     * Once a function has been selected, at most one of these two source editors is non-null.
     * doUpdateSelectedFunction sets the other one to null, and setCurrentValues, doOk and
     * checkForRecursion branch on which one exists.
     */
    private SourceChannelFixedListEditor sourceChannelFixedListEditor;
    private SourceChannelGrowableListEditor sourceChannelGrowableChannelListEditor;
    /**
     * Keys are display group names and values are the channel names in each group. Group keys are
     * matched case-insensitively when fixed source lists are built.
     */
    private final Map<String, List<String>> allKnownChannels;
    /**
     * Reset to CANCEL_RESULT each time the dialog is shown, so only a successful doOk replaces it.
     */
    private DialogResult result = CANCEL_RESULT;
    private Label recursionLabel;
    private FunctionEditor functionEditor;

    private FixedValueListEditor fixedValueListEditor;
    /**
     * Sentinel with a null group, name and function and an empty parameter list.
     * DialogResult.equals compares by value, so callers can detect a cancel with equals as well as
     * by identity.
     */
    public static final DialogResult CANCEL_RESULT = new DialogResult(null, null, null, Collections.emptyList());

    public SyntheticChannelEditorDialog(final Map<String, Function> nameFunctionMap, final Map<String, List<String>> allKnownChannels)
    {
        this.nameFunctionMap = nameFunctionMap;
        this.allKnownChannels = allKnownChannels;
        initialise();
    }

    private void initialise()
    {
        URL url = this.getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/SyntheticChannelEditorDialogController.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // A default class loader is installed only if none is set, so an existing one is left in
        // place.
        if (FXMLLoader.getDefaultClassLoader() == null)
        {
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try
        {
            // The location is set as well as the stream being passed, which lets relative
            // references inside the FXML resolve against the layout's URL.
            AnchorPane pane = fxmlLoader.load(url.openStream());
            Scene scene = new Scene(pane);
            scene.getStylesheets().add("/appBase/AppStyleSheet.css");
            scene.getStylesheets().add("/application/application.css");
            scene.getStylesheets().add("/application/ChartWindow.css");
            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("Edit Synthetic Channel");
            stage.setScene(scene);
            // The dialog is owned by the primary stage and is application-modal, so showAndWait
            // blocks the other windows until it closes.
            stage.initOwner(Globals.primaryStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            controller = fxmlLoader.getController();
        }
        catch (IOException e)
        {
            LOGGER.severe("Failed to load layout for Synthetic Channel Editor Dialog");
            // When loading fails, the rest of the setup is skipped: the label, the function maps,
            // the editors and the button handlers.
            return;
        }
        recursionLabel = new Label("Source channels cannot be the same as the output channel - recursion is not supported");
        recursionLabel.setWrapText(true);
        recursionLabel.getStyleClass().add("validationErrorLabel");

        functionNameToSubTypeNameMap = new LinkedHashMap<>();
        functionNameToSubTypeToParametersMap = new LinkedHashMap<>();
        Map<String, String> helpTextMap = new LinkedHashMap<>();
        nameFunctionMap.forEach((name, function) -> {
            List<Parameter> parameterList = function.getParameters().getParameters();
            // Subtypes are the distinct subtype names of the parameters, excluding "all" compared
            // case-insensitively. For example, parameters tagged all, rms, peak and rms give the
            // subtypes rms and peak, in HashSet order rather than declaration order.
            Set<String> subTypes = parameterList.stream()
                                                .map(Parameter::getFunctionSubType)
                                                .filter(anotherString -> !"all".equalsIgnoreCase(anotherString))
                                                .collect(Collectors.toSet());
            functionNameToSubTypeNameMap.put(name, new ArrayList<>(subTypes));
            // Every subtype gets its list, possibly empty, before any parameters are distributed.
            // A parameter tagged "all" is therefore appended to every subtype's list and keeps its
            // position relative to the subtype-specific ones. A function with no subtypes ends up
            // with an empty map here.
            Map<String, List<Parameter>> subTypeParameterMap = functionNameToSubTypeToParametersMap.computeIfAbsent(name, s -> new HashMap<>());
            subTypes.forEach(subType -> {
                List list = subTypeParameterMap.computeIfAbsent(subType, s -> new ArrayList<>());
            });
            parameterList.forEach(parameter -> {
                String subType = parameter.getFunctionSubType();
                if ("all".equalsIgnoreCase(subType))
                {
                    subTypeParameterMap.forEach(((s, parameters) -> parameters.add(parameter)));
                }
                else
                {
                    // Every subtype other than "all" was put in the map above, so this lookup
                    // finds its list.
                    subTypeParameterMap.get(subType).add(parameter);
                }
            });
            helpTextMap.put(name, function.getDescription());
        });

        outputChannelEditor = new OutputChannelEditor(allKnownChannels);
        controller.outputChannelContainer.getChildren().add(outputChannelEditor.getNode());
        fixedValueListEditor = new FixedValueListEditor();
        controller.parametersContainer.getChildren().add(fixedValueListEditor.getNode());
        // Receives the subtype names and the description of each function.
        functionEditor = new FunctionEditor(functionNameToSubTypeNameMap, helpTextMap);
        functionEditor.addFunctionChangeListener(this::doUpdateSelectedFunction);
        controller.functionContainer.getChildren().add(functionEditor.getNode());
        // Fired after the listener is registered, so doUpdateSelectedFunction can run for the
        // editor's initial selection.
        functionEditor.notifyListeners();
        controller.okButton.setOnAction(event -> doOk());
        controller.cancelButton.setOnAction(event -> doCancel());
        // Closing the window with its frame control is handled exactly like Cancel.
        stage.setOnCloseRequest(event -> doCancel());
    }

    /**
     * Values are matched by position. The list from reifyOptionalArguments is first consumed by
     * the fixed parameter editors in their order, and whatever is left becomes the source
     * channels. With fixed parameters magnitude and window and the arguments Auto, 1s, ch1, ch2,
     * magnitude gets Auto, window gets 1s, and the sources are ch1 and ch2. This is the same order
     * in which doOk builds its parameter list.
     */
    public void setCurrentValues(String outputChannelGroup, String outputChannelName, String functionName, List<String> parameterValues)
    {
        //set output channel, notifying listeners that will set required values
        outputChannelEditor.setCurrentValue(outputChannelGroup, outputChannelName);
        String subType = ChannelFunction.getSubType(functionName, parameterValues);
        // The function and subtype are set before the fixed parameter names are read, because
        // doUpdateSelectedFunction rebuilds those editors for the selected function.
        functionEditor.setCurrentValue(functionName, subType);
        List<String> dialogArguments = ChannelFunction.reifyOptionalArguments(functionName, parameterValues);
        Iterator<String> functionArgumentValues = dialogArguments.iterator();
        for (String parameterName : fixedValueListEditor.getParameterNames())
        {
            // If the argument list is shorter than the list of parameter editors, the remaining
            // editors keep their current values.
            if (functionArgumentValues.hasNext())
            {
                fixedValueListEditor.setCurrentValue(parameterName, functionArgumentValues.next());
            }
        }
        // if there is a remaining elements these are source channels
        List<String> channelArgs = new ArrayList<>();
        functionArgumentValues.forEachRemaining(channelArgs::add);
        if (sourceChannelFixedListEditor != null)
        {
            sourceChannelFixedListEditor.setCurrentValues(channelArgs);
        }
        else if (sourceChannelGrowableChannelListEditor != null)
        {
            sourceChannelGrowableChannelListEditor.setCurrentValues(channelArgs);
        }
    }

    public DialogResult showAndWait(String outputChannelGroup, String outputChannelName, String functionName, List<String> parameterValues)
    {
        setCurrentValues(outputChannelGroup, outputChannelName, functionName, parameterValues);
        return showAndWait();
    }

    public DialogResult showAndWait()
    {
        // Resetting before showing means a value left over from an earlier use of the dialog is
        // not returned.
        result = CANCEL_RESULT;
        stage.showAndWait();
        return result;
    }

    /**
     * Does not block, so the outcome has to be read later with getResult.
     */
    public void show()
    {
        result = CANCEL_RESULT;
        stage.show();
    }
    public void hide()
    {
        stage.hide();
    }

    public DialogResult getResult()
    {
        return result;
    }

    /**
     * Every editor's doValidate runs whether or not an earlier one failed, so all errors are shown
     * at once. If anything is invalid, the dialog stays open and result is unchanged. Otherwise
     * the parameter list is built as the fixed values followed by the source channels.
     */
    void doOk()
    {
        boolean valid = true;
        outputChannelEditor.doValidate();
        valid &= outputChannelEditor.isValid();
        // Read before the recursion check, which compares it with each source channel.
        String outputChannel = outputChannelEditor.getOutputValue();
        fixedValueListEditor.doValidate();
        valid &= fixedValueListEditor.isValid();
        if (sourceChannelFixedListEditor != null)
        {
            sourceChannelFixedListEditor.doValidate();
            valid &= sourceChannelFixedListEditor.isValid();
        }
        if (sourceChannelGrowableChannelListEditor != null)
        {
            sourceChannelGrowableChannelListEditor.doValidate();
            valid &= sourceChannelGrowableChannelListEditor.isValid();
        }

        // check for recursion then toggle error and update valid
        boolean recursion = checkForRecursion(outputChannel);
        toggleRecursionError(recursion);
        valid &= !recursion;
        if(valid)
        {
            String outputChannelName = outputChannelEditor.getOutputNameValue();
            String outputChannelGroup = outputChannelEditor.getOutputGroupValue(true);
            String functionName = functionEditor.getOutputValue();
            List<String> parameterValues = new ArrayList<>(fixedValueListEditor.getOutputValues());
            if (sourceChannelFixedListEditor != null)
            {
                parameterValues.addAll(sourceChannelFixedListEditor.getOutputValues(true).values());
            }
            else if (sourceChannelGrowableChannelListEditor != null)
            {
                parameterValues.addAll(sourceChannelGrowableChannelListEditor.getOutputValues(true));
            }
            result = new DialogResult(outputChannelGroup, outputChannelName, functionName, parameterValues);
            stage.close();
        }
    }

    /**
     * Reports whether any source channel equals the output channel, ignoring case. For example, an
     * output named Power and a source named power count as recursion. With no source editor the
     * result is false.
     */
    private boolean checkForRecursion(final String outputChannel)
    {
        boolean recursion = false;
        if (sourceChannelFixedListEditor != null)
        {
            for (String sourceChannel : sourceChannelFixedListEditor.getOutputValues().values())
            {
                recursion |= sourceChannel.equalsIgnoreCase(outputChannel);
            }
        }
        else if (sourceChannelGrowableChannelListEditor != null)
        {
            for (String sourceChannel : sourceChannelGrowableChannelListEditor.getOutputValues())
            {
                recursion |= sourceChannel.equalsIgnoreCase(outputChannel);
            }
        }
        return recursion;
    }

    /**
     * The contains check keeps the label from being added twice, which JavaFX would reject as a
     * duplicate child. The remove call has no effect when the label is absent.
     */
    private void toggleRecursionError(boolean show)
    {
        if (show)
        {
            if (!controller.recursionErrorContainer.getChildren().contains(recursionLabel))
            {
                controller.recursionErrorContainer.getChildren().add(recursionLabel);
            }
        }
        else
        {
            controller.recursionErrorContainer.getChildren().remove(recursionLabel);
        }
    }

    private void doCancel()
    {
        result = CANCEL_RESULT;
        stage.close();
    }

    /**
     * Rebuilds the dialog for the chosen function and subtype. The output editor allows any group
     * name only when the function's display groups equal every known group in the same order,
     * because List.equals is order-sensitive. Otherwise the output editor is limited to the
     * display groups and shows no help text. Parameters come from the subtype's list when the
     * function has subtypes, and an unknown subtype gives none. Otherwise they come from the
     * function itself.
     */
    private void doUpdateSelectedFunction(String selectedFunction, String selectedSubType)
    {
        Function function = nameFunctionMap.get(selectedFunction);
        List<String> allGroups = new ArrayList<>(allKnownChannels.keySet());
        List<String> displayGroups = ChannelFunction.getDisplayGroups(function.getReturnType(), allGroups);
        final boolean allowArbitraryGroupName = allGroups.equals(displayGroups);
        outputChannelEditor.setAllowArbitraryGroupName(allowArbitraryGroupName);
        String groupHelpText = allowArbitraryGroupName ? DEFAULT_OUTPUT_GROUP_HELP_TEXT : null; // help text only when any group name is allowed
        outputChannelEditor.setHelpText(groupHelpText);
        outputChannelEditor.setAllowedGroups(displayGroups);

        fixedValueListEditor.clear();
        List<Parameter> parameterList = function.getParameters().getParameters();
        if (!functionNameToSubTypeNameMap.get(selectedFunction).isEmpty()) // has sub types so multi type function
        {
            parameterList = functionNameToSubTypeToParametersMap.get(selectedFunction).getOrDefault(selectedSubType, Collections.emptyList());
        }
        // Each parameter whose type does not start with "chan", ignoring case, gets a fixed-value
        // editor. Channel-typed parameters are handled as sources below.
        parameterList.stream().filter(parameter -> !parameter.getType().toLowerCase().startsWith("chan"))
                .forEach(parameter -> {
            ValueEditor editor = ValueEditorFactory.createEditor(parameter);
            fixedValueListEditor.addEditor(parameter.getName(), editor);
        });
        controller.sourcesContainer.getChildren().clear();
        // a "sources" parameter takes a growable list of channels, otherwise each source parameter gets a fixed entry
        Optional<Parameter> sourcesParameterOptional = parameterList.stream().filter(Parameter::isNameSources).findAny();
        if (sourcesParameterOptional.isPresent())
        {
            sourceChannelFixedListEditor = null;
            sourceChannelGrowableChannelListEditor = new SourceChannelGrowableListEditor(2, allKnownChannels, sourcesParameterOptional.get().getDescription());
            controller.sourcesContainer.getChildren().add(sourceChannelGrowableChannelListEditor.getNode());
        }
        else
        {
            sourceChannelGrowableChannelListEditor = null;
            //TODO refactor the following into a method that adds various parameters
            Map<String, Map<String, List<String>>> parameterNameGroupChannelMap = new LinkedHashMap<>();
            Map<String, String> parameterNameHelpMap = new LinkedHashMap<>();
            //TODO multi - separate by sub type
            parameterList.stream()
                    .filter(parameter -> parameter.isNameSource() || parameter.isNameSource_n())
                    .forEach(parameter -> {
                        // Parameters that share a name share one entry, so their group maps merge.
                        Map<String, List<String>> groupToChannelMap = parameterNameGroupChannelMap.computeIfAbsent(parameter.getName(), s -> new LinkedHashMap<>());
                        // A channel type with a known group limits the choices to that group's
                        // channels. The group key is matched case-insensitively, and the list is
                        // empty if no such group exists. A type with no group mapping offers every
                        // group and all of its channels.
                        String group = ChannelFunction.CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.get(parameter.getType());
                        if (group != null)
                        {
                            List<String> channels = allKnownChannels.entrySet().stream()
                                    .filter(entry -> entry.getKey().equalsIgnoreCase(group))
                                    .map(Map.Entry::getValue)
                                    .findFirst()
                                    .orElse(Collections.emptyList());
                            groupToChannelMap.put(group, channels);
                        }
                        else
                        {
                            groupToChannelMap.putAll(allKnownChannels);
                        }
                        parameterNameHelpMap.put(parameter.getName(), parameter.getDescription());
                    });
            sourceChannelFixedListEditor = new SourceChannelFixedListEditor(parameterNameGroupChannelMap, parameterNameHelpMap);
            controller.sourcesContainer.getChildren().add(sourceChannelFixedListEditor.getNode());
        }
    }

    /**
     * Holds the accepted group, name, function and parameter values in final fields. Equality and
     * the hash code cover all four fields.
     */
    public static class DialogResult
    {
        private final String outputChannelGroup;
        private final String outputChannelName;
        private final String functionName;
        private final List<String> parameterValues;


        /**
         * Private, so only this dialog creates results.
         */
        private DialogResult(String outputChannelGroup, String outputChannelName, String functionName, List<String> parameterValues)
        {
            this.outputChannelGroup = outputChannelGroup;
            this.outputChannelName = outputChannelName;
            this.functionName = functionName;
            this.parameterValues = parameterValues;
        }

        public String getOutputChannelGroup()
        {
            return outputChannelGroup;
        }

        public String getOutputChannelName()
        {
            return outputChannelName;
        }

        public String getFunctionName()
        {
            return functionName;
        }

        public List<String> getParameterValues()
        {
            return parameterValues;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            DialogResult that = (DialogResult) o;
            return Objects.equals(outputChannelGroup, that.outputChannelGroup) &&
                    Objects.equals(outputChannelName, that.outputChannelName) &&
                    Objects.equals(functionName, that.functionName) &&
                    Objects.equals(parameterValues, that.parameterValues);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(outputChannelGroup, outputChannelName, functionName, parameterValues);
        }

        @Override
        public String toString()
        {
            return "DialogResult{" +
                    "outputChannelGroup='" + outputChannelGroup + '\'' +
                    ", outputChannelName='" + outputChannelName + '\'' +
                    ", functionName='" + functionName + '\'' +
                    ", parameterValues=" + parameterValues +
                    '}';
        }
    }
}
