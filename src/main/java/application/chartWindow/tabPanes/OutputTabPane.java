/*
 * Builds and maintains the Output tab of the chart window. On a live connection it reads the
 * supply channels from the device XML definition and queries the device for the output mode,
 * voltages and limits. From these it creates one ChannelControl per channel plus a
 * MasterPowerControl, stacked in a scrolling VBox. The constructor runs init, then inserts the tab
 * into the main tab pane, then registers listeners for virtual-device state changes, fixture
 * changes and device-property changes. Fixture changes re-read the output mode and refresh the
 * matching channel spinners on the FX thread, and state changes sent by a PatternsTabPane push a
 * new voltage into the named channel. The channelControls and channelProperties maps, keyed by
 * channel name, are shared by these paths and by setToDefaultState and reInitialiseToXML.
 */
package application.chartWindow.tabPanes;

import RenlaTra.DeviceResponseObject;

import application.ChartWindowController;
import application.chartWindow.tabPanes.controls.ChannelControl;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.MasterPowerControl;
import application.chartWindow.tabPanes.controls.SpinnerControl;
import application.chartWindow.tabPanes.controls.VoltageSwitchClone;

import deviceUI.DeviceUIBase;
import deviceUI.UIBaseIF;

import fixtures.Fixture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.Supply;
import zenteRix.deviceXML.XMLDeviceDefinition;
import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;
import zenteRix.virtualDevice.VirtualDeviceStateChange;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.javafx.JavaFXUtilities;
import src.com.quarch.utils.listeners.QChangeListener;

public class OutputTabPane extends DeviceUIBase<OutputTabPaneUI> implements UIBaseIF, IFTabPane, VirtualDeviceStateChange {

	private ChartWindowController chartWindowController;
	/**
	 * UI controller taken from the base class's uiRef; the constructor gives it its tab and
	 * content before init fills the VBox.
	 */
	protected OutputTabPaneUI controller;

	/**
	 * Created only by initLiveConnection, so it stays null unless isLiveConnection() was true
	 * during construction.
	 */
	private MasterPowerControl masterPowerControl;
	/**
	 * Channel name to its control, filled by initFromXML; HashMap iteration order decides the
	 * order the controls are added to the VBox, not the order of the XML channels.
	 */
	private Map<String, ChannelControl> channelControls;
	/**
	 * Per-channel start values (XML nominal voltage, replaced by the device voltage when that
	 * query succeeds, and the limit) that setToDefaultState restores later.
	 */
	private Map<String, ChannelProperties> channelProperties;

	/**
	 * Order matters: the tab must be looked up and given its anchor pane before init fills it, and
	 * the listeners are added last, after the channel controls exist.
	 */
	public OutputTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
		super(virtualDevice, OutputTabPaneUI.class.getSimpleName());
		this.chartWindowController = chartWindowController;
		controller = uiRef;
		controller.tabOutput = chartWindowController.getLHSTabByName("tabOutput");
		controller.tabOutput.setContent(controller.tabAnchorPane);

		init();

		// 0.15 and 0.0 are passed to initTab as the divider positions for the expanded and
		// collapsed tab.
		addToTabPane(chartWindowController.gettabPaneMain(),
				chartWindowController.gettabPaneToggleGroup(),
				chartWindowController.getspTabDivider(),
				0.15, 0.0);

		virtualDevice.getVirtualDeviceState().addListener(this);
		addListeners();
	}

	/**
	 * Returns whether the TabPane's list accepted the tab; initTab and setChartWindowController
	 * are called regardless of that result.
	 */
	private boolean addToTabPane(TabPane tabPane, ToggleGroup tabToggleGroup, SplitPane tabDivider, double expandPos, double collapsePos) {

		controller.scrollPane.hbarPolicyProperty().setValue(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		controller.scrollPane.vbarPolicyProperty().setValue(ScrollPane.ScrollBarPolicy.AS_NEEDED);

		// Set background color of anchorPane to standard-quarch-color-002
		controller.anchorPaneVBox.setStyle("-fx-background-color : -fx-quarch-color-002;");
		controller.anchorPaneVBox.setSpacing(1.0);

		boolean addedOK = tabPane.getTabs().add(controller.tabOutput);
		controller.initTab(getVirtualDevice(), tabToggleGroup, tabDivider, tabPane, controller.tabOutput, this, expandPos, collapsePos);
		controller.setChartWindowController(chartWindowController);
		return addedOK;
	}

	/**
	 * Forwards each fixture change to fixtureChange.
	 */
	private class FixtureChangeHandler implements QChangeListener<Fixture> {
		@Override
		public void changedSimple(Fixture fixChange) {
			fixtureChange(fixChange);
		}
	}

	/**
	 * Calls deviceChange only when the connection validity differs from the last value seen;
	 * isValidConnection starts false, so a first report of an invalid connection is ignored and a
	 * first valid one triggers.
	 */
	private class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {
		protected boolean isValidConnection;

		@Override
		public void changedSimple(DeviceProperties devProps) {
			if (devProps.getIsValidConnection() != isValidConnection) {
				deviceChange(devProps);
				// Update device property
				isValidConnection = devProps.getIsValidConnection();
			}
		}
	}

	private void addListeners() {
		FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
		getVirtualDevice().getFixture().addListener(fixtureChangeHandler);
		DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
		getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);
	}

	/**
	 * Controls are built only for a live connection; setStyles and the delayed reset of the
	 * initialisation flag run in both cases.
	 */
	private void init() {
		if (isLiveConnection()) {
			initLiveConnection();
		}
		setStyles();
		initialisationComplete();
	}

	/**
	 * initFromXML must run first because MasterPowerControl receives the channelControls map that
	 * it fills.
	 */
	private void initLiveConnection() {

		VirtualDevice virtualDevice = getVirtualDevice();

		initFromXML();

		masterPowerControl = new MasterPowerControl(chartWindowController,
				virtualDevice, channelControls, 300, 200);
		masterPowerControl.addToolTips();

		controller.anchorPaneVBox.getChildren().add(masterPowerControl.getTiledPane());

		Iterator<Map.Entry<String, ChannelControl>> it = channelControls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ChannelControl> entry = it.next();
			ChannelControl channelControl = entry.getValue();
			controller.anchorPaneVBox.getChildren().add(channelControl);
		}

		// A black filler with a minimum height of 1000 goes after the channel controls, so it sits
		// below them in the VBox.
		VBox vbox = new VBox();
		vbox.setMinHeight(1000);
		vbox.setStyle("-fx-background-color: black;");
		controller.anchorPaneVBox.getChildren().add(vbox);

		// Keeps a margin of 10 on all four sides of the VBox inside its AnchorPane.
		AnchorPane.setTopAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setRightAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setBottomAnchor(controller.anchorPaneVBox, 10.0);
		AnchorPane.setLeftAnchor(controller.anchorPaneVBox, 10.0);

		// Runs after masterPowerControl exists because it calls updateChannelTables on it.
		initialiseChannelTables();
	}

	/**
	 * Works in two passes: first it collects ChannelProperties for every supply channel from the
	 * XML params and device queries, then it creates one ChannelControl per collected entry.
	 */
	private void initFromXML() {

		VirtualDevice virtualDevice = getVirtualDevice();

		// Get deviceDef
		XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();

		// Get current outputMode
		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(getVirtualDevice(), "config:output:mode?");
		// Falls back to "3v3" when the mode query fails; the mode decides which channel besides
		// 12v gets its limit read from the device.
		String outputMode = "3v3";
		if (devResObj.isSUCCESS) {
			outputMode = devResObj.responseString;
			outputMode = outputMode.toLowerCase();
		}

		channelControls = new HashMap<String, ChannelControl>();

		// Check which supply features are present
		boolean outputPullDown = false;
		boolean outputCapacitance = false;
		boolean outputVoltageLimit = false;

		Supply supply = xmlDevDef.supply;
		List<Feature> features = supply.getFeatures();
		// These feature flags are passed unchanged to every channel control created below.
		for (Feature feature : features) {
			if (feature.getName().equals("OutputPullDown")) {
				outputPullDown = true;
			}
			if (feature.getName().equals("OutputCapacitance")) {
				outputCapacitance = true;
			}
			if (feature.getName().equals("OutputVoltageLimit")) {
				outputVoltageLimit = true;
			}
		}

		channelProperties = new HashMap<String,ChannelProperties>();

		List<Channel> supplyChannels = supply.getSupplyChannels();
		for (Channel channel : supplyChannels) {

			String channelName = channel.getName();
			String channelType = "";
			String physicalChannel = null;
			String opVoltageValue = "";
			String opNominalValue = "";
			String opLimitValue = "";

			List<Param> params = channel.getParam();
			for (Param param : params) {
				// A later param with the same name overwrites an earlier one; NominalVoltage also
				// seeds the current voltage, which is kept if the device voltage query fails.
				if (param.getName().equals("Type")) {
					channelType = param.getValue();
				}
				if (param.getName().equals("NominalVoltage")) {
					opNominalValue = ScalableUnits.removeUnits(param.getValue());
					opVoltageValue = opNominalValue;
				}
				if (param.getName().equals("MaxVoltage")) {
					opLimitValue = ScalableUnits.removeUnits(param.getValue());
				}
				if (param.getName().equals("PhysicalChannel")) {
					physicalChannel = param.getValue();
				}
			}

			// Each channel needs NominalVoltage and MaxVoltage params that parse as integers after
			// removeUnits; otherwise Integer.parseInt throws NumberFormatException and
			// construction stops here.
			int opVoltageValueInt = Integer.parseInt(opVoltageValue);
			int opNominalValueInt = Integer.parseInt(opNominalValue);
			int opLimitValueInt = Integer.parseInt(opLimitValue);

			// Get channel's current voltage
			DeviceResponseObject devResObjVolt = ExecuteCommand.executeCommand(virtualDevice, "sig " + channelName + " volt?");
			if (devResObjVolt.isSUCCESS) {
				opVoltageValueInt = devResObjVolt.responseValueInt;
			}

			// Get channel's current voltage limit
			if (channelName.equalsIgnoreCase("12v") ||
					channelName.equalsIgnoreCase(outputMode)) {
				String limitCmd = "CONFig:OUTput:LIMit:" + channelName + ":VOLTage?";
				DeviceResponseObject devResObjLimit = ExecuteCommand.executeCommand(virtualDevice, limitCmd);
				if (devResObjLimit.isSUCCESS) {
					// Set limit to smallest of device XML value or device value
					int opLimitValueIntDeviceXML = opLimitValueInt;
					opLimitValueInt = devResObjLimit.responseValueInt;
					opLimitValueInt = Utilities.clamp(opLimitValueInt, 0, opLimitValueIntDeviceXML);
				}
			}

			ChannelProperties channelProps = new ChannelProperties();
			channelProps.channelName = channelName;
			channelProps.channelType = channelType;
			channelProps.physicalChannel = physicalChannel;
			channelProps.opVoltageValue = opVoltageValueInt;
			channelProps.opNominalValue = opNominalValueInt;
			channelProps.opLimitValue = opLimitValueInt;
			// A duplicate channel name overwrites the earlier entry, so only the last one gets a
			// control.
			channelProperties.put(channelName,channelProps);
		}

		Iterator<Map.Entry<String, ChannelProperties>> propertiesIt = channelProperties.entrySet().iterator();
		while (propertiesIt.hasNext()) {
			Map.Entry<String, ChannelProperties> entry = propertiesIt.next();
			// Get map data
			String channelName = entry.getKey();
			ChannelProperties channelProps = entry.getValue();
			String channelType = channelProps.channelType;
			String physicalChannel = channelProps.physicalChannel;
			int opVoltageValue = channelProps.opVoltageValue;
			int opNominalValue = channelProps.opNominalValue;
			int opLimitValue = channelProps.opLimitValue;

			ChannelControl channelControl = new ChannelControl(virtualDevice,
					channelName,
					channelType,
					physicalChannel,
					opVoltageValue,
					outputPullDown,
					outputCapacitance,
					outputVoltageLimit,
					opLimitValue,
					300, 200,
					100);
			channelControl.setNominalVoltage(opNominalValue);
			channelControl.setMaximumVoltage(opLimitValue);
			channelControl.setOutputVoltageToMaximum(true);
			channelControl.addToolTips();
			channelControls.put(channelName, channelControl);

			// Binding managed to visible makes a hidden channel control give up its space in the
			// VBox layout.
			channelControl.managedProperty().bind(channelControl.visibleProperty());
		}
	}

	/**
	 * Resets every control to values taken only from the XML, without querying the device. The
	 * local map shadows the field, so the stored defaults that setToDefaultState uses are left as
	 * they were. channelControls must hold a control for every XML channel name.
	 */
	public void reInitialiseToXML() {

		VirtualDevice virtualDevice = getVirtualDevice();

		// Get deviceDef
		XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();

		Supply supply = xmlDevDef.supply;

		Map<String, ChannelProperties> channelProperties = new HashMap<String,ChannelProperties>();

		List<Channel> supplyChannels = supply.getSupplyChannels();
		for (Channel channel : supplyChannels) {

			String channelName = channel.getName();
			String channelType = "";
			String physicalChannel = null;
			String opVoltageValue = "";
			String opNominalValue = "";
			String opLimitValue = "";

			List<Param> params = channel.getParam();
			for (Param param : params) {
				if (param.getName().equals("Type")) {
					channelType = param.getValue();
				}
				if (param.getName().equals("NominalVoltage")) {
					opNominalValue = ScalableUnits.removeUnits(param.getValue());
					opVoltageValue = opNominalValue;
				}
				if (param.getName().equals("MaxVoltage")) {
					opLimitValue = ScalableUnits.removeUnits(param.getValue());
				}
				if (param.getName().equals("PhysicalChannel")) {
					physicalChannel = param.getValue();
				}
			}

			int opVoltageValueInt = Integer.parseInt(opVoltageValue);
			int opNominalValueInt = Integer.parseInt(opNominalValue);
			int opLimitValueInt = Integer.parseInt(opLimitValue);

			ChannelProperties channelProps = new ChannelProperties();
			channelProps.channelName = channelName;
			channelProps.channelType = channelType;
			channelProps.physicalChannel = physicalChannel;
			channelProps.opVoltageValue = opVoltageValueInt;
			channelProps.opNominalValue = opNominalValueInt;
			channelProps.opLimitValue = opLimitValueInt;
			channelProperties.put(channelName,channelProps);
		}

		Iterator<Map.Entry<String, ChannelProperties>> propertiesIt = channelProperties.entrySet().iterator();
		while (propertiesIt.hasNext()) {
			Map.Entry<String, ChannelProperties> entry = propertiesIt.next();

			// Get map data
			String channelName = entry.getKey();
			ChannelProperties channelProps = entry.getValue();
			int opVoltageValue = channelProps.opVoltageValue;
			int opLimitValue = channelProps.opLimitValue;

			ChannelControl channelControl = channelControls.get(channelName);
			channelControl.setToDefaultState(opVoltageValue, opLimitValue);
		}
	}

	/**
	 * Example: a response of "3V3" gives old "5v" and new "3v3"; any other response, such as "5v",
	 * gives old "3v3" and new "5v". If the query fails, nothing is updated.
	 */
	private void initialiseChannelTables() {

		// Get device's outputMode
		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(getVirtualDevice(), "conf:out:mode?");
		if (devResObj.isSUCCESS) {

			String oldSelection;
			String newSelection;

			String selectedChannel = devResObj.responseString;
			if (selectedChannel.toLowerCase().equals("3v3")) {
				oldSelection = "5v";
				newSelection = "3v3";
			} else {
				oldSelection = "3v3";
				newSelection = "5v";
			}

			masterPowerControl.updateChannelTables(oldSelection, newSelection);
		}
	}

	public Tab getTabOutput() {
		return controller.tabOutput;
	}

	public Map<String, ChannelControl> getChannelControls() {
		return channelControls;
	}

	/**
	 * Delegates to masterPowerControl, so it depends on a live connection during construction.
	 */
	public String getOutputMode() {
		return masterPowerControl.getOutputMode();
	}

	@Override
	public void addToContainer(Pane container) {
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
	}

	@Override
	public void setHidden(boolean hide) {
		super.setHidden(hide);
	}

	private void setStyles() {
	}

	/**
	 * Schedules the reset on a new single-thread scheduler 5 seconds later, where it runs on that
	 * scheduler's thread rather than the FX thread; the constructor returns without waiting.
	 */
	private void initialisationComplete() {

		// Clear the output mode choicebox's initialisation flag after a delay

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				masterPowerControl.getOutputModeChoiceBoxControl().setInitialisation(false);
			}
		};

		// Wait for 5 seconds ...
		ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
		executorService.schedule(runnable, 5, TimeUnit.SECONDS);
	}

	public void setSwitchState(boolean isOn) {
		masterPowerControl.setSwitchState(isOn);
	}

	/**
	 * Plain holder for one channel's start values, with voltages in whatever units remain after
	 * ScalableUnits.removeUnits.
	 */
	class ChannelProperties {
		String channelName = "";
		String channelType = "";
		String physicalChannel = null;
		int opVoltageValue;
		int opNominalValue;
		int opLimitValue;
	}

	/**
	 * Acts only on keys from a PatternsTabPane that contain "sig:" and ":volt?", ignoring case.
	 * Example: key "sig:5v:volt?" gives sigIndex 0 and voltIndex 6, so the channel is "5v", and a
	 * value of "1800" sets that control to 1800. indexOf searches the original key, so an
	 * upper-case key such as "SIG:5V:VOLT?" passes the contains test but returns early.
	 */
	@Override
	public void stateChange(Object sender, String key, String value) {

		String keyLower = key.toLowerCase();
		if ((!(this == sender)) && (sender instanceof PatternsTabPane) && (keyLower.contains("sig:") && keyLower.contains(":volt?"))) {
			int sigIndex = key.indexOf("sig:");
			int voltIndex = key.indexOf(":volt?");
			if (sigIndex == -1 || voltIndex == -1) {
				return;
			}
			String channel = key.substring(sigIndex + "sig:".length(), voltIndex);
			// value must parse as an int, and the lower-cased channel must be a key of
			// channelControls.
			int voltage = Integer.parseInt(value);
			ChannelControl channelControl = channelControls.get(channel.toLowerCase());
			channelControl.setOutputVoltage(voltage, true);
		}
	}

	private void deviceChange(DeviceProperties devProps) {
		getVirtualDevice().getFixture();
	}

	/**
	 * disable is worked out on the calling thread; the device query and all control updates run
	 * later on the FX thread, in the order mode, channel values, switch state.
	 */
	public void fixtureChange(Fixture fixChange) {

		boolean disable;

		if (fixChange.getFixtureProperties().isValidConnection()) {
			disable = false;
		} else{
			disable = true;
		}

		// RUN ON FX UI THREAD!
		JavaFXUtilities.runOnFxThread(new Runnable() {
			@Override
			public void run() {

				DeviceResponseObject devResObj = ExecuteCommand.executeCommand(getVirtualDevice(), "config:output:mode?");

				// A null mode means the query failed; updateChannelControls then refreshes both
				// 3v3 and 5v.
				String outputMode = null;
				if (devResObj.isSUCCESS) {
					outputMode = devResObj.responseString;
					outputMode = outputMode.toLowerCase();
				}

				// Ensure choicebox value reflects actual device
				updateOutputMode(outputMode);
				// Refresh the affected channel controls with the device's actual values
				updateChannelControls(outputMode);

				controlsDisable(EnableType.FIXTURE, disable);
			}
		});
	}

	/**
	 * A null mode or "disabled" (in any case) leaves the choicebox and the channel tree untouched.
	 */
	private void updateOutputMode(String outputMode) {
		if (outputMode != null) {
			boolean isDisabled = false;
			if (outputMode.equalsIgnoreCase("disabled")) {
				isDisabled = true;
			}

			if (isDisabled) {
				// Nothing to update while the output is disabled
			} else {
				// Ensure choicebox value reflects actual device
				ChoiceBoxControl choiceBoxControl = masterPowerControl.getOutputModeChoiceBoxControl();
				// The choicebox value is set while its action is switched off, and the action is
				// re-enabled straight after.
				choiceBoxControl.setActionEnabled(false);
				choiceBoxControl.getChoiceBox().setValue(outputMode);
				choiceBoxControl.setActionEnabled(true);

				// Refresh the chart channels tree
				chartWindowController.getChartChannelsDetailView().refreshTree();
			}
		}
	}

	/**
	 * Example: mode "5v" refreshes only the control whose lower-cased channel is "5v", and a null
	 * mode refreshes both 3v3 and 5v. Each refreshed control has its voltage and limit read back
	 * with its own poll commands and written with setValueNoAction. A failed query leaves that
	 * spinner unchanged.
	 */
	private void updateChannelControls(String outputMode) {

		// Update specified channelControls to have actual values
		Set<String> update = new HashSet<String>();
		if (outputMode == null) {
			update.add("3v3");
			update.add("5v");
		} else {
			update.add(outputMode);
		}

		Iterator<Map.Entry<String, ChannelControl>> it = channelControls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ChannelControl> entry = it.next();
			ChannelControl channelControl = entry.getValue();
			String channel = channelControl.getChannel().toLowerCase();
			boolean toUpdate = false;
			if (update.contains(channel)) {
				toUpdate = true;
			}
			if (toUpdate) {

				// Get output voltage from device
				String outputVoltagePoll = channelControl.pollCommand_Voltage();
				DeviceResponseObject devResObj = ExecuteCommand.executeCommand(getVirtualDevice(), outputVoltagePoll);
				if (devResObj.isSUCCESS) {
					int sigVoltage = devResObj.responseValueInt;
					// Assign value to output voltage spinner
					SpinnerControl outputVoltageSpinner = channelControl.getOutputVoltageSpinner();
					outputVoltageSpinner.setValueNoAction(sigVoltage);
				}

				// Get voltage limit from device
				String limitVoltagePoll = channelControl.pollCommand_Limit();
				devResObj = ExecuteCommand.executeCommand(getVirtualDevice(), limitVoltagePoll);
				if (devResObj.isSUCCESS) {
					int limitVoltage = devResObj.responseValueInt;
					// Assign value to output limit spinner
					SpinnerControl outputLimitSpinner = channelControl.getOutputLimitSpinner();
					outputLimitSpinner.setValueNoAction(limitVoltage);
				}
			}
		}
	}

	/**
	 * Casts the tab's user data to String, so it must hold a String or null.
	 */
	@Override
	public String getUserData() {
		return (String)controller.tabOutput.getUserData();
	}

	@Override
	public void setDefaultIndex(int idx) {
	}

	@Override
	public int getDefaultIndex() {
		// Returns -1 whatever was passed to setDefaultIndex, which ignores its argument.
		return -1;
	}

	@Override
	public void setVisible(boolean visible) {
	}

	/**
	 * Only EnableType.FIXTURE has an effect, toggling the tab's voltage switch clone; other types
	 * are ignored.
	 */
	@Override
	public void controlsDisable(EnableType enableType, boolean disable) {
		if (enableType == EnableType.FIXTURE) {
			// Disable/enable power switch button ...
			VoltageSwitchClone voltageSwitchClone = masterPowerControl.getVoltageSwitchClone();
			voltageSwitchClone.setDisable_Tab(disable);
		}
	}

	/**
	 * Polls the output-mode choicebox if there is one, then resets each channel control to the
	 * values stored in channelProperties during construction. This works because initFromXML fills
	 * both maps from the same channel names.
	 */
	@Override
	public void setToDefaultState() {

		// Refresh the output mode choicebox from the device
		ChoiceBoxControl getoutputModeChoiceBoxControl = masterPowerControl.getOutputModeChoiceBoxControl();
		if (getoutputModeChoiceBoxControl != null) {
			getoutputModeChoiceBoxControl.pollDevice();
		}

		Iterator<Map.Entry<String, ChannelControl>> it = channelControls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ChannelControl> entry = it.next();

			String channel = entry.getKey();
			ChannelControl channelControl = entry.getValue();

			ChannelProperties chProperties = channelProperties.get(channel);
			int opVoltageValue = chProperties.opVoltageValue;
			int opLimitValue = chProperties.opLimitValue;

			channelControl.setToDefaultState(opVoltageValue, opLimitValue);
		}
	}

}
