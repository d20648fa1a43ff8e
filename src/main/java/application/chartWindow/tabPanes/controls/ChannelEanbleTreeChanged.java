package application.chartWindow.tabPanes.controls;

import application.Globals;
import application.chartWindow.tabPanes.ChartWindowTabPaneController;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;

import devices.PowerRecordChannelOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javafx.collections.ListChangeListener;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.util.Pair;

import org.controlsfx.control.CheckTreeView;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.javafx.TreeUtilities;
import src.com.quarch.utils.pairs.StringPair;

/**
 * Turns check and uncheck changes in the tree into device record commands and power recording
 * options. Each removed item in a change is treated as a box that became unchecked, and each added
 * item as a box that became checked.
 */
public class ChannelEanbleTreeChanged
{
	private Object owner;
	private CheckTreeView<String> checkTreeView;
	private VirtualDevice virtualDevice;
	private List<String> groupNames;
	private PowerRecordChannelOptions powerRecordChannelOptions;
	private boolean handleChannelEnable;
	
	/**
	 * Create a <code>ChannelEanbleTreeChanged</code> object.
	 * @param owner - the object used when logging
	 * @param checkTreeView - the <code>CheckTreeView</code> instance
	 * @param virtualDevice - the <code>VirtualDevice</code> instance
	 * @param groupNames - the lower case group names
	 * @param powerRecordChannelOptions - the record options used to process <code>Power </code> checkbox changed
	 * @param handleChannelEnable - <code>true</code> when the fixture channel enable state is checked
	 */
	public ChannelEanbleTreeChanged
	(
			Object owner,
			CheckTreeView<String> checkTreeView ,
			VirtualDevice virtualDevice,
			List<String> groupNames,
			PowerRecordChannelOptions powerRecordChannelOptions,
			boolean handleChannelEnable
			)
	{
		this.owner = owner;
		this.checkTreeView = checkTreeView;
		this.virtualDevice = virtualDevice;
		this.groupNames = groupNames;
		this.powerRecordChannelOptions = powerRecordChannelOptions;
		this.handleChannelEnable = handleChannelEnable;
	}
	
	/**
	 * Process the checkboxes changed
	 * 
	 * @param change the <code>ListChangeListener</code> object
	 */
	public void process(ListChangeListener.Change<? extends TreeItem<String>> change)
	{
		// If channel enable is not set on a PAM then check all
		if ( handleChannelEnable )
		{
			int channelEnable = virtualDevice.getFixture().getFixtureChannels().getChannelEnable();
			
			// On a PAM whose fixture channel enable is 0, every box is forced checked and the
			// change itself is never processed, so no record command is sent for it.
			if ( isPAM() && channelEnable == 0 )
			{
				checkTreeView.getCheckModel().checkAll();
				checkTreeView.refresh();
				return;
			}
		}

		
		// Only the most recent Power or device-group item is kept here, so a batch that touches
		// several boxes reports just its last one to updateGroupChannel. If only synthetic-channel
		// commands ran, the empty strings are reported.
		boolean updated = false;
		String updatedGroup = "";
		String updatedChannel = "";
		String updatedState = "";
		
		while (change.next())
		{
			if (change.wasPermutated())
			{
				for (int i = change.getFrom(); i < change.getTo(); i++)
				{
					// permutate
				}
			}
			else if (change.wasUpdated())
			{
				// update item
			}
			else
			{
				// The cast requires every tree item to be a CheckBoxTreeItem. Any other item type
				// throws ClassCastException.
				for (TreeItem<String> remitem : change.getRemoved())
				{
					CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>)remitem;
					String name = (String) checkBoxTreeItem.getValue();
					CheckBoxTreeItem<String> parent = (CheckBoxTreeItem<String>) checkBoxTreeItem.getParent();
					
					
					// Power checkbox unchecked
					if ( isPower ( name , parent ) )
					{
						processPower ( name , parent , false );
						updated = true;
						updatedGroup = "Power";
						updatedChannel = name;
						updatedState = "OFF";
					}
					else
					{
						String actionCommand = null;
						// channel checkbox unchecked
						if ( ! groupNames.contains (name.toLowerCase()) && parent != null )
						{
							String parentName = (String) parent.getValue();
							
							// Channels known to the device configuration use the PPM or PAM record
							// command. Anything else under a group is handled as a synthetic
							// channel.
							if ( isDeviceGroupChannel ( parentName, name ) ) 
							{
								actionCommand =  uncheckedCommand ( name , parentName );
								updatedGroup = parentName;
								updatedChannel = name;
								updatedState = "OFF";
							}
							else
							{
								actionCommand = uncheckedCommand_syn_channel( name , parentName );
							}
						}
						// The command is null, and updated stays unchanged, when the device is
						// neither PPM nor PAM, when a synthetic channel is on a PPM, or when no
						// synthetic table row matches.
						if (actionCommand != null)
						{
							 ExecuteCommand execCmd = new ExecuteCommand ( virtualDevice );
							execCmd.executeAction(actionCommand);
							updated = true;
						}
						
					}
				}
				// Mirrors the removed-item handling above, but with checked commands and the ON
				// state.
				for (TreeItem<String> additem : change.getAddedSubList())
				{
					// add item(s)
					CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>)additem;
					String name = (String) checkBoxTreeItem.getValue();
					CheckBoxTreeItem<String> parent = (CheckBoxTreeItem<String>) checkBoxTreeItem.getParent();

					
					// Power checkbox checked
					if ( isPower ( name , parent ) )
					{
						processPower ( name , parent , true );
						updated = true;
						updatedGroup = "Power";
						updatedChannel = name;
						updatedState = "ON";
					}
					else
					{
						String actionCommand = null;
						// channel checkbox checked
						if ( ! groupNames.contains (name.toLowerCase()) && parent != null )
						{
							String parentName = (String) parent.getValue();
							
							if ( isDeviceGroupChannel ( parentName, name ) ) 
							{
								actionCommand = checkedCommand ( name , parentName );
								updatedGroup = parentName;
								updatedChannel = name;
								updatedState = "ON";
							}
							else
							{
								 actionCommand = checkedCommand_syn_channel( name , parentName );
							}
						}
						if (actionCommand != null)
						{
							ExecuteCommand execCmd = new ExecuteCommand ( virtualDevice );
							execCmd.executeAction(actionCommand);
							updated = true;
						}
					}
				}
			}
		}
		
		// The device configuration is updated once, after the whole change has been walked, rather
		// than per item.
		if ( updated )
		{
			Globals.qpsMainController.getDevice().getDeviceConfiguration()
					.updateGroupChannel(updatedGroup, updatedChannel, updatedState);
		}
	}
	
	/**
	 * Is the checkbox or parent the <code>Power</code> 
	 * 
	 * @param checkboxName - the checkbox description
	 * @param parent - the check parent
	 * 
	 * @return <code>true</code> when the checkbox is power
	 */
	private boolean isPower ( String checkboxName , CheckBoxTreeItem<String> parent )
	{
		// "Power" is matched case-sensitively, unlike group names. It matches both the Power
		// parent and any box under it.
		if ( checkboxName.equals("Power") )
		{
			return true;
		}
		else if ( parent != null && ((String) parent.getValue()).equals("Power") ) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** 
	 * Set the power recording channel options
	 * 
	 * @param checkboxName- the checkbox description
	 * @param parent - the check parent
	 * @param checked - <code>true</code> when the checkbox is checked or <code>false</code>
	 */
	private void processPower ( String checkboxName , CheckBoxTreeItem<String> parent , boolean checked )
	{
		String logMsg = "";
		
		// power parent checked
		if ( checkboxName.equals("Power") )
		{
			// The Power parent switches every power option at once, while a child box switches
			// only the option named by its text.
			powerRecordChannelOptions.setAll( checked );
			logMsg = "Total Power = " + checked;
		}
		// power channel checked/unchecked
		else if ( parent != null && ((String)parent.getValue()).equals("Power") ) 
		{
			powerRecordChannelOptions.setPower ( checkboxName , checked );
			logMsg = "Channel " + checkboxName + " Power = " + checked;
		}
		DebugUtil.devDebugMsgln(logMsg);
		AppProperties.getInstance().getQPSLogger().logToDefault(owner, Level.INFO, logMsg);
	}
	
	/**
	 * Get the check command that relates to the channel and group using the correct device protocol
	 * 
	 * @param channel - the device channel name
	 * @param group - the device group name
	 * 
	 * @return the check command or <code>null</code> when the device is neither PPM nor PAM.
	 */
	private String checkedCommand ( String channel , String group )
	{
		String cmd = null;
		
		// PPM is tested first, so a device reporting both PPM and PAM gets the PPM command order.
		if ( isPPM() )
		{
			cmd = checkedCommand_PPM ( channel , group );
		}
		else if ( isPAM() )	/* PAM */
		{
			cmd = checkedCommand_PAM ( channel , group );
		}
		
		return cmd;
	}
	
	/**
	 * Get the uncheck command that relates to the channel and group using the correct device protocol
	 * 
	 * @param channel - the device channel name
	 * @param group - the device group name
	 * 
	 * @return the uncheck command or <code>null</code> when the device is neither PPM nor PAM.
	 */
	private String uncheckedCommand ( String channel , String group )
	{
		String cmd = null;
		
		if ( isPPM() )
		{
			cmd = uncheckedCommand_PPM ( channel , group );
		}
		else if ( isPAM() )	/* PAM */
		{
			cmd = uncheckedCommand_PAM ( channel , group );
		}
		
		return cmd;
	}
	
	/**
	 * Create the <code>PPM</code> checked command string
	 * 
	 * @param channel - the channel name 
	 * @param group - the group name
	 * 
	 * @return the checked command string
	 */
	private String checkedCommand_PPM ( String channel , String group )
	{
		// PPM order is channel then group. For example, channel "A" and group "B" give
		// "RECord:A:B:ENAble ON".
		String cmd = "RECord:" + channel + ":" + group + ":ENAble ON";
		
		return cmd;
	}
	
	/**
	 * Create the <code>PPM</code> unchecked command string
	 * 
	 * @param channel - the channel name 
	 * @param group - the group name
	 * 
	 * @return the unchecked command string
	 */
	private String uncheckedCommand_PPM ( String channel , String group )
	{
		String cmd = "RECord:" + channel + ":" + group + ":ENAble OFF";
		
		return cmd;
	}
	
	/**
	 * Create the <code>PAM</code> checked command string
	 * 
	 * @param channel - the channel name 
	 * @param group - the group name
	 * 
	 * @return the checked command string
	 */
	private String checkedCommand_PAM ( String channel , String group )
	{
		// PAM order is group then channel. For example, channel "A" and group "B" give
		// "RECord:B:A:ENAble ON".
		String cmd = "RECord:" + group + ":" + channel + ":ENAble ON";
		
		return cmd;
	}
	
	/**
	 * Create the <code>PAM</code> unchecked command string
	 * 
	 * @param channel - the channel name 
	 * @param group - the group name
	 * 
	 * @return the unchecked command string
	 */
	private String uncheckedCommand_PAM ( String channel , String group )
	{
		String cmd = "RECord:" + group + ":" + channel + ":ENAble OFF";
		
		return cmd;
	}
	
	/**
	 * Create the <code>PAM</code> checked command string, which is for a synthetic channel
	 * 
	 * @param channel - the channel name 
	 * @param group - the group name
	 * 
	 * @return the checked command string
	 */
	private String checkedCommand_syn_channel ( String channel , String group )
	{
		// A PPM never gets a synthetic-channel command. The null makes process skip execution.
		// Otherwise the command is the matching synthetic table row's expression, or null when no
		// row has this name and group.
		if ( isPPM() )
		{
			return null;
		}
		// use the channel and group to locate the checked command in the syn channel table
    	Optional<ChannelFunctionsTableRowEntry> chFunctionsTableRowEntry = 
    			ChartWindowTabPaneController.recordingTabPane ( virtualDevice ).getSyntheticChannelsControl().getChannelFunctionsTable().getRowFromNameAndGroup(channel, group);
    	
    	// null when channel is not found
    	String cmd = chFunctionsTableRowEntry.map(ChannelFunctionsTableRowEntry::getCommandExpression).orElse(null);
    	
    	return cmd;
	}
	
	/**
	 * Create the <code>PAM</code> unchecked command string, which is for a synthetic channel
	 * 
	 * @param channel - the channel name 
	 * @param group - the group name
	 * 
	 * @return the unchecked command string
	 */
	private String uncheckedCommand_syn_channel ( String channel , String group )
	{
		// Unchecking a synthetic channel deletes it rather than disabling it. For example, channel
		// "A" and group "B" give "stream created channel delete chan(A,B)". A PPM gets null and
		// nothing is sent.
		if ( isPPM() )
		{
			return null;
		}
		// delete command using channel name and group
		String cmd = "stream created channel delete chan("+ channel + "," + group + ")";
		
		return cmd;
	}
	
	/**
	 *  Is the device a <code>PPM</code>
	 *  
	 * @return <code>true</code> when device is <code>PPM</code> or <code>false</code> 
	 */
	private boolean isPPM()
	{
		return virtualDevice.getXMLDeviceDefinition().Identity.isPPM();
	}

	/**
	 *  Is the device a <code>PAM</code>
	 *  
	 * @return <code>true</code> when device is <code>PAM</code> or <code>false</code> 
	 */
	private boolean isPAM()
	{
		return virtualDevice.getXMLDeviceDefinition().Identity.isPAM();
	}

	/**
	 * Return the checked and unchecked nodes relative to the check boxes. 
	 * Create a value and parent value pair for each.
	 *  
	 * @param checkedNodes - the checked nodes
	 * @param uncheckedNodes - the unchecked nodes
	 */
	public void checked_unchecked_NodeValues ( Set<Pair<String, String>> checkedNodes, Set<Pair<String, String>> uncheckedNodes ) 
	{		
		// Both sets are emptied first, so they describe only the current tree. Each node lands in
		// exactly one set, and the root pairs with a null parent value. Nodes sharing both value
		// and parent value collapse to one entry.
		checkedNodes.clear();
		uncheckedNodes.clear();
		
		ArrayList<TreeItem<?>> allNodes = TreeUtilities.allTreeNodes(checkTreeView);
		
		for ( TreeItem<?> n : allNodes )
		{
			CheckBoxTreeItem<String> node = (CheckBoxTreeItem<String>)n;
			CheckBoxTreeItem<String> nodeParent = (CheckBoxTreeItem<String>)n.getParent();
			
			String nodeValue = (String)node.getValue();
			String nodeParentValue = null;
			
			if ( nodeParent != null )
			{
				nodeParentValue = (String)nodeParent.getValue();
			}
			
			// create a key (nodeValue) and value (nodeParentName) pair
			Pair<String, String> pair = new Pair<String, String>(nodeValue, nodeParentValue);
			
			// add the node pair to the checked nodes when selected
			boolean isChecked = node.isSelected();
			
			if ( isChecked )
			{
				checkedNodes.add ( pair );
			}
			// add to the unchecked nodes
			else
			{
				uncheckedNodes.add (pair);
			}
			
		} // end of for():
	}
	
	/**
	 * Is this a known device group channel
	 *  
	 * @param group - the group name
	 * @param channel - the channel name
	 * 
	 * @return <code>true</code> when the device group channel is a known device channel
	 */
	private boolean isDeviceGroupChannel ( String group, String channel )
	{
		// Group names are compared ignoring case, and the channel is compared only against each
		// StringPair key, also ignoring case. The first match returns true.
		Map<String , TreeSet<StringPair>> groupChannels = Globals.qpsMainController.getDevice().getDeviceConfiguration().getGroupChannels();
		
		for (Iterator<Map.Entry<String , TreeSet<StringPair>>> it = groupChannels.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String , TreeSet<StringPair>> entry = (Map.Entry<String , TreeSet<StringPair>>) it.next();
			String grp = entry.getKey();
			TreeSet<StringPair> grpList = entry.getValue();
			
			if ( grp.equalsIgnoreCase( group ) )
			{
				for (Iterator<StringPair> jt = grpList.iterator(); jt.hasNext();)
				{
					StringPair pair = jt.next();
					
					if ( pair.getKey().equalsIgnoreCase( channel ) )
					{
						return true;	// group channel is known
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Is this a known device synthetic group channel
	 *  
	 * @param group - the group name
	 * @param channel - the channel name
	 * 
	 * @return <code>true</code> when the group channel is a known synthetic channel
	 */
	private boolean isSyntheticGroupChannel ( String group, String channel )
	{
		Map<String , TreeSet<StringPair>> groupChannels = Globals.qpsMainController.getDevice().getDeviceConfiguration().getGroupSyntheticChannels();
		
		for (Iterator<Map.Entry<String , TreeSet<StringPair>>> it = groupChannels.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String , TreeSet<StringPair>> entry = (Map.Entry<String , TreeSet<StringPair>>) it.next();
			String grp = entry.getKey();
			TreeSet<StringPair> grpList = entry.getValue();
			
			if ( grp.equalsIgnoreCase( group ) )
			{
				for (Iterator<StringPair> jt = grpList.iterator(); jt.hasNext();)
				{
					StringPair pair = jt.next();
					
					if ( pair.getKey().equalsIgnoreCase( channel ) )
					{
						return true;	// group channel is known
					}
				}
			}
		}
		
		return false;
	}
}
