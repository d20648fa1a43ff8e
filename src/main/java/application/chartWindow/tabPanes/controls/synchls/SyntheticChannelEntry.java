package application.chartWindow.tabPanes.controls.synchls;

/**
 * A synthetic channel in the channel functions table, as passed to the listeners of SyntheticChannelsControl
 */
public final class SyntheticChannelEntry {

	private final String channelName;
	private final String groupName;

	public SyntheticChannelEntry(String channelName, String groupName, String functionName) {
		this.channelName = channelName;
		this.groupName = groupName;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getGroupName() {
		return groupName;
	}
}
