/*
 * Builds the supply part of a virtual device from its XML Supply definition. The constructor
 * registers this object on the device, then reads the features: PowerControl picks a voltage
 * switch control and adds it to the device's shared list of UI components, and PatternGenerator
 * creates a PatternGenerator from its params. It then wraps each channel in a
 * VConfiguredSupplyChannel. When the output mode changes, it shows or hides each channel's voltage
 * level control, grouping linked channels under the physical channel they belong to.
 */
package zenteRix.virtualDevice;

import deviceUI.DeviceConnection;
import deviceUI.DeviceUIBase;
import deviceUI.DeviceUIBaseIF;
import deviceUI.SimpleVoltageSwitch;
import deviceUI.SimpleVoltageSwitchUI;
import deviceUI.VoltageSwitchWithDisable;

import norroRen.UIDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.Supply;

public class VSupply {

	final VirtualDevice virtualDeviceRef;
	final DeviceConnection deviceConnectionRef;
	
	private List<DeviceUIBaseIF> uiComponentsRef;
	
	/**
	 * Stays null unless a PowerControl feature is present, so getVoltageSwitchUI can return null.
	 */
	private DeviceUIBase<SimpleVoltageSwitchUI> voltageSwitchUI = null;	
	private List<VConfiguredSupplyChannel> configuredChannelList = new ArrayList<VConfiguredSupplyChannel>();
	
	/**
	 * Null until the first setCurrentOPMode call, so that first call always re-lays out the
	 * controls.
	 */
	private String deviceCurrentOPMode = null;		
	private boolean supportsOutputModeSwitch = false;
	private PatternGenerator patternGenerator;

	
	public VSupply(VirtualDevice virtualDevice, List<DeviceUIBaseIF> uiComponents, Supply supply) {
				
		this.virtualDeviceRef = virtualDevice;		
		this.deviceConnectionRef = virtualDevice.getDeviceConnection();
		this.uiComponentsRef = uiComponents;
		
		// Registration comes before any feature or channel object is built, so the device already
		// refers to this supply while they are constructed.
		this.virtualDeviceRef.setVSupply(this);
		
		initFeatures(supply.getFeatures());
		initChannels(supply.getSupplyChannels());		
	}

	private void initChannels(List<Channel> supplyChannels) {
		//init list of configured supply channels
		for(Channel chan : supplyChannels) {
			configuredChannelList.add(new VConfiguredSupplyChannel(virtualDeviceRef, chan));
		}		
	}

	private void initFeatures(List<Feature> features) {		
		
		for(Feature feature : features) {
			switch (feature.getName()) {
				// These feature names, and any unknown name, are accepted and ignored; only
				// PowerControl and PatternGenerator build anything.
				case "OutputCapacitance": break;
				case "OutputVoltageLimit": break;
				case "PowerControl": initPowerControl(feature); break;
				case "OutputPullDown": break;
				case "OutputModeSwitch": break;
				case "PatternGenerator": initPatternGenerator(feature); break;
			default: break;
			}		
		}		
	}
	
	private void initPowerControl(Feature feature) {
		// Only the presence of an OutputModeCheck param matters; its value is never read.
		boolean pOutputModeCheck = false;
		for(Param param : feature.getParam()) {
			if(param.getName().equals("OutputModeCheck")) {
				pOutputModeCheck = true;
			}
		}
		if(pOutputModeCheck) {
			supportsOutputModeSwitch = true;
			voltageSwitchUI = new VoltageSwitchWithDisable(virtualDeviceRef);
		}
		else {
			supportsOutputModeSwitch = false;
			voltageSwitchUI = new SimpleVoltageSwitch(virtualDeviceRef);
		}
		
		//add voltage switch possibly with disable to list of managed UI components
		uiComponentsRef.add(voltageSwitchUI);
	}
	
	private void initPatternGenerator(Feature feature) {
		// A missing param keeps its default of 0 or an empty string, and a repeated name keeps the
		// last value; Integer.parseInt throws NumberFormatException on a non-numeric Points or
		// CycleMax.
		int points = 0; 
		String timeResolution = "";
		String maxTime = "";
		int cycleMax = 0;
		for(Param param : feature.getParam()) {
			if(param.getName().equals("Points")) {
				points = Integer.parseInt(param.getValue());
			}
			if(param.getName().equals("TimeResolution")) {
				timeResolution = param.getValue();
			}
			if(param.getName().equals("MaxTime")) {
				maxTime = param.getValue();
			}
			if(param.getName().equals("CycleMax")) {
				cycleMax = Integer.parseInt(param.getValue());
			}
		}
		// isPatternGenerator depends on this field staying null when the feature is absent.
		patternGenerator = new PatternGenerator(points, timeResolution, maxTime, cycleMax);			
	}
	
	/**
	 * Groups each physical channel with the virtual channels linked to it, keyed by the physical
	 * channel's name. For example, physical V1 plus virtual 3V3 and 5V linked to V1 gives {V1:
	 * [V1, 3V3, 5V]}. The physical pass runs first so that the lookups work whatever the list
	 * order. A virtual channel whose linked name has no physical entry is dropped, and a repeated
	 * physical name replaces the earlier group.
	 */
	public Map<String, List<VConfiguredSupplyChannel>> getLinkedChannels() {
		
		Map<String,List<VConfiguredSupplyChannel>> retVal = new HashMap<String,List<VConfiguredSupplyChannel>>();
		
		for(VConfiguredSupplyChannel chan : configuredChannelList) {
			if(chan.getIsPhysical()) {
				ArrayList<VConfiguredSupplyChannel> lst = new ArrayList<VConfiguredSupplyChannel>();
				lst.add(chan);
				retVal.put(chan.getName(), lst);
			}
		}
		for(VConfiguredSupplyChannel chan : configuredChannelList) {
			if(!chan.getIsPhysical()) {
				List<VConfiguredSupplyChannel> lst = retVal.get(chan.getLinkedPhysicalChannelName());
				if(lst != null) lst.add(chan);
			}
		}
		return retVal;		
	}
	
	public boolean isSupportsOutputModeSwitch() {
		return supportsOutputModeSwitch;
	}
	
	public boolean isPatternGenerator() {
		if (patternGenerator == null) 
			return false;
		else
			return true;
	}


	public PatternGenerator getPatternGenerator() {
		return patternGenerator;
	}

	
	public String getCurrentOPMode() {
		return deviceCurrentOPMode;
	}
	
	public void setCurrentOPMode(String newOPMode) {
		
		// The comparison ignores case, so setting "disabled" while "Disabled" is current changes
		// nothing.
		if(deviceCurrentOPMode == null || !deviceCurrentOPMode.equalsIgnoreCase(newOPMode)) {			
			deviceCurrentOPMode = newOPMode;
			
			//re-layout when opmode changed e.g. hide/unhide relevant controls
		    boolean isOutputDisabled =  UIDefaults.OutputState.outputDisabled.asString().equals(newOPMode);
		    
		    if(isOutputDisabled) {	    	
		    	//Show all physical channels for Disabled mode and hide the linked ones
		    	for(VConfiguredSupplyChannel chan : configuredChannelList) {		    		
		    		// Channels without a voltage level control are skipped.
		    		if(chan.getVoltageLevelChannel() == null) continue;
		    		if(chan.getIsPhysical()) chan.getVoltageLevelChannel().setHidden(false);
		    		else chan.getVoltageLevelChannel().setHidden(true);
		    	}
		    }
		    else {
		    	//Only show the channel matching the selected mode
		    	Map<String,List<VConfiguredSupplyChannel>> linkedChannels = getLinkedChannels();		    	
		    	
		    	for(String key : linkedChannels.keySet()) {
		    		List<VConfiguredSupplyChannel> chanList = linkedChannels.get(key);
		    		
		    		// A group of one is a physical channel with no linked virtual channels.
		    		if(chanList.size() == 1) {
		    			//channel with single state always visible
		    			if(chanList.get(0).getVoltageLevelChannel() != null) chanList.get(0).getVoltageLevelChannel().setHidden(false);
		    		}
		    		else {
		    			//for other channels with multiple states 
		    			for(int i=0; i<chanList.size(); i++) {
		    				VConfiguredSupplyChannel chan = chanList.get(i);		    			
		    				// With the group [V1, 3V3, 5V] and mode "5V", 5V is shown and V1 and
		    				// 3V3 are hidden; if no name in a group matches, that group's
		    				// visibility is left as it was.
		    				if(chan.getName().equalsIgnoreCase(newOPMode)){
		    					for(VConfiguredSupplyChannel chanDash : chanList) {
		    						if(chanDash.getVoltageLevelChannel() == null) continue;
		    						chanDash.getVoltageLevelChannel().setHidden(!chanDash.equals(chan) ? true : false);		    						
		    					}
		    				}
		    			}
		    		}		    		
		    	}		    		
		    }		    
		}		
	}
	
	public List<VConfiguredSupplyChannel> getConfiguredChannelList() {
		return configuredChannelList;
	}
	

	
	public DeviceUIBase<SimpleVoltageSwitchUI> getVoltageSwitchUI() {
		return voltageSwitchUI;
	}

	/**
	 * Every channel whose name matches, ignoring case, is refreshed; if none match, nothing
	 * happens.
	 */
	public void refreshChannel(String newSelection) {
		for(VConfiguredSupplyChannel chan : configuredChannelList) {
			if(chan.getName().equalsIgnoreCase(newSelection)) {
				chan.refreshChannel();
			}
		}		
	}
	
	
}
