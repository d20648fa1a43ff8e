package BrireBex;

/**
 * A check state change of a group or channel in the channels tree, sent to the tree's listeners.
 */
public final class ChannelsTreeChange {
	public final boolean isGroup;
	public final boolean isChannel;
	public final String groupName;
	public final String channelName;
	public final boolean isSelected;


	public ChannelsTreeChange(boolean isGroup, boolean isChannel, String groupName, String channelName, boolean isSelected) {
		this.isGroup = isGroup;
		this.isChannel = isChannel;
		this.groupName = groupName;
		this.channelName = channelName;
		this.isSelected = isSelected;
	}

}
