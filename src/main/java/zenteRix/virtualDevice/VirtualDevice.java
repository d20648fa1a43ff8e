package zenteRix.virtualDevice;

import application.ChartWindowController;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.TriggeringTabPane;

import deviceUI.ChartMode;
import deviceUI.DeviceConnection;
import deviceUI.DeviceUIBase;
import deviceUI.DeviceUIBaseIF;
import deviceUI.SimpleVoltageSwitchUI;

import norroRen.DeviceCommandInterface;
import norroRen.DeviceUIController;
import norroRen.UIUpdater;

import fixtures.Fixture;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ToolBar;

import measure.Measure;

import zenteRix.deviceXML.Features;
import zenteRix.deviceXML.Identity;
import zenteRix.deviceXML.PolledMeasurements;
import zenteRix.deviceXML.SelfTest;
import zenteRix.deviceXML.Supply;
import zenteRix.deviceXML.XMLDeviceDefinition;

/**
 * Device model built from a definition XML. It owns the connection, the shared state, the poller,
 * the stream and the UI components the definition produces.
 */
public class VirtualDevice {

	private final DeviceUIController deviceUIController;
	private final DeviceConnection deviceConnection;

	private final XMLDeviceDefinition xmlDev;

	private final DeviceStream deviceStream;

	// Collection of UI components managed by the VirtualDevice,
	// DeviceUIBaseIF here is only used to model devices at high level,
	// Note DeviceUIBase objects
	// when they are added to this collection here then they will automatically be
	// considered for firing changes
	// of the underlying current selected item in the UI
	protected List<DeviceUIBaseIF> uiComponentsLst = new ArrayList<DeviceUIBaseIF>();

	// Specific known components in the above list, these will be matched linked to
	// configuration information from the definition
	// xml, useful when other delegate objects need to manipulate these UI objects
	protected Identity identity;
	protected VSupply vSupply;
	protected Fixture fixture;
	protected Measure measure;

	// VirtualDeviceState holds the current values of properties of the device
	// such as the LED states, selected V1 voltage etc, if
	// multiple UI components need access to these properties
	// then they can consume them from this centralised location
	// rather that each one polling the device for status, this should minimise
	// calls to the device whilst ensuring any components that need to know about
	// updates get them
	private VirtualDeviceState virtualDeviceState;

	private DeviceStatePoller deviceStatePoller;

	// create VirtualDevice from filename in path
	public VirtualDevice(String rawDeviceName, DeviceUIController deviceUIController, String path, String fileName,
			ChartMode mode) {

		this.deviceUIController = deviceUIController;
		deviceConnection = new DeviceConnection(rawDeviceName, deviceUIController.getDeviceDataPoll());

		xmlDev = XMLDeviceDefinition.createFromXML(path, fileName);

		// State, poller and stream are created before init, so they already exist when the
		// components built from the definition are constructed with this device.
		virtualDeviceState = new VirtualDeviceState();
		
		deviceStatePoller = new DeviceStatePoller(this);

		deviceStream = new DeviceStream(this);

		// Create the virtual device components, UI, calls and measures as specified in
		// the definition XML
		this.init(xmlDev);
		
		// The mode is applied later on the FX thread. Until then getChartMode returns Unknown.
		setChartMode(mode);
	}

	// create VirtualDevice from String xmlData
	public VirtualDevice(String rawDeviceName, DeviceUIController deviceUIController, String xmlData, ChartMode mode) {

		this.deviceUIController = deviceUIController;
		deviceConnection = new DeviceConnection(rawDeviceName, deviceUIController.getDeviceDataPoll());

		xmlDev = XMLDeviceDefinition.createFromXML(xmlData);

		virtualDeviceState = new VirtualDeviceState();
		
		deviceStatePoller = new DeviceStatePoller(this);

		deviceStream = new DeviceStream(this);

		// Create the virtual device components, UI, calls and measures as specified in
		// the definition XML
		this.init(xmlDev);
		
		setChartMode(mode);
	}

	// init device from xml definition
	private void init(XMLDeviceDefinition xmlDev) {

		identity = xmlDev.Identity;

		// Supply and fixture must both exist before the voltage switch check below, which reads
		// vSupply and the fixture channels.
		this.initSupply(xmlDev.supply);

		this.initMeasure(xmlDev.measure);

		this.initTriggering(xmlDev.triggering);

		this.initSelfTest(xmlDev.selfTest);

		this.intiPolledMeasurements(xmlDev.polledMeasurements);

		this.initFixture();
		
		// Hide and disable the voltage switch on a PAM without power control
		boolean isPAM = identity.isPAM();
		Fixture fixture_ = this.getFixture();
		int powerControl = fixture_.getFixtureChannels().getPowerControl();
		
		// A power control value of 0 means not connected, so the switch is both disabled and
		// hidden.
		if (isPAM && powerControl == 0) {
			
			DeviceUIBase<SimpleVoltageSwitchUI> switchUI = vSupply.getVoltageSwitchUI();
			switchUI.setEnabled(false);
			switchUI.setHidden(true);
		}
	}

	public DeviceCommandInterface getDeviceCommandInterface() {
		return this.getDeviceConnection().getDeviceDataPoll().getDeviceCommandInterface();
	}

	public VirtualDeviceState getVirtualDeviceState() {
		return virtualDeviceState;
	}

	public DeviceStatePoller getDeviceStatePoller() {
		return deviceStatePoller;
	}
	
	public void setPollEnable(boolean enable) {
		this.getDeviceConnection().getDeviceDataPoll().setPollEnable(enable);
	}

	private void intiPolledMeasurements(PolledMeasurements polledMeasurements) {
	}
	
	private void initFixture() {
		fixture = new Fixture(this);
	}

	private void initSelfTest(SelfTest selfTest) {
	}

	private void initTriggering(Features triggering) {
	}

	private void initMeasure(Features measureFeatures) {
		// Create measure
		measure = new Measure(this, measureFeatures);
	}

	private void initSupply(Supply supply) {
		// create vsupply
		vSupply = new VSupply(this, uiComponentsLst, supply);
	}

	/**
	 * Every component in the list at the time of the call is handed the toolbar, including any tab
	 * panes already added by layoutChartWindowTabs.
	 */
	public void layoutControls(ToolBar toolBarBottomControls) {
		
		for (DeviceUIBaseIF uiC : uiComponentsLst) {
			uiC.addToContainer(toolBarBottomControls);
		}
	}

	public void layoutChartWindowTabs(ChartWindowController chartWindowController) {
		
		// The Output tab is left out only for a PAM_AC with power control 0. isPPM_PAM is tested
		// first, so a device matching both gets the tab. Tabs are added in the order output,
		// recording, patterns, triggering.
		boolean isOutputTab = true;
		
		int powerControl = this.getFixture().getFixtureChannels().getPowerControl();
		
		if (identity.isPPM_PAM())
			isOutputTab = true;
		else if (identity.isPAM_AC()) { 						
			if (powerControl == 0)			// Not connected
				isOutputTab = false;								
			else
				isOutputTab = true;
		} 
		else
			isOutputTab = true;
		
		if (isOutputTab) {
			OutputTabPane outputTabPaneUI = new OutputTabPane(chartWindowController, this);
			this.uiComponentsLst.add(outputTabPaneUI);
		}
		
		RecordingTabPane recordingTabPaneUI = new RecordingTabPane(chartWindowController, this);
		this.uiComponentsLst.add(recordingTabPaneUI);
		// Listeners are notified only after the pane is in the managed list.
		recordingTabPaneUI.notifyListeners();

		boolean supportsPatternGeneration = this.vSupply.isPatternGenerator();
		if (supportsPatternGeneration) {
			PatternsTabPane patternsTabPaneUI = new PatternsTabPane(chartWindowController, this);
			this.uiComponentsLst.add(patternsTabPaneUI);
		}
		
		
		TriggeringTabPane triggeringTabPaneUI = new TriggeringTabPane(chartWindowController, this);
		this.uiComponentsLst.add(triggeringTabPaneUI);
	}

	/**
	 * Both constructors always create a connection, so this is always true here.
	 */
	public boolean isLiveConnection() {
		return deviceConnection != null;

	}

	public DeviceConnection getDeviceConnection() {
		return deviceConnection;
	}

	public XMLDeviceDefinition getXMLDeviceDefinition() {
		return xmlDev;
	}

	public Identity getIdentity() {
		return identity;
	}

	/**
	 * Called from the VSupply constructor, before init assigns vSupply itself.
	 */
	protected void setVSupply(VSupply vSupply) {
		this.vSupply = vSupply;		
	}
	
	public VSupply getVSupply() {
		return vSupply;
	}
	
	public Fixture getFixture() {
		return fixture;
	}
	
	public Measure getMeasure() {
		return measure;
	}

	// set ChartMode, sets ChartModeProperty on FX thread
	private final ObjectProperty<ChartMode> chartModeProperty = new SimpleObjectProperty<>(ChartMode.Unknown);

	public void setChartMode(ChartMode mode) {
		// The property is only set on the FX thread, so callers on other threads see the new mode
		// only after the queued update runs.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				chartModeProperty.set(mode);
			}
		});
	}

	public ChartMode getChartMode() {
		return this.getChartModeProperty().get();
	}

	public ObjectProperty<ChartMode> getChartModeProperty() {
		return chartModeProperty;
	}

	/**
	 * Matches by simple class name, not class identity: a same-named class from another package
	 * matches, and a subclass does not. Returns the first match, or null.
	 */
	public DeviceUIBaseIF findUIComponent(Class<?> uiClass) {

		for (DeviceUIBaseIF uiComponent : uiComponentsLst) {
			if (uiComponent.getClass().getSimpleName().equals(uiClass.getSimpleName()))
				return uiComponent;
		}
		return null;
	}

	public void shutdown() {
		// Stop UI updater
		UIUpdater uiUpdater = deviceUIController.getUiUpdater();
		uiUpdater.stop();
	}

	public DeviceStream getDeviceStream() {
		return deviceStream;
	}
}
