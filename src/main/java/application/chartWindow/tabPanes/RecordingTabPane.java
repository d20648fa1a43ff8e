/*
 * Builds the Recording tab of a chart window for one virtual device and keeps its controls in step
 * with the device, the fixture and the data stream. The constructor loads the tab's UI controller
 * through the base class. Only on a live connection does it fill the trigger choice boxes from the
 * device's XML definition, bind controls to poll/action command pairs and add the toolbar clone
 * and extra panes. It then adds the tab to the main tab pane and registers listeners. Stream start
 * and stop disable controls and sync the sample-averaging combo boxes with the running stream's
 * header. Fixture changes disable or enable controls and reset sample averaging to hardware-only
 * defaults.
 */
package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import RenlaTra.DeviceResponseObject;

import application.ChartWindowGardaNix;
import application.ChartWindowController;
import application.ChartWindowSampleTime;
import application.Globals;
import application.chartWindow.tabPanes.controls.ChartWindowGardaNixClone;
import application.chartWindow.tabPanes.controls.CheckBoxControl;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.MultiSampleAveragingControl;
import application.chartWindow.tabPanes.controls.MultiratePopOver;
import application.chartWindow.tabPanes.controls.RecordCloneSetup;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;
import application.chartWindow.tabPanes.controls.SampleAveragingComboBox;
import application.chartWindow.tabPanes.controls.SampleAveragingControl;
import application.chartWindow.tabPanes.controls.SingleSampleAveragingControl;
import application.chartWindow.tabPanes.controls.SpinnerControl;
import application.chartWindow.tabPanes.controls.TextFieldControlWithFilter;
import application.chartWindow.tabPanes.controls.shunt.FixtureShuntController;
import application.chartWindow.tabPanes.controls.shunt.ShuntEditor;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelsControl;
import application.chartWindow.tabPanes.validators.DoubleValueTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeader_V2;
import dataSource.StreamSource;

import deviceUI.DeviceUIBase;
import deviceUI.UIBaseIF;

import fixtures.Fixture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Features;
import zenteRix.deviceXML.ParamList;
import zenteRix.deviceXML.XMLDeviceDefinition;
import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.javafx.AlphaNumericTextFormatter;
import src.com.quarch.utils.javafx.JavaFXUtilities;
import src.com.quarch.utils.listeners.QChangeListener;

/**
 * Tab pane for recording settings, built on DeviceUIBase with RecordingTabPaneUI as its loaded UI
 * controller; most fields stay null unless the connection is live.
 */
public class RecordingTabPane extends DeviceUIBase<RecordingTabPaneUI> implements UIBaseIF, IFTabPane {

	/**
	 * Supplies the tab, tab pane, toggle group, divider, record toolbar, stream source and
	 * stream-running property this tab uses.
	 */
	private ChartWindowController chartWindowController;
	/**
	 * Set from the base class's uiRef in the constructor and again in init; every control below is
	 * reached through it.
	 */
	protected RecordingTabPaneUI controller;
	
	/**
	 * Copy of the chart window's record/stop toolbar shown at the top of the recording box; its
	 * integer state is remapped in controlsDisable.
	 */
	private ChartWindowGardaNixClone chartWindowGardaNixClone;

	/**
	 * Holds either a SingleSampleAveragingControl or a MultiSampleAveragingControl, chosen by
	 * initLiveConnection_sampleAveraging; later code casts it according to that choice.
	 */
	private SampleAveragingControl sampleAveragingControl;
	
	/**
	 * Bound to the device's pre-trigger value through the "record:trigger:pre?" poll and
	 * "record:trigger:pre" action commands.
	 */
	private SpinnerControl preTriggerSpinnerControl;
	
	private TextFieldControlWithFilter recordingLengthTextFieldControl;
	
	/**
	 * Trigger source and trigger type boxes, bound to the MODE and TYPE trigger commands; their
	 * items come from initFromXML.
	 */
	private ChoiceBoxControl triggerSourceChoiceBoxControl, triggerTypeChoiceBoxControl;
	
	private CheckBoxControl recordTriggerStateCheckboxControl;
	
	private RecordEnableControl recordEnableControl;
	
	/**
	 * Created only for PAM devices, so every use first checks it for null.
	 */
	private SyntheticChannelsControl syntheticChannelsControl;
	
	/**
	 * Receives the maximum recording time, its units and whether a limit is set, from the
	 * listeners in addListeners.
	 */
	private RecordingDuration recordingDuration;
	
	/**
	 * False only when the fixture reports exactly one multirate group; for example 2 groups gives
	 * true and 1 group gives false.
	 */
	boolean isSingleRateControls;
	
	/** Shunt editor for the fixture. **/
	private ShuntEditor shuntEditor;
	
	/**
	 * Paired with shuntEditor: both are set together when the fixture allows external shunt
	 * editing and cleared together when it stops allowing it.
	 */
	private FixtureShuntController fixtureShuntController;
	
	/**********************************************************************************************
	 * 
	 * Constructors
	 * 
	 *********************************************************************************************/
	
	/**
	 * Ctor.
	 */
	public RecordingTabPane(ChartWindowController chartWindowController, VirtualDevice virtDevice) {
		// The base class loads the UI named by the simple class name and exposes its controller as
		// uiRef.
		super(virtDevice, RecordingTabPaneUI.class.getSimpleName());
		this.chartWindowController = chartWindowController;
		controller = uiRef;
		// The tab already exists in the chart window and is looked up by its name; this class only
		// supplies its content.
		controller.tabRecording = chartWindowController.getLHSTabByName("tabRecording");
		controller.tabRecording.setContent(controller.tabAnchorPane);
		// init must run first: addToTabPane and the listeners use the controller, and the
		// listeners write to recordingDuration, which init creates.
		init();
		addToTabPane(chartWindowController.gettabPaneMain(), chartWindowController.gettabPaneToggleGroup(), chartWindowController.getspTabDivider(), 0.15, 0.0);
		addListeners();
		// Each change of the chart window's stream-running flag is passed to changedStreamRunning,
		// which disables or enables controls.
		chartWindowController.getisStreamRunning().addListener((observable, oldValue, newValue) -> changedStreamRunning((boolean) newValue));
		// Synthetic channel events go to the device configuration and the chart's channel detail
		// view, but only when the PAM-only control exists.
		if( syntheticChannelsControl != null ) {
			syntheticChannelsControl.addListener(Globals.qpsMainController.getDevice().getDeviceConfiguration());
			syntheticChannelsControl.addListener(chartWindowController.getChartChannelsDetailView());
		}
	}
	
	/**
	 * Sets scroll and style options, appends the tab and hands it to the controller's initTab with
	 * the divider positions for expanded and collapsed states. Returns the result of the tab
	 * list's add call.
	 */
	private boolean addToTabPane(TabPane tabPane, ToggleGroup tabToggleGroup, SplitPane tabDivider,
			double expandPos, double collapsePos) {
		boolean addedOK;
		controller.scrollPane.hbarPolicyProperty().setValue( ScrollPane.ScrollBarPolicy.AS_NEEDED );
		controller.scrollPane.vbarPolicyProperty().setValue( ScrollPane.ScrollBarPolicy.AS_NEEDED );
		controller.anchorPaneVBox.setStyle("-fx-background-color : -fx-quarch-color-002;");
		controller.anchorPaneVBox.setSpacing(1);
		
		addedOK = tabPane.getTabs().add(controller.tabRecording);
		// initTab receives this pane and the expand and collapse positions, 0.15 and 0.0 as passed
		// from the constructor.
		controller.initTab(getVirtualDevice(), tabToggleGroup, tabDivider, tabPane, controller.tabRecording, this, expandPos, collapsePos);
		
		controller.setChartWindowController(chartWindowController);
		
		return addedOK;
	}
	
	/**
	 * Load the UI and add custom fields to it.
	 */
	private void init() {
		
		controller = this.uiRef;
		// Without a live connection no controls are built, and the control fields stay null.
		if(isLiveConnection()) {
			initLiveConnection();
		}
				
		setStyles();
	}
	
	/**
	 * Fills the trigger lists from XML first, so the choice box controls created below read their
	 * starting values from populated boxes. Then it builds the toolbar clone, the sampling
	 * controls, the trigger and record controls and the optional PAM panes, in the order they
	 * appear.
	 */
	private void initLiveConnection() {
			
		initFromXML();
		
		VirtualDevice virtDevice = getVirtualDevice();
				
		// clone of the chart window record/stop controls.
		
		ChartWindowGardaNix recordToolbar = chartWindowController.getChartWindowGardaNix();
		
		RecordCloneSetup recordSetup = new RecordCloneSetup();
		recordSetup.recordButtonWidth = 40;
		recordSetup.recordButtonHeight = 40;
		recordSetup.stateButtonWidth = 85;
		// The state button takes the record button's height so both buttons line up in the cloned
		// toolbar.
		recordSetup.stateButtonHeight = recordSetup.recordButtonHeight;
	
		chartWindowGardaNixClone = new ChartWindowGardaNixClone(recordToolbar, recordSetup);
		
		controller.recordingVBox.setSpacing(5);
		
		// fill the padding for the Recording Tab...
		double paddingTop = 5.0;
		double paddingRight = 10.0;
		double paddingBottom = 0.0;
		double paddingLeft = 10.0;
		controller.recordingVBox.setPadding(new Insets(paddingTop, paddingRight, paddingBottom, paddingLeft));
		// Only the clone's HBox is placed in the tab; the clone object is kept so controlsDisable
		// can change its state.
		controller.recordingVBox.getChildren().add(chartWindowGardaNixClone.getRecordHBox());
		
		initLiveConnection_sampleAveraging();
		
		// Spinner range is 0 to 100 and starts at 10, matching the bounds passed to SpinnerControl
		// below.
		SpinnerValueFactory<Integer> spinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, 10);
		
		controller.preTriggerSpin.getEditor().setTextFormatter(new AlphaNumericTextFormatter());
		controller.preTriggerSpin.setValueFactory(spinnerValueFactory);
		controller.preTriggerSpin.setEditable(true);
		
		boolean isEditable = false;
		this.preTriggerSpinnerControl = new SpinnerControl(virtDevice, controller.preTriggerSpin, 0, 100, 10, isEditable, null,  "record:trigger:pre?", "record:trigger:pre", true, true);
		
		// The maximum-time option starts unchecked, so its text field and units stay disabled
		// until the checkbox listener enables them.
		controller.cbSetMaxRecordingTime.setSelected(false);
		controller.tfRecordingTime.setDisable(true);
		controller.cbMaxRecordingTimeUnits.setDisable(true);
		controller.cbMaxRecordingTimeUnits.getItems().addAll("SECONDS", "MINUTES", "HOURS");
		controller.cbMaxRecordingTimeUnits.getSelectionModel().select("SECONDS");
		
		recordingDuration = new RecordingDuration(recordToolbar);
		
		boolean populateIfInitiallyEmpty = false;
		boolean isPollEnabled = true;
		boolean isActionEnabled = true;
		
		// Starting value is whatever the box holds after initFromXML; the box is not filled from
		// the device when empty, but polling and actions are on.
		this.triggerSourceChoiceBoxControl = new ChoiceBoxControl(virtDevice, controller.recordTriggerSelectorCB, controller.recordTriggerSelectorCB.getValue(),  "record:trigger:MODE?", "record:trigger:MODE", populateIfInitiallyEmpty, isPollEnabled, isActionEnabled);
		
		this.triggerTypeChoiceBoxControl = new ChoiceBoxControl(virtDevice, controller.recordTriggerTypeCB, controller.recordTriggerTypeCB.getValue(),  "record:trigger:TYPE?", "record:trigger:TYPE", populateIfInitiallyEmpty, isPollEnabled, isActionEnabled);
		
		// setup record trigger state checkbox control..
		boolean recordTriggerState_initiallySelected = false;
		// Asks the device once for its stream trigger mode. Any reply other than "off", in any
		// case, starts the box checked; a null reply leaves it unchecked.
		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtDevice, "stream mode trigger?");
		String recordTriggerState_response = devResObj.responseString;
		if( recordTriggerState_response != null ) {
			recordTriggerState_initiallySelected = ! recordTriggerState_response.equalsIgnoreCase("off");
		}
		String recordTriggerState_actionCommandChecked = "stream mode trigger on";
		String recordTriggerState_actionCommandUnchecked = "stream mode trigger off";
		// Checking sends "stream mode trigger on" and unchecking sends "stream mode trigger off".
		this.recordTriggerStateCheckboxControl = new CheckBoxControl(virtDevice, controller.recordTriggerStateCB, recordTriggerState_initiallySelected, recordTriggerState_actionCommandChecked, recordTriggerState_actionCommandUnchecked);
		
		recordEnableControl = new RecordEnableControl(chartWindowController, virtDevice, 200);
		controller.anchorPaneVBox.getChildren().add(recordEnableControl.getTiledPane());
		
		// The synthetic channel pane and the shunt editor are added only for PAM devices, and the
		// shunt editor only when the fixture allows external shunt editing.
		if( virtDevice.getIdentity().isPAM() ) {
			syntheticChannelsControl = new SyntheticChannelsControl(virtDevice, false);
			syntheticChannelsControl.loadDefaultFunctionChannels();
			controller.anchorPaneVBox.getChildren().add(syntheticChannelsControl.getTiledPane());
			
			if(virtDevice.getFixture().getFixtureChannels().allowExternalShuntEditing()) {
				fixtureShuntController = new FixtureShuntController(virtDevice);
				shuntEditor = new ShuntEditor(fixtureShuntController);
				controller.anchorPaneVBox.getChildren().add(shuntEditor.getTitledPane());
			}
		}
		
		// Must come after recordEnableControl is created, because addToolTips calls it directly.
		addToolTips();
		
		//build dummy black filler to increase drawing area and new boxes spread out
		VBox vbox = new VBox();
		vbox.setMinHeight(1000);
		vbox.setStyle("-fx-background-color: black;");
		controller.anchorPaneVBox.getChildren().add(vbox);
		
		AnchorPane.setTopAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setRightAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setBottomAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setLeftAnchor(controller.anchorPaneVBox, 10.0);
		
	}
	
	/**
	 * Picks the sample-averaging control from the fixture's multirate group count. With exactly 1
	 * group it builds the multirate control with a 110 pixel pane. With any other count, such as 0
	 * or 2, it builds the single control with an 80 pixel pane and its own poll and action
	 * commands.
	 */
	public void initLiveConnection_sampleAveraging() {
		VirtualDevice virtDevice = getVirtualDevice();
		Fixture fixture = virtDevice.getFixture();
		int multirateGrps = fixture.getFixtureChannels().getMultirateGroups();
		
		isSingleRateControls = true;
		if(multirateGrps == 1) {
			isSingleRateControls = false;
		}
		
		if( isSingleRateControls ) {
			// single rate device: Just show Sampling Time in TitlePane
			controller.sampleAveragingAnchorPane.setPrefHeight(80);
			String pollCommand = "record:averaging?";
			String actionCommand = "record:averaging";
			int maxNumberSampleAveraging = 0;
			boolean defaultToFirstItem = true;
			// The single control polls "record:averaging?" and sets values with
			// "record:averaging"; it defaults to the first list item.
			sampleAveragingControl = new SingleSampleAveragingControl(virtDevice, chartWindowController, controller.sampleAveragingVBox, pollCommand, actionCommand, maxNumberSampleAveraging, defaultToFirstItem);
			((SingleSampleAveragingControl) sampleAveragingControl).buildUI();
		}
		else {
			// Recording Sample Averaging Multirate..
			controller.sampleAveragingAnchorPane.setPrefHeight(110);
			ChartWindowSampleTime chartWindowSampleTime = chartWindowController.getChartWindowSampleTime();
			// The multirate control reuses the chart window sample-time controls, one per rate
			// group, so both views work on the same per-group controls.
			Map<Integer, SingleSampleAveragingControl> multiRateControls = chartWindowSampleTime.getControls();
			
			sampleAveragingControl = new MultiSampleAveragingControl(virtDevice, chartWindowController, controller.sampleAveragingVBox, multiRateControls);
			((MultiSampleAveragingControl) sampleAveragingControl).buildUI();
		}
	}
	
	/**
	 * Scans the triggering features for "RecordTrigger". Its "TriggerOptions" list goes to the
	 * trigger source box and its "TriggerType" list to the trigger type box. If a name repeats,
	 * the later list replaces the earlier one.
	 */
	private void initFromXML() {
		XMLDeviceDefinition xmlDevDef = getVirtualDevice().getXMLDeviceDefinition();
		
		Features triggeringFeatures = xmlDevDef.triggering;
		List<Feature> features = triggeringFeatures.features;
		for( Feature feature : features ) {
			if( feature.getName().equals("RecordTrigger")) {
				List<ParamList> paramLists = feature.getParamList();
				for( ParamList paramList : paramLists ) {
					String name = paramList.getName();
					if( name.equals("TriggerOptions")) {
						List<String> values = paramList.getValueList();
						// FXCollections.observableList wraps the XML value list instead of copying
						// it.
						controller.recordTriggerSelectorCB.setItems(FXCollections.observableList(values));
					}
					if( name.equals("TriggerType")) {
						List<String> values = paramList.getValueList();
						controller.recordTriggerTypeCB.setItems(FXCollections.observableList(values));
					}
				}
			}
		}
	}
	
	private void addListeners() {
		// Enabling the limit turns on the time field and units. The limit counts as set only if
		// the field also holds a number from 1e-6 to 1e6, so checking the box with an empty field
		// reports no limit.
		controller.cbSetMaxRecordingTime.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				controller.tfRecordingTime.setDisable(!newValue);
				controller.cbMaxRecordingTimeUnits.setDisable(!newValue);
				boolean isMaximumRecordingTimeSet = newValue;
				//if the text box does not have a valid number then set isMaximumRecordingTimeSet to false
				TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(1e-6, 1e6);
	        	String value = textFieldValidator.validateUserInput( controller.tfRecordingTime.getText().trim() );
	        	if( value == null ) {
	        		isMaximumRecordingTimeSet = false;
	        	}
	        	recordingDuration.setMaximumRecordingTimeSet(isMaximumRecordingTimeSet);
			}
		});
		
		// Each units change is passed on as the selected string, such as "MINUTES".
		controller.cbMaxRecordingTimeUnits.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection) {
				recordingDuration.setMaximumRecordingsUnits(newSelection);
			}
		});
		
		// On focus loss an invalid entry turns the field's border red and clears the limit flag. A
		// valid entry clears the style, stores the parsed time and sets the flag to true; the
		// checkbox is not consulted here.
		controller.tfRecordingTime.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if( ! newValue ) {
					String value = controller.tfRecordingTime.getText().trim();
					TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(1e-6, 1e6);
					value = textFieldValidator.validateUserInput(value);
					if( value == null ) {
						controller.tfRecordingTime.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
						recordingDuration.setMaximumRecordingTimeSet(false);
						return;
					}
					controller.tfRecordingTime.setStyle(null);
					double maxRecordingTimeS = Double.parseDouble(value);
					recordingDuration.setMaximumRecordingTime(maxRecordingTimeS);
					recordingDuration.setMaximumRecordingTimeSet(true);
				}
			}
		});
		
		// Pressing ENTER runs the same validation and update as losing focus, so the value takes
		// effect without leaving the field.
		controller.tfRecordingTime.setOnKeyReleased(new EventHandler<KeyEvent>() {
		    @Override
		    public void handle(KeyEvent event) {
		        if( event.getCode() == KeyCode.ENTER ) {
		        	String value = controller.tfRecordingTime.getText().trim();
		        	TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(1e-6, 1e6);
		        	value = textFieldValidator.validateUserInput(value);
		        	if( value == null ) {
		        		controller.tfRecordingTime.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
		        		recordingDuration.setMaximumRecordingTimeSet(false);
		        		return;
		        	}
					controller.tfRecordingTime.setStyle(null);
		        	double maxRecordingTimeS = Double.parseDouble(value);
		        	recordingDuration.setMaximumRecordingTime(maxRecordingTimeS);
		        	recordingDuration.setMaximumRecordingTimeSet(true);
		        }
		    }
		});
		
		// Fixture changes go through FixtureChangeHandler to fixtureChange, and device property
		// changes go to the device state poller's listener.
		FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
		getVirtualDevice().getFixture().addListener(fixtureChangeHandler);
		
		DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
		getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);
	} //addListeners
	
	public void addToolTips() {
		recordEnableControl.addToolTips();
	}
	
	public Tab getTabRecording() {
		return controller.tabRecording;
	}
	
	public RecordingTabPaneUI getController() { return this.controller; }

	public SampleAveragingControl getSampleAveragingControl() {
		return sampleAveragingControl;
	}
	
	public RecordEnableControl getRecordEnableControl() {
		return recordEnableControl;
	}

	public SyntheticChannelsControl getSyntheticChannelsControl() {
		return syntheticChannelsControl;
	}
	
	public boolean isSingleRateControls() {
		return isSingleRateControls;
	}
	
	@Override
	public void addToContainer(Pane container) {
		
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
		
	}
	
	/**
	 * Fires a synthetic channel entry event to the listeners registered in the constructor, when
	 * the control exists.
	 */
	public void notifyListeners() {
		if( syntheticChannelsControl != null ) syntheticChannelsControl.fireSyntheticChannelEntryEvent();
	}
	
	/**
	 * Called on each stream-running change. It passes the flag to the averaging control and
	 * recordingDuration, disables the averaging control while running, and queues the toolbar
	 * clone's state change on the FX thread.
	 */
	private void changedStreamRunning(boolean isStreamRunning) 
	{
		sampleAveragingControl.setRecording(isStreamRunning);

		final boolean disable = isStreamRunning? true:false;
		
		sampleAveragingControl.setDisable(disable);
		JavaFXUtilities.runOnFxThread(new Runnable() { public void run() { controlsDisable(EnableType.STREAM, disable); } });
		
		recordingDuration.setRecordingState(isStreamRunning);
		
		// On start it first adds any unlisted selected times to each group's lists, and then
		// matches the combo boxes to the stream header.
		if( isStreamRunning ) {
			storeSampleAveragingTime();
			qisSampleAveraingTimes();
		}
	}

	/**
	 * Update the sample averaging combo boxes to match the sample times of the running stream.
	 */
	private void qisSampleAveraingTimes() {
		// One data group means single rate: that group's period, in microseconds, is formatted and
		// written to the toolbar combo box if it differs. Otherwise, for each fixture group, the
		// first channel record's period in nanoseconds is formatted and compared with that group's
		// combo box. Any change is written to the multirate pop-over combo at the same index.
		StreamSource streamSource = chartWindowController.getStreamSource();
		StreamHeader_V2 streamHeader = streamSource.streamHeader;
		ArrayList<StreamDataGroup_V2> dataGroups = streamHeader.getDataGroups();
		int numDataGroups = dataGroups.size();
		if( numDataGroups == 1 ) { // Single Rate.
			long dt_uS = dataGroups.get(0).getSamplePeriod();
			SingleSampleAveragingControl singleSampleAveragingControl = (SingleSampleAveragingControl) sampleAveragingControl.singleSampleAveragingControl(0);
			RecordingStreamSampling recordingStreamSampling = singleSampleAveragingControl.getRecordingStreamSampling();
			int numDecimalPlaces = recordingStreamSampling.getSampleAveraging().getNumberDecimalPlaces();
			// Formatting uses the decimal places of that control's sampling settings, so the text
			// can match the combo box entries exactly.
			String sampleAveraging = Utilities.timeHumanReadable(dt_uS, "uS", numDecimalPlaces);
			SampleAveragingComboBox toolbarSampleAveragingComboBox = singleSampleAveragingControl.getToolbarSampleAveragingComboBox();
			String comboBoxValue = toolbarSampleAveragingComboBox.getValue();
			if( ! sampleAveraging.equals(comboBoxValue) ) {
				toolbarSampleAveragingComboBox.setValue(sampleAveraging);
			}
		}
		else { // Multi-Rate.
			VirtualDevice virtualDevice = getVirtualDevice();
			Fixture fixture = virtualDevice.getFixture();
			int numRateGroups = fixture.getFixtureGroups().numberGroups();
			for (int rateGroup = 0; rateGroup < numRateGroups; ++rateGroup) {
				ArrayList<ChannelInfoRecord> groupCIRs = (ArrayList<ChannelInfoRecord>) streamHeader.getDetailsList(rateGroup);
				// Groups with no channel records in the stream header are skipped, so their combo
				// boxes keep their values.
				if( groupCIRs.isEmpty() == false ) {
					ChannelInfoRecord cir0 = groupCIRs.get(0);
					long dt_nS = cir0.getSampleTime_nS();
					SingleSampleAveragingControl singleSampleAveragingControl = (SingleSampleAveragingControl) sampleAveragingControl.singleSampleAveragingControl(rateGroup);
					RecordingStreamSampling recordingStreamSampling = singleSampleAveragingControl.getRecordingStreamSampling();
					int numDecimalPlaces = recordingStreamSampling.getSampleAveraging().getNumberDecimalPlaces();
					String sampleAveraging = Utilities.timeHumanReadable(dt_nS, "nS", numDecimalPlaces);
					SampleAveragingComboBox sampleAveragingComboBox = singleSampleAveragingControl.getSampleAveragingComboBox();
					String comboBoxValue = sampleAveragingComboBox.getValue();
					if( ! sampleAveraging.equals(comboBoxValue) ) {
						ChartWindowSampleTime chartWindowSampleTime = chartWindowController.getChartWindowSampleTime();
						MultiratePopOver multiratePopOver = chartWindowSampleTime.getMultiratePopOver();
						List<ComboBox<String>> combos = multiratePopOver.comboBoxes();
						// Relies on the pop-over's combo list being in rate-group order, so index
						// rateGroup is the matching box.
						combos.get(rateGroup).setValue(sampleAveraging);
					}
				}
			}
		}
	}

	/**
	 * Runs the per-group store for every fixture rate group, from 0 to numberGroups() - 1.
	 */
	private void storeSampleAveragingTime() {
		VirtualDevice virtualDevice = getVirtualDevice();
		Fixture fixture = virtualDevice.getFixture();
		int numRateGroups = fixture.getFixtureGroups().numberGroups();
		for (int rateGroup = 0; rateGroup < numRateGroups; ++rateGroup) {
			storeSampleAveragingTime(rateGroup);
		}
	}

	/**
	 * Search the sample time drop down list and add the selected time to the end of it if it is not there.
	 */
	private void storeSampleAveragingTime(int rateGroup) {
		
		SingleSampleAveragingControl singleSampleAveragingControl = (SingleSampleAveragingControl) sampleAveragingControl.singleSampleAveragingControl(rateGroup);
		
		SampleAveragingComboBox sampleAveragingComboBox = singleSampleAveragingControl.getSampleAveragingComboBox();
		ComboBox<String> comboBox = sampleAveragingComboBox.getComboBox();
		String sampleAveragingTime = comboBox.getSelectionModel().getSelectedItem();
		
		SampleAveragingComboBox toolbarSampleAveragingComboBox = singleSampleAveragingControl.getToolbarSampleAveragingComboBox();
		ComboBox<String> toolbarComboBox = toolbarSampleAveragingComboBox.getComboBox();
		
		ObservableList<String> stockSampleTimes = comboBox.getItems();
		
		boolean isStockTime = false;
		for( int i = 0; i < stockSampleTimes.size(); ++i ) {
			String stockSampleTime = stockSampleTimes.get(i);
			if( stockSampleTime.equalsIgnoreCase(sampleAveragingTime)) {
				isStockTime = true;
				break;
			}
		}
		
		if( isStockTime == false) {
			// if the stream sample time is not in the list then add it to the end of the list
			
			comboBox.getItems().add(sampleAveragingTime);
			toolbarComboBox.getItems().add(sampleAveragingTime);
		}
	}
	
	private void deviceChange(DeviceProperties devProps) 
	{
		VirtualDevice virtualDevice = getVirtualDevice();
		Fixture fixture = virtualDevice.getFixture();
	}
	
	/**
	 * PPM_PAM and PAM devices take the PAM path. A plain PPM device goes to the PPM handler, and
	 * any other device type is ignored.
	 */
	public void fixtureChange(Fixture fixChange) 
	{
		boolean isPPM_Plus = getVirtualDevice().getIdentity().isPPM_PAM();
		boolean isPPM = getVirtualDevice().getIdentity().isPPM();
		boolean isPAM = getVirtualDevice().getIdentity().isPAM();
		
		if( (isPPM_Plus == true) || (isPAM == true) ) {
			changedSimple_PAM(fixChange);
		}
		else if( isPPM == true ) {
			changedSimple_PPM(fixChange);
		}
	}
	
	private void changedSimple_PPM(Fixture fixChange) {
	}
	
	private void changedSimple_PAM(Fixture fixChange)
	{
		// Controls are disabled while the fixture reports no valid connection and enabled again
		// when it does.
		final boolean disable = fixChange.getFixtureProperties().isValidConnection() ? false:true;
		
		JavaFXUtilities.runOnFxThread(new Runnable() { public void run() { controlsDisable(EnableType.FIXTURE, disable); } });
		// The averaging reset runs right away, while the disabling is queued for the FX thread.
		setToDefaultState_SampleAveraging_hw_only();
	}
	
	private void setStyles() {
		
	}
	
	@Override
	public String getUserData() {
		// Returns the tab's user data cast to String.
		return (String) controller.tabRecording.getUserData();
	}
	
	@Override
	public void setDefaultIndex(int idx) {
		
	}

	@Override
	public int getDefaultIndex() {
		// Returns -1 whatever setDefaultIndex received.
		return -1;
	}
	
	@Override
	public void setVisible(boolean visible) {
		
	}
	
	/**
	 * FIXTURE changes disable or enable the toolbar clone, the averaging control and the shunt
	 * editor, and remap the clone's state. STREAM changes only remap the state and set the shunt
	 * editor; here the averaging control is handled by changedStreamRunning.
	 */
	@Override
	public void controlsDisable(EnableType enableType, boolean disable) {
		if( enableType == EnableType.FIXTURE ) {
			chartWindowGardaNixClone.setDisable(disable);
			sampleAveragingControl.setDisable(disable);
			// states 0 and 3 map to 2, every other state maps to 0
			int toggleButtonDesiredState = 0;
			int toggleButtonState = chartWindowGardaNixClone.getState();
			if( (toggleButtonState == 0) || (toggleButtonState == 3) ) {
				toggleButtonDesiredState = 2;
			}
			chartWindowGardaNixClone.setState(toggleButtonDesiredState);
			if(shuntEditor != null) {
				shuntEditor.toggleControlsDisabled(disable);
			}
		}
		else if( enableType == EnableType.STREAM ) {
			// Same mapping as the fixture case: state 3 becomes 2, and state 1 becomes 0.
			int toggleButtonState = chartWindowGardaNixClone.getState();
			
			int toggleButtonDesiredState = 0;
			if( (toggleButtonState == 0) || (toggleButtonState == 3) ) {
				toggleButtonDesiredState = 2;
			}
			
			chartWindowGardaNixClone.setState(toggleButtonDesiredState);
			if(shuntEditor != null) {
				shuntEditor.toggleControlsDisabled(disable);
			}
		}
	}
	
	/**
	 * 
	 * Reset all controls in this tab to default state.
	 * 
	 */
	@Override
	public void setToDefaultState() {
		// Restores sample averaging, then sets pre-trigger to 0, the trigger source to "MANUAL"
		// and the trigger type to "EDGE", and reinitialises the record enable control.
		setToDefaultState_SampleAveraging();
		preTriggerSpinnerControl.setValue(0);
		triggerSourceChoiceBoxControl.getChoiceBox().setValue("MANUAL");
		triggerTypeChoiceBoxControl.getChoiceBox().setValue("EDGE");
		recordEnableControl.initialise();
	}
	
	/**
	 * Selects each control's initial averaging value from its RecordingStreamSampling, either on
	 * the single control or on each entry of the multirate control's map.
	 */
	private void setToDefaultState_SampleAveraging() {
		SingleSampleAveragingControl singleControl;
		if( sampleAveragingControl instanceof SingleSampleAveragingControl ) {
			singleControl = (SingleSampleAveragingControl) sampleAveragingControl;
			String initialSampleAveraging = singleControl.getRecordingStreamSampling().sampleAveraging();
			singleControl.getSampleAveragingComboBox().getComboBox().getSelectionModel().select(initialSampleAveraging);
		}
		else {
			MultiSampleAveragingControl multipleControl = (MultiSampleAveragingControl) sampleAveragingControl;
			Map<Integer, SingleSampleAveragingControl> controls = multipleControl.getControls();
			Iterator<Map.Entry<Integer, SingleSampleAveragingControl>> it = controls.entrySet().iterator();
			while( it.hasNext() ) {
		        Map.Entry<Integer, SingleSampleAveragingControl> entry = it.next();
		        singleControl = entry.getValue();
		        String initialSampleAveraging = singleControl.getRecordingStreamSampling().sampleAveraging();
				singleControl.getSampleAveragingComboBox().getComboBox().getSelectionModel().select(initialSampleAveraging);
			}
		}
	}
	
	/**
	 * Same walk as setToDefaultState_SampleAveraging, but it selects the sampleAveraging_hw_only
	 * value; fixture changes call it.
	 */
	private void setToDefaultState_SampleAveraging_hw_only()
	{
		SingleSampleAveragingControl singleControl;
		if( sampleAveragingControl instanceof SingleSampleAveragingControl ) {
			singleControl = (SingleSampleAveragingControl) sampleAveragingControl;
			String initialSampleAveraging = singleControl.getRecordingStreamSampling().sampleAveraging_hw_only();
			singleControl.getSampleAveragingComboBox().getComboBox().getSelectionModel().select(initialSampleAveraging);
		}
		else {
			MultiSampleAveragingControl multipleControl = (MultiSampleAveragingControl) sampleAveragingControl;
			Map<Integer, SingleSampleAveragingControl> controls = multipleControl.getControls();
			Iterator<Map.Entry<Integer, SingleSampleAveragingControl>> it = controls.entrySet().iterator();
			while( it.hasNext() ) {
		        Map.Entry<Integer, SingleSampleAveragingControl> entry = it.next();
		        singleControl = entry.getValue();
		        String initialSampleAveraging = singleControl.getRecordingStreamSampling().sampleAveraging_hw_only();
				singleControl.getSampleAveragingComboBox().getComboBox().getSelectionModel().select(initialSampleAveraging);
			}
		}
	}
	
	/**
	 * Acts only when the device's valid-connection flag differs from the last value seen. The
	 * stored value starts as false, so the first report of a valid connection calls deviceChange.
	 */
	private class DevicePropertiesHandler implements QChangeListener<DeviceProperties>
	{
		protected boolean isValidConnection;
		
		@Override
		public void changedSimple(DeviceProperties devProps)
		{
			if( devProps.getIsValidConnection() != isValidConnection ) {
				deviceChange(devProps);
				isValidConnection = devProps.getIsValidConnection();
			}
		}
	}
	
	// FX FixtureChangeHandler:
	private class FixtureChangeHandler implements QChangeListener<Fixture>
	{
		@Override
		public void changedSimple(Fixture fixChange) {
			fixtureChange(fixChange);
		}
	}
	
	/**
	 * Rebinds the synthetic channel control to the current virtual device and reloads its default
	 * function channels; does nothing on devices without the control.
	 */
	public void fixtureChangeSyntheticChannelControls(Fixture fixture) {
		if( syntheticChannelsControl != null ) {
			syntheticChannelsControl.setVirtualDevice(getVirtualDevice());
			syntheticChannelsControl.loadDefaultFunctionChannels();
		}
	}
	
	/**
	 * If the fixture allows shunt editing, an existing editor is refreshed, or else a new
	 * controller and editor are built and their pane added. If editing is not allowed, an existing
	 * editor's pane is removed.
	 */
	public void fixtureChangeShuntControls(Fixture fixture) {
		if(fixture.getFixtureChannels().allowExternalShuntEditing()) {
			if(shuntEditor != null) {
				fixtureShuntController.refreshState(getVirtualDevice());
			}
			else {
				fixtureShuntController = new FixtureShuntController(getVirtualDevice());
				shuntEditor = new ShuntEditor(fixtureShuntController);
				controller.anchorPaneVBox.getChildren().add(shuntEditor.getTitledPane());
			}
		}
		else if(shuntEditor != null){
			// Clearing both references means a later fixture that allows editing takes the create
			// path again.
			controller.anchorPaneVBox.getChildren().remove(shuntEditor.getTitledPane());
			shuntEditor = null;
			fixtureShuntController = null;
		}
	}
	
}
