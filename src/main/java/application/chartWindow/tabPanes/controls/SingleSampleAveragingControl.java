/*
 * Builds a sample-time control that drives one device setting from two combo boxes: one on the tab
 * pane and one taken from the chart window's toolbar for the given group. The constructor stores
 * the commands and group, and build() then creates a single-recording stream sampling object.
 * build() looks up two public filter methods by reflection, gives them to a
 * ComboBoxControlWithFilter for each combo box, and ties the two boxes together through
 * SampleTimeBinding. buildUI() puts only the tab box into the supplied VBox.
 * choicebox_timeToNumberSamples turns the chosen time and units into the value used by the action
 * command.
 */
package application.chartWindow.tabPanes.controls;

import application.ChartWindowController;
import application.ChartWindowSampleTime;

import java.lang.reflect.Method;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import zenteRix.virtualDevice.VirtualDevice;

public class SingleSampleAveragingControl extends SampleAveragingControl {
    private ComboBoxControlWithFilter sampleAveragingChoiceBoxControl;
    private SampleAveragingComboBox sampleAveragingComboBox;
    private ComboBoxControlWithFilter toolbarSampleAveragingChoiceBoxControl;
    private SampleAveragingComboBox toolbarSampleAveragingComboBox;
    private String pollCommand;
    private String actionCommand;
    private int grpNumber;
    private ChartWindowSampleTime chartWindowSampleTime;
    /**
     * Passed unchanged to both ComboBoxControlWithFilter instances, so the tab and toolbar
     * controls share the same listener setting.
     */
    private final boolean enableListeners;
    
    public SingleSampleAveragingControl(VirtualDevice virtualDevice, ChartWindowController chartWindowController, VBox sampleAveragingVBox, String pollCommand, String actionCommand, int grpNumber, boolean enableListeners) {
        super(virtualDevice, chartWindowController, sampleAveragingVBox);
        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        this.grpNumber = grpNumber;
        this.chartWindowSampleTime = chartWindowController.getChartWindowSampleTime(); 
        this.enableListeners = enableListeners;
        // build() must run before addListeners(), because the listener is attached to
        // sampleAveragingComboBox, which build() creates.
        build();
        
        addListeners();
    }
    
    private void build() {
        // Set first because its sampleAveraging() value and reduced list seed both combo boxes
        // below.
        streamSampling = new SingleRecordingStreamSampling(virtualDevice);
        
        // Filter method for the ChoiceBoxControl poll.
        Method pollFilterMethod = null;
        // getMethod finds only public methods, so doNothingMethod and
        // choicebox_timeToNumberSamples must stay public and take exactly one String. If a lookup
        // fails, the stack trace is printed and null is passed on as the filter.
        Class<String>[] pollFilterParamTypes = new Class[1]; //Because doNothingMethod uses just 1 parameter
        pollFilterParamTypes[0] = String.class;
        try {
            // The lookup runs on this.getClass(), so a subclass's public override with the same
            // signature would be found instead.
            pollFilterMethod = this.getClass().getMethod("doNothingMethod", pollFilterParamTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            e.printStackTrace();
        }
        
        // Filter method for the ChoiceBoxControl action.
        Method actionFilterMethod = null;
        Class<String>[] actionFilterParamTypes = new Class[1]; //Because choicebox_timeToNumberSamples uses just 1 parameter
        actionFilterParamTypes[0] = String.class;
        try {
            actionFilterMethod = this.getClass().getMethod("choicebox_timeToNumberSamples", actionFilterParamTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            e.printStackTrace();
        }
        
        final int preferredWidth = 100;
        // Read once and used as the starting value for both the tab and toolbar boxes.
        String initialSampleAveraging = streamSampling.sampleAveraging();
        
        //tab graph sample time
        sampleAveragingComboBox = new SampleAveragingComboBox(virtualDevice, null, preferredWidth, initialSampleAveraging, this);
        ComboBox<String> tabSampleTimeComboBox = sampleAveragingComboBox.getComboBox();
        sampleAveragingChoiceBoxControl = new ComboBoxControlWithFilter(virtualDevice, tabSampleTimeComboBox, initialSampleAveraging, streamSampling.sampleAveragingList_Reduced(), pollCommand, actionCommand, false, this, pollFilterMethod, actionFilterMethod, false, enableListeners);
        
        //toolbar sample time
        ComboBox<String> toolbarSampleTimeComboBox = chartWindowSampleTime.getComboBox(grpNumber);
        // Wraps the toolbar's existing combo box for this group instead of a new one.
        toolbarSampleAveragingComboBox = new SampleAveragingComboBox(virtualDevice, toolbarSampleTimeComboBox, preferredWidth, initialSampleAveraging, this);
        toolbarSampleAveragingChoiceBoxControl = new ComboBoxControlWithFilter(virtualDevice, toolbarSampleTimeComboBox, initialSampleAveraging, streamSampling.sampleAveragingList_Reduced(), pollCommand, actionCommand, false, this, pollFilterMethod, actionFilterMethod, false, enableListeners);
        
        // Both wrappers must exist before binding, so this comes after both controls are built.
        SampleTimeBinding sampleTimeBinding = new SampleTimeBinding(sampleAveragingComboBox, toolbarSampleAveragingComboBox);
        sampleTimeBinding.bind();
        
        // For a PAM_AC device, both boxes ignore mouse input, so the sample time cannot be changed
        // by clicking them; they still display the value.
        if(virtualDevice.getIdentity().isPAM_AC()) {
            sampleAveragingComboBox.getComboBox().setMouseTransparent(true);
            toolbarSampleTimeComboBox.setMouseTransparent(true);
        }
        
    }
    
    @Override
    public void buildUI() {
        final Label label = new Label("Sample Time");

        // Clearing first means repeated calls rebuild the box instead of adding a second label and
        // combo box.
        sampleAveragingVBox.getChildren().clear();
        sampleAveragingVBox.setSpacing(5);
        sampleAveragingVBox.setPadding(new Insets(5, 10, 0, 10));
        sampleAveragingVBox.getChildren().add(label);
        sampleAveragingVBox.getChildren().add(sampleAveragingChoiceBoxControl.getComboBox());
    }
    
    private void addListeners() {
        // Only the tab box is listened to; a null selection, as happens when the selection is
        // cleared, returns at once.
        sampleAveragingComboBox.getComboBox().getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection) {
                if(newSelection == null) {
                    return;
                }
                
                String time =  sampleAveragingComboBox.getTime();
                String units =  sampleAveragingComboBox.getUnits();
                if(time != null && units != null) {
                    String s = time + units.replace("s", "S");
                }
            }
        });
    }
    
    public ComboBoxControlWithFilter getSampleAveragingChoiceBoxControl() {
        return sampleAveragingChoiceBoxControl;
    }
    
    public ComboBoxControlWithFilter getToolbarSampleAveragingChoiceBoxControl() {
        return toolbarSampleAveragingChoiceBoxControl;
    }
    
    public SampleAveragingComboBox getSampleAveragingComboBox() {
        return sampleAveragingComboBox;
    }

    public SampleAveragingComboBox getToolbarSampleAveragingComboBox() {
        return toolbarSampleAveragingComboBox;
    }
    
    /**
     * Used as the poll filter, so the polled value reaches the control unchanged.
     */
    public String doNothingMethod(String value) {
        return value;
    }
    
    /**
     * Used as the action filter. It returns null while recording, and also when the box has no
     * time or units. Otherwise it returns what streamSampling.sampleAveragingTime makes of the
     * box's time and units; the selectionString argument itself is not read.
     */
    public String choicebox_timeToNumberSamples(String selectionString) {
        if(isRecording()) {
            return null;
        }
        
        String time =  sampleAveragingComboBox.getTime();
        String units =  sampleAveragingComboBox.getUnits();
        
        String numSamples = null;
        if(time != null && units != null) {
            numSamples = streamSampling.sampleAveragingTime(time, units);
        }
        return numSamples;
    }
    
    /**
     * Both boxes are switched together, so the tab and toolbar never differ in whether they accept
     * input.
     */
    @Override
    public void setDisable(boolean disable) {
        sampleAveragingComboBox.setDisable(disable);
        toolbarSampleAveragingComboBox.setDisable(disable);
    }
    
    @Override
    public SingleSampleAveragingControl singleSampleAveragingControl(int group) {
        return this;
    }
    
    @Override
    public SampleAveragingComboBox sampleAveragingComboBox(int group) {
        return sampleAveragingComboBox;
    }
    
    /**
     * Resets the recording stream sampling for the group, then writes the default's time-unit
     * string into the tab box only; the toolbar box is not set here directly.
     */
    @Override 
    public void setToDefault(int group) {
        RecordingStreamSampling recordingStreamSampling = getRecordingStreamSampling();
        recordingStreamSampling.setToDefault(group);
        
        SampleAveraging sampleAveraging = recordingStreamSampling.getSampleAveraging();
        String timeUnit = sampleAveraging.sampleTimeUnitString();
        sampleAveragingChoiceBoxControl.getComboBox().setValue(timeUnit);
    }
}
