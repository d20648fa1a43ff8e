/*
 * Builds and runs the Patterns tab of a chart window for one virtual device. The constructor puts
 * the UI controller's pane into a named tab and, for a live device, reads trigger options and
 * supply channels from the device's XML definition. It then binds the repeat and trigger controls
 * to device commands and adds one pattern table per physical supply channel. It also creates a run
 * handler and a pattern overlay on the chart pane. Device state changes for output voltages and
 * limits update that overlay's per-channel data, and the toolbar start/stop button locks save and
 * load while it is selected. The raw command helpers build command strings and send them through
 * one shared ExecuteCommand.
 */
package application.chartWindow.tabPanes;

import RenlaTra.CmdStruct;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.ChoiceBoxControlWithFilter;
import application.chartWindow.tabPanes.controls.PatternTableControl;
import application.chartWindow.tabPanes.controls.SpinnerControl;

import deviceUI.DeviceUIBase;
import deviceUI.UIBaseIF;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Features;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.ParamList;
import zenteRix.deviceXML.Supply;
import zenteRix.deviceXML.XMLDeviceDefinition;
import zenteRix.virtualDevice.VirtualDevice;
import zenteRix.virtualDevice.VirtualDeviceStateChange;

/**
 * Besides being a tab, this object is also a device-state listener and a Boolean change listener;
 * the constructor registers it as the latter on the toolbar start/stop button's selected property.
 */
public class PatternsTabPane extends DeviceUIBase<PatternsTabPaneUI> implements UIBaseIF, IFTabPane, VirtualDeviceStateChange, ChangeListener<Boolean> {

	protected ChartWindowController chartWindowController;
	protected PatternsTabPaneUI controller;
	protected PatternRunHandler patternRunHandler;
	protected PatternTables patternTables;
	protected PatternDisplay patternDisplay;
	/**
	 * Last output voltages and output limits in millivolts, as set by stateChange; they keep their
	 * previous value when no matching key arrives.
	 */
	protected int v3Output_mV;
	protected int v5Output_mV;
	protected int v12Output_mV;
	protected int v3OutputLimit_mV;
	protected int v5OutputLimit_mV;
	protected int v12OutputLimit_mV;
	private ChoiceBoxControlWithFilter repeatModeChoiceBoxControl;
	private SpinnerControl repeatCountSpinnerControl;
	private ChoiceBoxControlWithFilter triggerSourceChoiceBoxControl;
	private ChoiceBoxControl triggerTypeChoiceBoxControl;
	/**
	 * Filled by initFromXML with one entry per supply channel whose XML type is "Physical"; it
	 * stays null when the connection is not live.
	 */
	protected List<PatternSupplyChannel> patternSupplyChannels;
	private ExecuteCommand cmdExecutor;
	
	/**
	 * Plain holder for one supply channel's XML data; initFromXML always passes isAlias as false,
	 * and alternateChannel stays "" unless an Alternate channel names this one as its physical
	 * channel.
	 */
	class PatternSupplyChannel {
		public String channel;
		public String type;
		public boolean isAlias;
		public String alternateChannel;
		public String nominalVoltage;
		public String maxVoltage;
		public PatternSupplyChannel(String channel, String type, boolean isAlias, String alternateChannel, 
										String nominalVoltage, String maxVoltage) {
			this.channel = channel;
			this.type = type;
			this.isAlias = isAlias;
			this.alternateChannel = alternateChannel;
			this.nominalVoltage = nominalVoltage;
			this.maxVoltage = maxVoltage;			
		}
	}
		
	
	/**
	 * Order matters here: the tab must have its content before init and addToTabPane use it, and
	 * addListeners must follow init because it reads the trigger-source control that
	 * initLiveConnection creates.
	 */
	public PatternsTabPane(ChartWindowController chartWindowController, 
			VirtualDevice virtualDevice) {
	
		super(virtualDevice, PatternsTabPaneUI.class.getSimpleName());
		this.chartWindowController = chartWindowController;
		cmdExecutor = new ExecuteCommand(virtualDevice);
		
		//Get our UI controller for the device UI
		controller = uiRef;
		
		// The tab object comes from the chart window by its name, and the UI's anchor pane becomes
		// its content.
		controller.tabPatterns = chartWindowController.getLHSTabByName("tabPatterns");
		controller.tabPatterns.setContent(controller.tabAnchorPane);
		
		init();
		
		// 0.15 and 0.0 are handed to initTab as the divider positions for the expanded and
		// collapsed states of this tab.
		addToTabPane(chartWindowController.gettabPaneMain(),
							chartWindowController.gettabPaneToggleGroup(),
							chartWindowController.getspTabDivider(),
							0.15,
							0.0);
		
		// Add the patterns table display to the centre panel
		patternRunHandler = new PatternRunHandler(this);

		// The display is added as a child of the inner chart pane, so the patterns are drawn over
		// the chart; it takes the opacity slider that initLiveConnection sets to a 0..1 range.
		patternDisplay = new PatternDisplay(chartWindowController, this);
		patternDisplay.setOpacitySlider(controller.patternOpacitySlider);
		chartWindowController.getInnerChartWinChartPane().getChildren().add(patternDisplay);
		addListeners();
		controller.setPatternsTabPane(this);

		// After this, stateChange receives device updates and changed receives start/stop toggles.
		virtualDevice.getVirtualDeviceState().addListener(this);
		ToggleButton toolbarStartStopBtn = Globals.chartWindowGardaNix.getBtnStartStop().getButton();
		toolbarStartStopBtn.selectedProperty().addListener(this);
	}
	
	
	/**
	 * Adds the tab to the main tab pane and lets the UI controller hook it into the toggle group
	 * and divider; it returns the result of the list add.
	 */
	private boolean addToTabPane(TabPane tabPane,
										ToggleGroup tabToggleGroup,
									    SplitPane tabDivider,
									    double expandPos,
									    double collapsePos) {
		controller.scrollPane.hbarPolicyProperty().setValue(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		controller.scrollPane.vbarPolicyProperty().setValue(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		boolean addedOK = tabPane.getTabs().add(controller.tabPatterns);
		controller.anchorPaneVBox.setStyle("-fx-background-color : -fx-quarch-color-002;");
		controller.anchorPaneVBox.setSpacing(1);
		controller.initTab(getVirtualDevice(), 
								tabToggleGroup,
								tabDivider, 
								tabPane, 
								controller.tabPatterns, 
								this,
								expandPos, 
								collapsePos);
		controller.setChartWindowController(chartWindowController);
		return addedOK;
	}
	
		
	/**
	 * The controls are set up only for a live connection; otherwise the choice boxes, spinner
	 * controls and pattern tables are not created.
	 */
	private void init() {

		// Get our UI controller
		controller = uiRef;
		
		
    	// Initialise the controls when connected to a live device
	  	if (isLiveConnection() == true) initLiveConnection();
	  	// Make style changes as required
	  	setStyles();
	}
	
	
	/**
	 * initFromXML runs first so that patternSupplyChannels is filled before the table loop below.
	 * The trigger-source items it sets are replaced further down by the fixed "EXTERNAL"/"MANUAL"
	 * list, while the trigger-type items from the XML remain.
	 */
	private void initLiveConnection() {

		initFromXML();
	
		//
		//Configure the opacity slider:
		//
		controller.patternOpacitySlider.setMin(0.0);
		controller.patternOpacitySlider.setMax(1.0);
		controller.patternOpacitySlider.setValue(0.5);
		
		//
		// Pattern repeat mode
		//		
		controller.patternRepeatModeCB.setItems(FXCollections.observableArrayList("ONCE", "COUNT", "CYCLE"));

		// Filters are found by reflection, which only sees public methods, so doNothingMethod and
		// the action filters must stay public and take one String. If the lookup fails, the stack
		// trace is printed and the Method stays null.
		Class<String>[] pollFilterParamTypes = new Class[1];
		pollFilterParamTypes[0] = String.class;
		Method pollFilterMethod = null;
		try
		{
			pollFilterMethod = getClass().getMethod("doNothingMethod", pollFilterParamTypes);
		}
		catch (NoSuchMethodException | SecurityException e)
		{
			e.printStackTrace();
		}
		
		Class<String>[] actionFilterParamTypes = new Class[1];
		actionFilterParamTypes[0] = String.class;		
		Method actionFilterMethod = null;
		try
		{
			actionFilterMethod = getClass().getMethod("literalToCountNumber", actionFilterParamTypes);
		}
		catch (NoSuchMethodException | SecurityException e)
		{
			e.printStackTrace();
		}
		
		VirtualDevice virtualDevice = getVirtualDevice();
		// The repeat-mode box and the count spinner both use PATtern:REPeat. The action filter
		// turns the chosen literal into a count, e.g. "CYCLE" becomes "65535", and the poll
		// response passes through unchanged.
		repeatModeChoiceBoxControl = new ChoiceBoxControlWithFilter(virtualDevice, controller.patternRepeatModeCB, "ONCE", 
				"PATtern:REPeat?", "PATtern:REPeat", false, this, pollFilterMethod, actionFilterMethod, false);
		
		// Pattern repeat count
		SpinnerValueFactory<Integer> valueFactory = 
				  new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 65535, 1);				
		controller.patternRepeatCountSpin.setValueFactory(valueFactory);
		controller.patternRepeatCountSpin.setEditable(true);
		boolean isEditable = true;
		repeatCountSpinnerControl = new SpinnerControl(virtualDevice, controller.patternRepeatCountSpin, 
				1, 65535, 1, isEditable, null, "PATtern:REPeat?", "PATtern:REPeat", true, true);		
		// Reads the device's current repeat count and sets mode, spinner value and spinner
		// enablement from it.
		initialiseRepeatCount();
		
		// Pattern trigger source
		controller.patternTriggerSourceCB.setItems(FXCollections.observableArrayList("EXTERNAL", "MANUAL"));
		// "MANUAL" is the starting choice, which matches initialiseTriggerSourceType disabling the
		// trigger-type box below.
		controller.patternTriggerSourceCB.setValue("MANUAL");

		pollFilterParamTypes = new Class[1];
		pollFilterParamTypes[0] = String.class;
		pollFilterMethod = null;
		try
		{
			pollFilterMethod = getClass().getMethod("doNothingMethod", pollFilterParamTypes);
		}
		catch (NoSuchMethodException | SecurityException e)
		{
			e.printStackTrace();
		}
		
		actionFilterParamTypes = new Class[1];
		actionFilterParamTypes[0] = String.class;		
		actionFilterMethod = null;
		try
		{
			actionFilterMethod = getClass().getMethod("triggerSourceToOnOff", actionFilterParamTypes);
		}
		catch (NoSuchMethodException | SecurityException e)
		{
			e.printStackTrace();
		}
		
		// The trigger source maps to the on/off state of PAT:TRIG:EXT through
		// triggerSourceToOnOff: "EXTERNAL" gives ON and anything else gives OFF.
		triggerSourceChoiceBoxControl = new ChoiceBoxControlWithFilter(virtualDevice, controller.patternTriggerSourceCB, 
			(String)controller.patternTriggerSourceCB.getValue(), 
				"PAT:TRIG:EXT?", "PAT:TRIG:EXT", false, this, pollFilterMethod, actionFilterMethod, false);
		boolean populateIfInitiallyEmpty = false;
		boolean isPollEnabled = true;
		boolean isActionEnabled = true;
		// The trigger-type box is bound without filters, so its text is sent and polled as is; it
		// is not populated when initially empty.
		triggerTypeChoiceBoxControl = new ChoiceBoxControl(virtualDevice, controller.patternTriggerTypeCB, 
				(String)controller.patternTriggerTypeCB.getValue(), "PAT:TRIG:EXT:TYPE?", 
				"PAT:TRIG:EXT:TYPE", populateIfInitiallyEmpty, isPollEnabled, isActionEnabled);

		initialiseTriggerSourceType();
		
		//
		// Pattern tables
		//
		patternTables = new PatternTables(this);
		
		int vBoxWidth = 300;
		int vboxHeight = 200;
		boolean initiallyExpanded = false;
		
		// Each table starts collapsed at 300 by 200 and is keyed by channel name in patternTables.
		for(PatternSupplyChannel patternSupplyChannel : patternSupplyChannels) {
			if(patternSupplyChannel.type.equals("Physical")) {
				PatternTableControl patternTableControl = new PatternTableControl(this,
						patternSupplyChannel.channel, patternSupplyChannel.type, 
						patternSupplyChannel.isAlias, patternSupplyChannel.alternateChannel,
						vBoxWidth, vboxHeight, initiallyExpanded);
				patternTables.addPatternTable(patternSupplyChannel.channel, patternTableControl);
			}
		}
		
		// Pass the pattern tables to the anchor pane; each pattern table is just a pane
		Iterator<Map.Entry<String, PatternTableControl>> it = patternTables.getPatternTables().entrySet().iterator();
		while (it.hasNext()) {
			controller.anchorPaneVBox.getChildren().add(it.next().getValue().getTiledPane());
		}
		
		addToolTips();
		
		// Add a little visual delineation between the left and right hand sides of the pane
		VBox vbox = new VBox();
		vbox.setMinHeight(1000);
		vbox.setStyle("-fx-background-color: black;");
		controller.anchorPaneVBox.getChildren().add(vbox);
			
		// Anchor the VBox on all sides
		AnchorPane.setTopAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setRightAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setBottomAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setLeftAnchor(controller.anchorPaneVBox, 10.0);
	}
	
	/**
	 * Only features named "PatternTrigger" are read for trigger lists; a later matching param list
	 * overwrites an earlier one's items.
	 */
	private void initFromXML() {

		//
		// Trigger source options and trigger type settings are taken from the XML
		//
		
		// Get device information
		XMLDeviceDefinition xmlDevDef = getVirtualDevice().getXMLDeviceDefinition();
		
		// Get the Pattern Trigger features
		Features triggeringFeatures = xmlDevDef.triggering;
		List<Feature> features = triggeringFeatures.features;
		for(Feature feature : features) {
			if(feature.getName().equals("PatternTrigger")) {
				List<ParamList> paramLists = feature.getParamList();
				for(ParamList paramList: paramLists) {
					String name = paramList .getName();
					// The values for the trigger source pop-up
					if(name .equals("TriggerOptions")) {
						List<String> values = paramList .getValueList();
						controller.patternTriggerSourceCB.setItems(FXCollections.observableList(values));
					}
					// The values for the trigger type pop-up
					if(name .equals("TriggerType")) {
						List<String> values = paramList .getValueList();
						controller.patternTriggerTypeCB.setItems(FXCollections.observableList(values));
					}
				}
			}
		}
		
		//
		// Get supply channel information for the pattern tabs
		// We need information for each physical and alternate channel
		
		List<String[]> supplChannelXMLInfos = new ArrayList<String[]>();
		patternSupplyChannels = new ArrayList<PatternSupplyChannel>();
		
		Supply supply = xmlDevDef.supply;
		List<Channel> supplyChannels = supply.getSupplyChannels();
		for(Channel supplyChannel: supplyChannels) {
			String[] supplChannelXMLInfo = new String[] {null, null, null, null, null};
			String channelName = supplyChannel.getName();
			supplChannelXMLInfo[0] = channelName;
			
			// isAlternate is only set when the Type param is seen, so PhysicalChannel is recorded
			// only if it comes after Type in the param list.
			boolean isAlternate = false;
			List<Param> params = supplyChannel.getParam();
			for(Param param: params) {

				// Channel type eg. "Physical" or "Alternate"
				if(param.getName().equals("Type")) {
					String channelType = param.getValue();
					supplChannelXMLInfo[1] = channelType;
					if(channelType.equals("Alternate")) {
						isAlternate = true;
					}
				}
				
				if(param.getName().equals("PhysicalChannel") && isAlternate) {
					// The physical channel corresponding to the alternate
					// eg 1v8 for 1v8Tunable
					supplChannelXMLInfo[2] = param.getValue();
				}

				if(param.getName().equals("NominalVoltage")) {
					// The nominal voltage; 3v3 for 3v3 for instance
					supplChannelXMLInfo[3] = param.getValue();
				}

				if(param.getName().equals("MaxVoltage")) {
					// The maximum allowed voltage
					supplChannelXMLInfo[4] = param.getValue();
				}
			}
			
			supplChannelXMLInfos.add(supplChannelXMLInfo);
		}
		
		// Now create the channel array
		for(String[] supplChannelXMLInfo : supplChannelXMLInfos) {
			// Slot 1 is dereferenced here, so every supply channel needs a Type param. Only
			// Physical channels become PatternSupplyChannel entries.
			if(supplChannelXMLInfo[1].equals("Physical")) {
				PatternSupplyChannel patternSupplyChannel = new PatternSupplyChannel(
						supplChannelXMLInfo[0], supplChannelXMLInfo[1], false, "", 
						supplChannelXMLInfo[3], supplChannelXMLInfo[4]);
				patternSupplyChannels.add(patternSupplyChannel);
			}
		}
		
		// Now go back through the alternate supply channels reviewing what you added previously
		for(String[] supplChannelXMLInfo : supplChannelXMLInfos) {
			if(supplChannelXMLInfo[1].equals("Alternate")) {
				for(PatternSupplyChannel patternSupplyChannel : patternSupplyChannels) {
					if(patternSupplyChannel.channel.equals(supplChannelXMLInfo[2])) {
						patternSupplyChannel.alternateChannel = supplChannelXMLInfo[0];
					}
				}
			}
		}
		
	}
	
	/**
	 * Index 0 (ONCE) forces the spinner to 1 and disables it, and index 1 (COUNT) enables it. Any
	 * other index, including -1 for a cleared selection, takes the CYCLE branch, which sets 65535
	 * and disables the spinner.
	 */
	private void addListeners() {
		
		// For when the repeat mode selection changes
		controller.patternRepeatModeCB.getSelectionModel().selectedIndexProperty().addListener(
				(observable, oldValue, newValue) -> {
					    int selection = newValue.intValue();
					    if(selection == 0) {
					    	// ONCE
					    	controller.patternRepeatCountSpin.getValueFactory().setValue(1);
					    	controller.patternRepeatCountSpin.setDisable(true);
					    }
					    else if(selection == 1) {
					    	// COUNT
					    	controller.patternRepeatCountSpin.setDisable(false);
					    }
					    else {
					    	// CYCLE
					    	controller.patternRepeatCountSpin.getValueFactory().setValue(65535);
					    	controller.patternRepeatCountSpin.setDisable(true);
					    }
					});
		
		// For when the type of trigger source changes
		triggerSourceChoiceBoxControl.getChoiceBox().getSelectionModel().selectedItemProperty().addListener(
				(observable, oldValue, newValue) -> {
					String selection = newValue;
					if(selection.equals("MANUAL")) {
						// If it's a manual trigger, we can't use trigger types
						triggerTypeChoiceBoxControl.getChoiceBox().setDisable(true);
					}
					else if(selection.equals("EXTERNAL")){
						// An external trigger, so we need to set a trigger type
						triggerTypeChoiceBoxControl.getChoiceBox().setDisable(false);
					}
				}
			);

	}
	
	public void addToolTips() {
		controller.patternRunPatternBtn.setTooltip(new Tooltip("Execute the current output pattern"));
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException if the poll reply is not a plain integer. For
	 * example, a reply of 10 selects COUNT, sets the spinner to 10 and enables it.
	 */
	private void initialiseRepeatCount() {
		// Query to initialise the integer
		ExecuteCommand execCmd = new ExecuteCommand(getVirtualDevice());
		String response = execCmd.executePoll("PATtern:REPeat?");
		int responseValue = Integer.parseInt(response);
		if(responseValue == 1) {
			// Queried value is one, set accordingly and disable the repeat count spinner
			controller.patternRepeatModeCB.setValue("ONCE");
			controller.patternRepeatCountSpin.getValueFactory().setValue(1);
			controller.patternRepeatCountSpin.setDisable(true);
		}
		else if(responseValue == 65535){
			// Queried value is max, set accordingly and disable the repeat count spinner
			controller.patternRepeatModeCB.setValue("CYCLE");
			controller.patternRepeatCountSpin.getValueFactory().setValue(65535);
			controller.patternRepeatCountSpin.setDisable(true);			
		}
		else {
			// Queried value is between 1 and max, set accordingly but activate the repeat count spinner
			controller.patternRepeatModeCB.setValue("COUNT");
			controller.patternRepeatCountSpin.getValueFactory().setValue(responseValue);
			controller.patternRepeatCountSpin.setDisable(false);
		}
	}
	
	private void initialiseTriggerSourceType() {
		// Initialise trigger source type
		triggerTypeChoiceBoxControl.getChoiceBox().setDisable(true);
	}
		
	/**
	 * Gives all four run and stop buttons the same minimum and preferred size of 100 by 40.
	 */
	private void initialiseRunButtons() {
		double buttonWidth = 100;
		double buttonHeight = 40;
		controller.patternRunPatternBtn.setMinWidth(buttonWidth);
		controller.patternRunPatternBtn.setPrefWidth(buttonWidth);
		controller.patternRunPatternBtn.setMinHeight(buttonHeight);
		controller.patternRunPatternBtn.setPrefHeight(buttonHeight);
		controller.patternStoppedBtn.setMinWidth(buttonWidth);
		controller.patternStoppedBtn.setPrefWidth(buttonWidth);
		controller.patternStoppedBtn.setMinHeight(buttonHeight);
		controller.patternStoppedBtn.setPrefHeight(buttonHeight);
		controller.patternStopAtEndBtn.setMinWidth(buttonWidth);
		controller.patternStopAtEndBtn.setPrefWidth(buttonWidth);
		controller.patternStopAtEndBtn.setMinHeight(buttonHeight);
		controller.patternStopAtEndBtn.setPrefHeight(buttonHeight);
		controller.patternStopNowBtn.setMinWidth(buttonWidth);
		controller.patternStopNowBtn.setPrefWidth(buttonWidth);
		controller.patternStopNowBtn.setMinHeight(buttonHeight);
		controller.patternStopNowBtn.setPrefHeight(buttonHeight);
	}

	/**
	 * Identity filter used for polls, so device replies reach the choice box unchanged.
	 */
	public String doNothingMethod(String input) {
		return input;
	}	

	/**
	 * Inverse of literalToCountNumber: "1" gives ONCE, "65535" gives CYCLE, and any other string,
	 * such as "0" or "12", gives COUNT.
	 */
	public String countNumberToLiteral(String countNumber) {
		// Swap a number for the literal
		String literal;
		if (countNumber.equals("1"))
		{
			literal = "ONCE";
		}
		else
		{
			if (countNumber.equals("65535"))
			{
				literal = "CYCLE";				
			}
			else
			{
				literal = "COUNT";
			}
		}
		return literal;
	}

	/**
	 * For any literal other than ONCE or CYCLE, the current spinner value is sent; e.g. COUNT with
	 * the spinner at 12 returns "12".
	 */
	public String literalToCountNumber(String literal) {
		// Swap the literal for a number
		String count;
		if (literal.equals("ONCE"))
		{
			count = "1";
		}
		else
		{
			if (literal.equals("CYCLE"))
			{
				count = "65535";				
			}
			else
			{
				count = String.valueOf(controller.patternRepeatCountSpin.getValue());
			}
		}
		return count;
	}
	
	/**
	 * Only the exact string "EXTERNAL" maps to "ON"; "MANUAL" and any other value map to "OFF".
	 */
	public String triggerSourceToOnOff(String selection)
	{
		String retVal;
		if(selection.equals("EXTERNAL"))
		{
			retVal = "ON";
		}
		else
		{
			retVal = "OFF";
		}
		return retVal;
	}
	
    public ChartWindowController getChartWindowController() {
        return chartWindowController;
    }
    
    public Tab getTabPatterns() {
      return controller.tabPatterns;
    }

	public PatternsTabPaneUI getController() {
		return controller;
	}

	public PatternDisplay getPatternDisplay() {
		return patternDisplay;
	}
	
	public void setOpacitySlider(Slider opacitySlider) {
		patternDisplay.setOpacitySlider(opacitySlider);
	}
	
	public PatternTables getPatternTables() {
		return patternTables;
	}
	
	/**
	 * Both container overloads do nothing; this pane is placed through addToTabPane instead.
	 */
	@Override
	public void addToContainer(Pane container) {

	}
	
	@Override
	public void addToContainer(ToolBar toolBar) {

	}
	
	// #################
	// VDHW raw commands
	// #################
	//

	public String cmdPatternAdd(String channelName, String pattern) {
		// The pattern text is appended after one space without checks, e.g. channel "3v3" gives
		// "SIGnal:3v3:PATtern:ADD " followed by the pattern. The reply comes back unchanged.
		String command = "SIGnal:" + channelName + ":PATtern:ADD " + pattern;
		String response = cmdExecutor.executeAction(command);
		return response;
	}
	
	/**
	 * The index string is sent as given; it is not checked against the table's row count here.
	 */
	public String cmdPatternDelete(String channelName, String index) {
		String command = "SIGnal:" + channelName + ":PATtern:DELete " + index;
		String response = cmdExecutor.executeAction(command);
		return response;
	}
	
	/**
	 * The option string is sent as given after "RUN:PATtern ".
	 */
	public String cmdRunPattern(String option) {
		String command = "RUN:PATtern " + option;
		String response = cmdExecutor.executeAction(command);
		return response;
	}
	
	/**
	 * Clears all pattern entries for the named channel on the device in one command.
	 */
	public String cmdPatternClear(String name) {
		String command = "SIGnal:" + name + ":PATtern:CLEAR";
		String response = cmdExecutor.executeAction(command);
		return response;
	}

	/**
	 * The query is sent through the same executeAction path as the commands above.
	 */
	public String cmdGetRunPattern() {
		String command = "RUN:PATtern?";
		String response = cmdExecutor.executeAction(command);
		return response;
	}
	
	/**
	 * Copies each line of the command's response list into an array in the same order; no reply
	 * lines give an empty array.
	 */
	public String[] cmdPatternDump(String name) {
		String command = "SIGnal:" + name + ":PATtern:DUMP";
		CmdStruct cmd = cmdExecutor.executeActionWithCmdStruct(command);
		// Return as a string array
		String[] retVal = new String[cmd.response.size()];
		int idx = 0;
		for(String s : cmd.response) {
			retVal[idx++] = s;
		}
		return retVal;
	}
	
	/**
	 * Sends the lower-case short form; true sends "ON" and false sends "OFF".
	 */
	public String cmdSetPatTriggerExt(boolean on) {
		String mode = (on ? "ON" : "OFF");
		String command = "pat:trig:ext " + mode;
		String response = cmdExecutor.executeAction(command);
		return response;
	}
	
	private void setStyles() {


	}

	
	// #############
	// IFTabPane related methods
	// #############
	//
	
	@Override
	public String getUserData() {
		// The tab's user data is cast to String, so a non-String value set elsewhere would throw
		// ClassCastException here.
		return (String)controller.tabPatterns.getUserData();
	}

	@Override
	public void setDefaultIndex(int idx) {
		
	}

	@Override
	public int getDefaultIndex() {
		// -1 reports that this pane has no default index; setDefaultIndex ignores its argument.
		return -1;
	}

	@Override
	public void setVisible(boolean visible) {
		
	}

	@Override
	public void controlsDisable(EnableType enableType, boolean disable) {
		
	}

	/**
	 * Restores the controls from the device: it re-reads the repeat count, sets the trigger source
	 * to MANUAL, disables the trigger type and has every pattern table query the device again.
	 */
	@Override
	public void setToDefaultState() {
		initialiseRepeatCount();
		controller.patternTriggerSourceCB.setValue("MANUAL");
		initialiseTriggerSourceType();
		patternTables.queryDevice();
	}
	
	@Override
	public void stateChange(Object sender, String key, String value) {
		// Changes sent by this object are ignored, so its own updates do not come back to it.
		if(this == sender) return;
		
		// Keys are matched without regard to case, and each value is parsed as whole millivolts; a
		// non-integer value throws. The field is always updated, but the display entry only when
		// the display holds data for that channel name. Output voltages set baseVoltage and limits
		// set maxVoltage.
		if(key.equalsIgnoreCase("sig:3v3:volt?")) {
			// 3v3 output
			int value_mV = Integer.parseInt(value);
			v3Output_mV = value_mV;
			PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("3v3");
			if(patternDisplayData != null) {
				patternDisplayData.baseVoltage = value_mV;
			}
		}
		else if(key.equalsIgnoreCase("sig:5v:volt?")) {
			// 5v output
			int value_mV = Integer.parseInt(value);
			v5Output_mV = value_mV;
			PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("5v");
			if(patternDisplayData != null) {
				patternDisplayData.baseVoltage = value_mV;
			}
		}
		else if(key.equalsIgnoreCase("sig:12v:volt?")) {
			// 12v output
			int value_mV = Integer.parseInt(value);
			v12Output_mV = value_mV;
			PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("12v");
			if(patternDisplayData != null) {
				patternDisplayData.baseVoltage = value_mV;
			}
		}
		else if(key.equalsIgnoreCase("CONFig:OUTput:LIMit:3v3:VOLTage?")) {
			// 3v3 output limit
			int value_mV = Integer.parseInt(value);
			v3OutputLimit_mV = value_mV;
			PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("3v3");
			if(patternDisplayData != null) {
				patternDisplayData.maxVoltage = value_mV;
			}
		}
		else if(key.equalsIgnoreCase("CONFig:OUTput:LIMit:5v:VOLTage?")) {
			// 5v output limit
			int value_mV = Integer.parseInt(value);
			v5OutputLimit_mV = value_mV;
			PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("5v");
			if(patternDisplayData != null) {
				patternDisplayData.maxVoltage = value_mV;
			}
		}
		else if(key.equalsIgnoreCase("CONFig:OUTput:LIMit:12v:VOLTage?")) {
			// 12v output limit
			int value_mV = Integer.parseInt(value);
			v12OutputLimit_mV = value_mV;
			PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("12v");
			if(patternDisplayData != null) {
				patternDisplayData.maxVoltage = value_mV;
			}
		}

	}


	/**
	 * While the start/stop button is selected (newValue true), save and load are disabled, and
	 * they are enabled again when it is deselected.
	 */
	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		boolean disabled = false;
		if(newValue) {
			disabled = true;
		}
		else {
			disabled = false;
		}
		controller.patternSaveBtn.setDisable(disabled);
		controller.patternLoadBtn.setDisable(disabled);
		
	}
}
