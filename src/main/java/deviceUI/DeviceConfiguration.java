/*
 * Holds the recording channel groups for one VirtualDevice as a map from group name to a sorted
 * set of channel/state pairs, plus a list of synthetic channel entries. build discards the map and
 * refills it, either from the fixture for PAM and PPM_PAM devices or, for PPM, from the XML supply
 * channels with each enable state polled from the device. Either path can add a Power group that
 * reuses the Voltage pairs. Lookups and updates read that map, so build must run before
 * updateGroupChannel or groupChannelState, which dereference it. As a listener, it takes in each
 * new synthetic channel list.
 */
package deviceUI;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelEntry;

import fixtures.Fixture;
import fixtures.FixtureChannelProperty;
import fixtures.FixtureChannels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.Supply;
import zenteRix.deviceXML.XMLDeviceDefinition;
import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.listeners.QChangeListener;
import src.com.quarch.utils.pairs.StringPair;

// DeviceConfiguration
// contains the recording channel group structure and content
public class DeviceConfiguration implements QChangeListener<List<SyntheticChannelEntry>>
{
	private VirtualDevice							virtualDevice;
	private Map<String, TreeSet<StringPair>>		groupChannels;				// recording channel group structure
	private List<SyntheticChannelEntry>				syntheticChannelEntries;	// configuration can include these synthetic channels

	public DeviceConfiguration(VirtualDevice virtualDevice)
	{
		this.virtualDevice = virtualDevice;
		syntheticChannelEntries = new ArrayList<>();
	}

	// PPM Recording channel group structure is based on the content of the device XML file
	// PAM and PPM_PAM Recording channel group structure is based on the PAM fixture file
	public boolean build(boolean addPower)
	{
		// Cleared first so that a device matching no family leaves the map null and build returns
		// false.
		groupChannels = null;

		boolean ok = buildChannelGroups(addPower);
		if(!ok)
		{
			return false;
		}

		return true;
	}

	private boolean buildChannelGroups(boolean addPower)
	{
		boolean retVal = false;
		// PPM_PAM and PAM are tested first, so the fixture path wins for any identity that also
		// reports PPM.
		if(isPPM_Plus() || isPAM())
		{
			retVal = buildChannelGroups_PAM(addPower);
		}
		else if(isPPM())
		{
			retVal = buildChannelGroups_PPM(addPower);
		}
		return retVal;
	}

	private boolean buildChannelGroups_PPM(boolean addPower)
	{
		List<SupplyChannel> supplyChannels = supplyChannelsPPM();

		// A ConcurrentHashMap gives no fixed group order, so the Voltage and Current groups may be
		// iterated either way.
		groupChannels = new ConcurrentHashMap<>();

		// group names are fixed
		groupChannels.put("Voltage", new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES)));
		groupChannels.put("Current", new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES)));

		// populate the group sets with the appropriate channels for PPM
		// the channel states (enabled) is checked on the device
		for(Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet())
		{
			String group = entry.getKey();
			TreeSet<StringPair> groupList = entry.getValue();
			for(SupplyChannel supplyChannel : supplyChannels)
			{
				String channel = supplyChannel.name;
				String state = state_PPM(channel, group);
				// The set is sorted by the channel-voltage comparator; pairs it ranks equal are
				// kept only once.
				groupList.add(new StringPair(channel, state));
			}
		}

		if(addPower)
		{
			// Power gets the same StringPair objects as Voltage, not new ones, so a state changed
			// on a Voltage pair also shows in Power.
			TreeSet<StringPair> powerGroupList = new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES));
			TreeSet<StringPair> voltageChannels = groupChannels.get("Voltage");
			for(StringPair voltageChannel : voltageChannels)
			{
				powerGroupList.add(voltageChannel);
			}
			groupChannels.put("Power", powerGroupList);
		}

		return true;
	}

	private boolean buildChannelGroups_PAM(boolean addPower)
	{
		Fixture fixture = virtualDevice.getFixture();
		FixtureChannels fixtureChannels = fixture.getFixtureChannels();
		// The fixture supplies the whole group map, with states taken from each channel's ENABLED
		// property.
		groupChannels = fixtureChannels.fixtureGroupChannels(FixtureChannelProperty.ENABLED);
		if(addPower)
		{
			TreeSet<StringPair> powerGroupList = new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES));
			TreeSet<StringPair> voltageChannels = groupChannels.get("Voltage");
			// Power is added only when the fixture produced a Voltage group.
			if(voltageChannels != null)
			{
				for(StringPair voltageChannel : voltageChannels)
				{
					powerGroupList.add(voltageChannel);
				}
				groupChannels.put("Power", powerGroupList);
			}
		}

		return true;
	}

	public Map<String, TreeSet<StringPair>> getGroupChannels()
	{
		return groupChannels;
	}

	/**
	 * Builds a fresh map for the requested property and returns it without replacing the stored
	 * groups; the local map shadows the field.
	 */
	public Map<String, TreeSet<StringPair>> getGroupChannels(FixtureChannelProperty property)
	{
		Fixture fixture = virtualDevice.getFixture();
		FixtureChannels fixtureChannels = fixture.getFixtureChannels();
		Map<String, TreeSet<StringPair>> groupChannels = fixtureChannels.fixtureGroupChannels(property);
		boolean addPower = true;
		if(addPower)
		{
			TreeSet<StringPair> powerGroupList = new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES));
			TreeSet<StringPair> voltageChannels = groupChannels.get("Voltage");
			if(voltageChannels != null)
			{
				for(StringPair voltageChannel : voltageChannels)
				{
					powerGroupList.add(voltageChannel);
				}
				groupChannels.put("Power", powerGroupList);
			}
		}
		return groupChannels;
	}

	public List<SyntheticChannelEntry> getSyntheticChannelEntries()
	{
		return syntheticChannelEntries;
	}

	/**
	 * Channel names are matched with exact case, and every matching pair in the group is updated;
	 * returns false when the group is unknown or no channel matched.
	 */
	public boolean updateGroupChannel(String group, String channel, String state)
	{
		boolean retVal = false;
		TreeSet<StringPair> groupSet = groupChannels.get(group);
		if(groupSet == null)
		{
			retVal = false;
		}
		else
		{
			Iterator<StringPair> it = groupSet.iterator();
			while(it.hasNext())
			{
				StringPair sp = it.next();
				if(sp.getKey().equals(channel))
				{
					sp.setValue(state);
					retVal = true;
				}
			}
		}
		return retVal;
	}

	public Map<String, TreeSet<StringPair>> getGroupSyntheticChannels()
	{
		// synthetic channels are arranged by the channel group in which they reside
		// (there may be multiple synthetic channels assigned to one group)
		Map<String, TreeSet<StringPair>> map = new LinkedHashMap<>();
		// A LinkedHashMap keeps groups in order of first appearance: entries (Voltage,A),
		// (Current,B), (Voltage,C) give Voltage {A,C} then Current {B}.
		for(SyntheticChannelEntry syntheticChannelEntry : syntheticChannelEntries)
		{
			String group = syntheticChannelEntry.getGroupName();
			String chName = syntheticChannelEntry.getChannelName();
			String state = "ON"; // synthetic channels all started in ON state
			StringPair pair = new StringPair(chName, state);

			TreeSet<StringPair> groupList = map.get(group);
			if(groupList == null)
			{
				// first synth channel in group
				TreeSet<StringPair> newGrpList = new TreeSet<>();
				newGrpList.add(pair);
				map.put(group, newGrpList);
			}
			else
			{
				groupList.add(pair);
			}
		}

		return map;
	}

	// get the current state of channel and group
	public String groupChannelState(String group, String channel)
	{
		// Returns null both for an unknown group and for a channel not in it; channels are matched
		// ignoring case, first match wins.
		TreeSet<StringPair> grpChannels = groupChannels.get(group);
		if(grpChannels == null)
		{
			return null;
		}
		for(StringPair groupChannel : grpChannels)
		{
			String chan = groupChannel.getKey();
			if(chan.equalsIgnoreCase(channel))
			{
				String state = groupChannel.getValue();
				return state;
			}
		}

		return null;
	}

	public boolean isPPM()
	{
		return(virtualDevice.getXMLDeviceDefinition().Identity.isPPM());
	}

	public boolean isPAM()
	{
		return virtualDevice.getXMLDeviceDefinition().Identity.isPAM();
	}

	private boolean isPPM_Plus()
	{
		return(virtualDevice.getXMLDeviceDefinition().Identity.isPPM_PAM());
	}

	/**
	 * Reads each supply channel in the XML definition into a SupplyChannel; parameter names must
	 * match exactly, unknown parameters are ignored, and missing ones stay null.
	 */
	public List<SupplyChannel> supplyChannelsPPM()
	{
		List<SupplyChannel> supplyChannels = new ArrayList<>();
		XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();
		Supply supply = xmlDevDef.supply;
		List<Channel> sChannels = supply.getSupplyChannels();
		for(Channel channel : sChannels)
		{
			SupplyChannel supplyChannel = new SupplyChannel();
			String channelName = channel.getName();
			supplyChannel.name = channelName;
			List<Param> params = channel.getParam();
			for(Param param : params)
			{
				String paramName = param.getName();
				String paramValue = param.getValue();
				if(paramName.equals("Type"))
				{
					supplyChannel.type = paramValue;
				}
				else if(paramName.equals("PhysicalChannel"))
				{
					supplyChannel.physicalChannel = paramValue;
				}
				else if(paramName.equals("MinVoltage"))
				{
					supplyChannel.minVoltage = paramValue;
				}
				else if(paramName.equals("MaxVoltage"))
				{
					supplyChannel.maxVoltage = paramValue;
				}
				else if(paramName.equals("NominalVoltage"))
				{
					supplyChannel.nominalVoltage = paramValue;
				}
				else if(paramName.equals("MaxCurrent"))
				{
					supplyChannel.maxCurrent = paramValue;
				}
			}

			supplyChannels.add(supplyChannel);
		}
		return supplyChannels;
	}

	/**
	 * Plain holder of one XML supply channel's name and parameter strings.
	 */
	class SupplyChannel
	{
		public String	name;
		public String	type;
		public String	physicalChannel;
		public String	minVoltage;
		public String	maxVoltage;
		public String	nominalVoltage;
		public String	maxCurrent;

		public SupplyChannel()
		{
		}

		/**
		 * Leaves name and physicalChannel null; supplyChannelsPPM uses the empty constructor and
		 * fills fields one by one.
		 */
		public SupplyChannel(String type, String minVoltage, String maxVoltage, String nominalVoltage, String maxCurrent)
		{
			super();
			this.type = type;
			this.minVoltage = minVoltage;
			this.maxVoltage = maxVoltage;
			this.nominalVoltage = nominalVoltage;
			this.maxCurrent = maxCurrent;
		}

		@Override
		public String toString()
		{
			return "SupplyChannel [name=" + name + ", type=" + type + ", physicalChannel=" + physicalChannel + ", minVoltage=" + minVoltage + ", maxVoltage=" + maxVoltage + ", nominalVoltage=" + nominalVoltage + ", maxCurrent=" + maxCurrent + "]";
		}
	}

	// poll the PPM device to determine if the supply channel is enabled
	private String state_PPM(String channel, String group)
	{
		// A new command executor is made for every poll.
		ExecuteCommand execCmd = new ExecuteCommand(virtualDevice);
		String state;
		String poll = pollCommand_PPM(channel, group);
		String pollRes = execCmd.executePoll(poll);
		// Any reply other than exactly "ON" counts as OFF.
		if(pollRes.equals("ON"))
		{
			state = "ON";
		}
		else
		{
			state = "OFF";
		}
		return state;
	}

	private String pollCommand_PPM(String channel, String group)
	{
		// Channel 5V in group Current gives "RECord:5V:Current:ENAble?".
		String cmd = "RECord:" + channel + ":" + group + ":ENAble?";
		return cmd;
	}

	@Override
	public void changedSimple(List<SyntheticChannelEntry> change)
	{
		// Synthetic channel list has changed
		// replace the stored list with the modified list
		syntheticChannelEntries.clear();
		syntheticChannelEntries.addAll(change);
	}
}
