package dataSource;

/**
 * Identifies a device channel by its group and name, e.g. to remember which channels of a chart window are disabled.
 */
public class DeviceChannelStringId {
	private final String group;
	private final String name;

	public DeviceChannelStringId(String group, String name) {
		this.group = group;
		this.name = name;
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}
}
