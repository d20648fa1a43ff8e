package application.chartWindow.tabPanes.controls;

import application.ChartWindowController;
import application.chartWindow.tabPanes.PatternTables;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.TriggeringTabPane;

import deviceUI.DeviceUIBase;
import deviceUI.DeviceUIBaseIF;
import deviceUI.SimpleVoltageSwitchUI;

import fixtures.Fixture;
import fixtures.FixtureProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.ParamList;
import zenteRix.deviceXML.Supply;
import zenteRix.deviceXML.XMLDeviceDefinition;
import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;
import zenteRix.virtualDevice.VirtualDeviceStateChange;

import src.com.quarch.utils.javafx.JavaFXUtilities;
import src.com.quarch.utils.listeners.QChangeListener;

/**
 * Initialise the Master Power Control TitledPane
 *
 */
public class MasterPowerControl  extends DeviceControl implements VirtualDeviceStateChange
{
	protected TitledPane titledPane;
	protected AnchorPane anchorPane;
	protected VBox anchorPaneVBox;

	protected Label outputEnableLabel;
	protected VoltageSwitchClone voltageSwitchClone;
	
	/**
	 * On a PAM device only the Output Enable controls are built, so the Output Mode and Output
	 * Control fields below stay null.
	 */
	protected Label outputModeLabel;
	protected ChoiceBox<String> outputModeCB;
	protected Label outputControlLabel;
	protected ChoiceBoxControl outputModeChoiceBoxControl;
	protected Button nominalOutputsBtn;
	protected Button zeroOutputsBtn;
	protected ButtonControl nominalButtonControl;
	protected ButtonControl zeroButtonControl;
	

	private ChartWindowController chartWindowController;
	// MasterPowerControl has a reference to every iteration of ChannelControl in the Devices tab
	private Map<String, ChannelControl> channelControls;
	private DeviceSupplyConfig deviceSupplyConfig;

	
	/**
	 * Order matters: build() creates outputModeCB, which initFromXML() fills, and the state and
	 * fixture listeners are added last so no callback reaches a control before it exists.
	 */
	public MasterPowerControl(ChartWindowController chartWindowController, VirtualDevice virtualDevice, Map<String, ChannelControl> channelControls, int vBoxWidth, int vboxHeight)
	{
		super(virtualDevice);
		this.chartWindowController = chartWindowController;
		this.channelControls = channelControls;
		
		// Read series XML stuff
		readXMLDeviceDefinition();
			
		// Construct the UI components
		build(virtualDevice, vBoxWidth, vboxHeight);
		
		// Apply the series XML settings to the UI
		initFromXML();
		
		// Listen for device state changes
		virtualDevice.getVirtualDeviceState().addListener(this);

		
		// add listeners
		addListeners();
	}
	
	private void addListeners()
	{
		// Fixture change property
		FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
		// Handlers are added after build() so they always find the controls in place.
		getVirtualDevice().getFixture().addListener(fixtureChangeHandler);
		
		// Device properties change handler
		DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
		getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);
	}
	
	
	// Handle Fixture changes
	private class FixtureChangeHandler implements QChangeListener<Fixture>
	{
		@Override
		public void changedSimple(Fixture fixChange)
		{	
			fixtureChange(fixChange);
		}
	}
	
	// Handle device property changes
	private class DevicePropertiesHandler implements QChangeListener<DeviceProperties>
	{
		/**
		 * Starts false, so a first update with an invalid connection is ignored and the first
		 * valid one triggers deviceChange().
		 */
		protected boolean isValidConnection;

		@Override
		public void changedSimple(DeviceProperties devProps)
		{
			// Only react when the connection validity changes
			if(devProps.getIsValidConnection() != isValidConnection)
			{
				// Called before the stored flag is updated, so deviceChange() runs once per change
				// of validity, not once per poll.
				deviceChange(devProps);
				isValidConnection = devProps.getIsValidConnection();
			}
		}
	}
	
	
	private void readXMLDeviceDefinition()
	{
		// A fresh config on every call; with no matching features outputModeCheck stays false and
		// outputModes stays empty.
		deviceSupplyConfig = new DeviceSupplyConfig();
		
		XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();
		Supply supply = xmlDevDef.supply;
		List<Feature> features = supply.getFeatures();
		for(Feature feature : features)
		{
			if(feature.getName().equals("PowerControl"))
			{
				List<Param> params = feature.getParam(); // XML param
				
				for(Param param : params)
				{
					if(param.getName().equals("OutputModeCheck"))
					{
						// Boolean.parseBoolean gives true only for "true" in any case; if the
						// param repeats, the last one wins.
						deviceSupplyConfig.outputModeCheck = Boolean.parseBoolean(param.getValue());
					}
				}
			}

			if(feature.getName().equals("OutputModeSwitch"))
			{
				List<ParamList> paramListList = feature.getParamList();
				
				// Ensure that there's only one paramList
				if(!paramListList.isEmpty() && paramListList.size() == 1)
				{
					ParamList paramList = paramListList.get(0);
					String name = paramList.getName(); // Should be "Modes"
					if(name.equals("Modes"))
					{
						List<String> values = paramList.getValuet();
						for(String value : values)
							deviceSupplyConfig.outputModes.add(value);
					}
					
				}
			}
		}
		
	}
	
	// Builds the relevant component set
	// This will differ depending on whether the device is a PPM
	private void build(VirtualDevice virtualDevice, int vBoxWidth, int vboxHeight)
	{
		// This check decides which controls exist; addToolTips() and fixtureChange() branch on it
		// the same way.
		if(virtualDevice.getIdentity().isPPM())
		{
			build_PPM(virtualDevice, vBoxWidth, vboxHeight);
		}
		else
		{
			build_PAM(virtualDevice, vBoxWidth, vboxHeight);
		}
	}
	

	
	private void build_PPM(VirtualDevice virtualDevice, int vBoxWidth, int vboxHeight)
	{
		titledPane = new TitledPane();
		titledPane.setAnimated(false);
		titledPane.setText("Master Power Control");
		
		anchorPane = new AnchorPane();
		anchorPane.setPrefHeight(120);
		anchorPane.setPrefWidth(300);
		
		titledPane.setContent(anchorPane);
		
		// Vertical box to hold the UI controls
		anchorPaneVBox = new VBox();
		anchorPaneVBox.setPrefHeight(vboxHeight);
		anchorPaneVBox.setPrefWidth(vBoxWidth);
		anchorPaneVBox.setSpacing(5);
		// With the left anchor of 10 below, the -10 left padding puts the content at 10 + (-10) =
		// 0 from the left edge; on the right, 10 + 10 = 20.
		anchorPaneVBox.setPadding(new Insets(0, 10.0, 0, -10.0));
		
		// Output Enable
		outputEnableLabel = new Label("Output Enable");
		VoltageSwitchCloneSetup controlSetup = new VoltageSwitchCloneSetup();

		// Scale the switch UI element
		controlSetup.toggleButtonWidth = 40;
		controlSetup.toggleButtonHeight = 40;
		
		// Scale the power symbol
		double imageWidth = controlSetup.toggleButtonWidth * 0.80;
		double imageHeight = controlSetup.toggleButtonHeight * 0.80;
		Image image = new Image(getClass().getResource("/application/icons/ic_power_settings_new_black_18dp.png").toExternalForm(),
				imageWidth, imageHeight, true, true);
		controlSetup.toggleButtonImage = image;
		controlSetup.toggleButtonImageWidth = imageWidth;
		controlSetup.toggleButtonImageHeight = imageHeight;
		
		// Scale the text next to the switch UI element
		controlSetup.toggleStateButtonWidth = 85;
		// The state text button shares the toggle's height of 40 so both sit on one line.
		controlSetup.toggleStateButtonHeight = controlSetup.toggleButtonHeight;
		
		
		// Build the UI
		voltageSwitchClone = new VoltageSwitchClone(getVirtualDevice(), controlSetup);
		HBox outputEnableHBox = voltageSwitchClone.getOutputEnableHBox();
		
		
		
		// Output Mode
		outputModeLabel = new Label("Output Mode");
		outputModeCB = new ChoiceBox<String>();
		int nodeWidth_WideNode = 100;
		outputModeCB.setPrefWidth(nodeWidth_WideNode);
		outputModeCB.setMaxWidth(nodeWidth_WideNode);
		
		boolean populateIfInitiallyEmpty = false;
		boolean isPollEnabled = true;
		boolean isActionEnabled = true;
		// outputModeCB has no items yet at this point, since initFromXML() adds them after
		// build(), so getValue() passes null.
		outputModeChoiceBoxControl = new ChoiceBoxControl(virtualDevice, outputModeCB, outputModeCB.getValue(), "CONFig:OUTput:MODE?", "CONFig:OUTput:MODE", populateIfInitiallyEmpty, isPollEnabled, isActionEnabled);
		// The alert stays off while the first mode is applied (old selection null); the listener
		// turns it on once the mode switches from one value to another.
		outputModeChoiceBoxControl.setShowUserAlert(false);
		
		// Add listener
		outputModeCB.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>()
		{
			@Override
			public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection)
			{
				if(oldSelection != null && newSelection != null)
				{
					// Enables an alert window to show when the user changes the channel.
					// When this could affect the recording panel, pattern panel, and triggering panel
					outputModeChoiceBoxControl.setShowUserAlert(true);
				}
				
				// Updates the displays based on the current output mode
				updateChannelTables(oldSelection, newSelection);
				
				// Update the recording tree
				RecordingTabPane recordingTabPane = (RecordingTabPane) virtualDevice.findUIComponent(RecordingTabPane.class);
				recordingTabPane.getRecordEnableControl().buildTree();
				
				// Update the pattern panel display
				DeviceUIBaseIF uiComponent = virtualDevice.findUIComponent(PatternsTabPane.class);
				PatternsTabPane patternsTabPane = (PatternsTabPane) uiComponent;
				
				if(patternsTabPane != null && newSelection != null)
				{
					PatternTables patternTables = patternsTabPane.getPatternTables();
					
					// First selection: show the pattern table for the new channel
					if(oldSelection == null)
					{
						Map<String, PatternTableControl> patternTablesMap = patternTables.getPatternTables();
						PatternTableControl patternTableControl = patternTablesMap.get(newSelection);
						if(patternTableControl == null)
						{
							// look up the pattern tables using the alternate channel that the fixture provides
							for(Map.Entry<String, PatternTableControl> entry : patternTablesMap.entrySet())
							{
								PatternTableControl patTableControl = entry.getValue();
								if(patTableControl.getAlternateChannel().equalsIgnoreCase(newSelection))
								{
									// make it so that the title pane channel equals the newSelection
									patTableControl.setTitledPaneChannel(newSelection);
									patTableControl.setAlias(true); // set the alias flag
									break;
								}
							}
						}
						else
						{
							patternTableControl.setTitledPaneChannel(newSelection);
						}
					}
					else if(oldSelection != null)
					{
						// check if oldSelection is present in the pattern table, and that the newSelection is not equal to it
						if(!oldSelection.equals(newSelection))
						{
							Map<String, PatternTableControl> patternTablesMap = patternTables.getPatternTables();
							PatternTableControl patternTableControl = patternTablesMap.get(oldSelection);
							if(patternTableControl != null)
							{
								if(patternTableControl.getAlternateChannel().equals(newSelection))
								{
									patternTableControl.setTitledPaneChannel(newSelection);
									patternTableControl.setAlias(true);
								}
							}
							else
							{
								// check if the newSelection is in the map and we can display the pattern table it
								patternTableControl = patternTablesMap.get(newSelection);
								patternTableControl.setTitledPaneChannel(newSelection);
								patternTableControl.setAlias(false);
							}
						}
					}
				}
					
				// Update the triggering panel
				TriggeringTabPane triggerTabPane = (TriggeringTabPane) virtualDevice.findUIComponent(TriggeringTabPane.class);
				if(triggerTabPane != null && newSelection != null)
				{
					triggerTabPane.setVisible(newSelection);
				}
				
				
				
				// Handle Nominal Supply Output
				List<String> newNominalOutputs = new ArrayList<String>();
				// Runs after updateChannelTables() has changed visibility, so the list holds only
				// the newly shown channels, e.g. channel "5V" with nominal 5000 gives
				// "SIGNAL:5V:VOLTAGE 5000".
				for(Map.Entry<String, ChannelControl> entry : channelControls.entrySet())
				{
					String channelName = entry.getKey();
					ChannelControl channelControl = entry.getValue();
					if(channelControl.isVisible())
					{
						String cmd = "SIGNAL:" + channelName + ":VOLTAGE " + channelControl.getNominalVoltage();
						newNominalOutputs.add(cmd);
					}
				}
				
				// Replaces the three default commands set up when the button was created.
				nominalButtonControl.setActionCommands(newNominalOutputs);
				
				// Reset the Output Enable switch
				// Do this based on if the oldSelection and newSelection are the same
				if(oldSelection != null && !oldSelection.equals(newSelection))
					voltageSwitchClone.getToggleButton().setSelected(false);
			}
		});

		// Output Control
		outputControlLabel = new Label("Output Control");
		
		// Nominal Supply Outputs
		List<String> nominalOutputs = new ArrayList<String>();
		// Default commands, used until the first Output Mode selection rebuilds the nominal list.
		nominalOutputs.add("SIGNAL:3V3:VOLTAGE 3300");
		nominalOutputs.add("SIGNAL:5V:VOLTAGE 5000");
		nominalOutputs.add("SIGNAL:12V:VOLTAGE 12000");
		
		// Zero Supply Outputs
		List<String> zeroOutputs = new ArrayList<String>();
		// The zero list is never rebuilt and always covers these three rails.
		zeroOutputs.add("SIGNAL:3V3:VOLTAGE 0");
		zeroOutputs.add("SIGNAL:5V:VOLTAGE 0");
		zeroOutputs.add("SIGNAL:12V:VOLTAGE 0");
		
		// Create the buttons
		nominalOutputsBtn = new Button("Nominal\nOutputs");
		nominalOutputsBtn.setTextAlignment(TextAlignment.CENTER); // Center multi-line text
		nominalButtonControl = new ButtonControl(virtualDevice, nominalOutputsBtn, nominalOutputs);
		
		zeroOutputsBtn = new Button("Zero\nOutputs");
		zeroOutputsBtn.setTextAlignment(TextAlignment.CENTER); // Center multi-line text
		zeroButtonControl = new ButtonControl(virtualDevice, zeroOutputsBtn, zeroOutputs);
		
		nominalOutputsBtn.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				for(Map.Entry<String, ChannelControl> entry : channelControls.entrySet())
				{
					ChannelControl channelControl = entry.getValue();
					
					if(channelControl.isVisible())
					{
						// Set Output Voltage Controls to Nominal and update field
						channelControl.setOutputVoltageToNominal(true);
						
						// Set Device State
						virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "sig:" + channelControl.getChannel() + ":volt?", Integer.toString(channelControl.getNominalVoltage()));
					}
				}
			}
		});
		
		zeroOutputsBtn.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				for(Map.Entry<String, ChannelControl> entry : channelControls.entrySet())
				{
					ChannelControl channelControl = entry.getValue();
					
					if(channelControl.isVisible())
					{
						// Set Output Voltage Controls to Zero and update field
						channelControl.setOutputVoltageToZero(true);
						
						// Set Device State
						virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "sig:" + channelControl.getChannel() + ":volt?", "0");
					}
				}
			}
		});
		
		// Create a horizontal box to put the nominal and zero outputs buttons in on the same line
		HBox outputControlHBox = new HBox();
		outputControlHBox.setPrefWidth(150);
		outputControlHBox.setMaxWidth(150);
		outputControlHBox.setSpacing(5);
		outputControlHBox.getChildren().addAll(nominalOutputsBtn, zeroOutputsBtn);

		// Add UI elements to the vertical box
		// This determines the order of appearance in the vertical box
		anchorPaneVBox.getChildren().addAll(outputEnableLabel, outputEnableHBox,
				outputModeLabel, outputModeCB,
				outputControlLabel, outputControlHBox);
		
		// Set vertical box to be the content of the anchorPane
		anchorPane.getChildren().add(anchorPaneVBox);
		
		// JavaFX resizing to keep the vertical box in the same location in the anchorPane with respect to parent element resizing
		AnchorPane.setRightAnchor(anchorPaneVBox, 10.0);
		AnchorPane.setLeftAnchor(anchorPaneVBox, 10.0);
	}
	
	
	
	/**
	 * Same layout numbers as build_PPM but only the Output Enable switch; mode choice and output
	 * buttons are not created.
	 */
	private void build_PAM(VirtualDevice virtualDevice, int vBoxWidth, int vboxHeight)
	{
		titledPane = new TitledPane();
		titledPane.setAnimated(false);
		titledPane.setText("Master Power Control");
		
		anchorPane = new AnchorPane();
		anchorPane.setPrefHeight(120);
		anchorPane.setPrefWidth(300);
		
		titledPane.setContent(anchorPane);
		
		// Vertical box to hold the UI controls
		anchorPaneVBox = new VBox();
		anchorPaneVBox.setPrefHeight(vboxHeight);
		anchorPaneVBox.setPrefWidth(vBoxWidth);
		anchorPaneVBox.setSpacing(5);
		anchorPaneVBox.setPadding(new Insets(0, 10.0, 0, -10.0));
		
		// Output Enable
		outputEnableLabel = new Label("Output Enable");
		VoltageSwitchCloneSetup controlSetup = new VoltageSwitchCloneSetup();

		controlSetup.toggleButtonWidth = 40;
		controlSetup.toggleButtonHeight = 40;
		
		double imageWidth = controlSetup.toggleButtonWidth * 0.80;
		double imageHeight = controlSetup.toggleButtonHeight * 0.80;
		Image image = new Image(getClass().getResource("/application/icons/ic_power_settings_new_black_18dp.png").toExternalForm(),
				imageWidth, imageHeight, true, true);
		controlSetup.toggleButtonImage = image;
		controlSetup.toggleButtonImageWidth = imageWidth;
		controlSetup.toggleButtonImageHeight = imageHeight;
		
		
		controlSetup.toggleStateButtonWidth = 85;
		controlSetup.toggleStateButtonHeight = controlSetup.toggleButtonHeight;
		
		voltageSwitchClone = new VoltageSwitchClone(getVirtualDevice(), controlSetup);
		HBox outputEnableHBox = voltageSwitchClone.getOutputEnableHBox();
		
		
		// Add output enable UI elements to vertical box
		anchorPaneVBox.getChildren().addAll(outputEnableLabel, outputEnableHBox);
		
		// Set vertical box to be the content of the anchorPane
		anchorPane.getChildren().add(anchorPaneVBox);
		
		// JavaFX resizing to keep the vertical box in the same location in the anchorPane with respect to parent element resizing
		AnchorPane.setRightAnchor(anchorPaneVBox, 10.0);
		AnchorPane.setLeftAnchor(anchorPaneVBox, 10.0);
	}
	
	
	// Populate the Output Mode drop down with the values parsed from the XML file
	private void initFromXML()
	{
		for(String outputMode : deviceSupplyConfig.outputModes)
		{
			outputModeCB.getItems().add(outputMode);
		}
		
		if(virtualDevice.getFixture().getFixtureProperties().isValidConnection())
		{
			if(deviceSupplyConfig.outputModeCheck)
			{
			}
		}
		else
		{
			if(virtualDevice.getIdentity().isPPM())
			{
			}
		}
	}
	
	
	public void updateChannelTables(String oldSelection, String newSelection)
	{
		// A first selection or a cleared selection changes no channel visibility.
		if(oldSelection == null)
		{
			return;
		}
		else if(newSelection == null)
		{
			return;
		}
		
		// Handle the Devices tab (Old Selection)
		ChannelControl oldSelectedChannelControl = channelControls.get(oldSelection);
		oldSelectedChannelControl.setVisible(false);
		
		// Handle the Devices tab (New Selection)
		ChannelControl newSelectedChannelControl = channelControls.get(newSelection);
		newSelectedChannelControl.setVisible(true);
	}
	
	
	/**
	 * Must be called after build(); the PAM path touches only the switch because the other PPM
	 * controls do not exist there.
	 */
	public void addToolTips()
	{
		if(virtualDevice.getIdentity().isPPM())
			addToolTips_PPM();
		else
			addToolTips_PAM();
	}
	
	private void addToolTips_PPM()
	{
		// Add tool tips
		voltageSwitchClone.getToggleButton().setTooltip(new Tooltip("Enable all outputs"));

		nominalOutputsBtn.setTooltip(new Tooltip("Set all outputs to their nominal level"));
		zeroOutputsBtn.setTooltip(new Tooltip("Set all outputs to 0mV"));
	}
	
	private void addToolTips_PAM()
	{
		// Add tool tips
		voltageSwitchClone.getToggleButton().setTooltip(new Tooltip("Enable all outputs"));
	}

	
	// Return a reference to the master power control titled pane
	public TitledPane getTiledPane()
	{
		return titledPane;
	}

	
	public ChoiceBoxControl getOutputModeChoiceBoxControl()
	{
		return outputModeChoiceBoxControl;
	}

	
	public String getOutputMode()
	{
		// Returns null while nothing is selected.
		return outputModeChoiceBoxControl.choiceBox.getSelectionModel().getSelectedItem();
	}

	
	public VoltageSwitchClone getVoltageSwitchClone()
	{
		return voltageSwitchClone;
	}

	
	public void setSwitchState(boolean isOn)
	{
		voltageSwitchClone.setSwitchState(isOn);
	}
	
	
	/**
	 * Mode updates from other senders are applied to the choice box only when it has no selection
	 * yet; "5v" and "3v3" are the only values taken, matched ignoring case.
	 */
	@Override
	public void stateChange(Object sender, String key, String value)
	{
		// Only handle events not from this class
		if(this != sender && key.toLowerCase().equals("conf:out:mode?"))
		{
			// The lower-cased value is what goes into the choice box, and the Runnable below
			// captures it.
			String lvalue = value.toLowerCase();
			if(lvalue.equals("5v") || lvalue.equals("3v3"))
			{
				String currentSelection = outputModeChoiceBoxControl.getChoiceBox().getValue();
				if(currentSelection == null)
				{
					//  Sync the JavaFX thread
					JavaFXUtilities.runOnFxThread(new Runnable()
					{
						@Override
						public void run()
						{
							outputModeChoiceBoxControl.getChoiceBox().setValue(lvalue);
						}
					});
				}
				else if(!currentSelection.equals(lvalue))
				{
				}
				
			}
		}
	}
	
	
	// Event handler for device property changes
	private void deviceChange(DeviceProperties devProps)
	{
		getVirtualDevice().getFixture();
	}
	
	
	// Event handler for fixture changes
	public void fixtureChange(Fixture fixChange)
	{

		if(virtualDevice.getIdentity().isPPM())
			changedSimple_PPM(fixChange);
		else
			changedSimple_PAM(fixChange);
		
	}
	
	
	private void changedSimple_PPM(Fixture fixChange)
	{
		FixtureProperties fixProps = fixChange.getFixtureProperties();
		
		// Only a fixture change with a valid connection re-applies the current output mode to the
		// triggering panel.
		if(fixProps.isFixChange() && fixProps.isValidConnection())
		{
			String outputMode = outputModeChoiceBoxControl.getSelectedItem();
			
			// Need to update the triggering panel
			if(outputMode != null)
			{
				TriggeringTabPane triggerTabPane = (TriggeringTabPane) virtualDevice.findUIComponent(TriggeringTabPane.class);
				if(triggerTabPane != null)
				{
					triggerTabPane.setVisible(outputMode);
				}
			}
		}
		
	}
	
	
	// Determine if the Voltage Switch should be enabled or not
	// Power Control
		// 0: Disable and hide the voltage switch.
		// 1: Enable and show the voltage switch.
	private void changedSimple_PAM(Fixture fixChange)
	{	
		
		// Get a reference to the voltage switch
		DeviceUIBase<SimpleVoltageSwitchUI> voltageSwitchUI = virtualDevice.getVSupply().getVoltageSwitchUI();
		
		// Get the power control value from the fixture channels
		int powerControl = fixChange.getFixtureChannels().getPowerControl();
		
		// Any value other than 0 or 1 leaves the switch's enabled and hidden state as it was.
		if(powerControl == 0)
		{
			// Disable and hide the voltage switch UI element
			voltageSwitchUI.setEnabled(false);
			voltageSwitchUI.setHidden(true);
		}
		else if(powerControl == 1)
		{
			// Enable and show the Voltage Switch UI element
			voltageSwitchUI.setEnabled(true);
			voltageSwitchUI.setHidden(false);
		}
	}
	
	
	// ---------------------------------------------------------------------------------
	// -------------------------- Begin - Simple classes ------------------------------
	// ---------------------------------------------------------------------------------
	
	// Supply configuration read from the series XML
	class DeviceSupplyConfig
	{
		/**
		 * Defaults used when the series XML has no PowerControl or OutputModeSwitch feature.
		 */
		public boolean outputModeCheck = false;
		public List<String> outputModes = new ArrayList<String>();
	}
	
	
	// ---------------------------------------------------------------------------------
	// -------------------------- End - Simple classes --------------------------------
	// ---------------------------------------------------------------------------------
	
}
