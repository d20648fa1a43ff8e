package application.chartWindow.tabPanes.controls.synchls;

import java.util.List;

public class SyntheticChannelCommandUtils {

	/**
	 * For example ("CH1", "v", "add", ["a", "b"]) gives "stream create channel chan(CH1,v)
	 * add(a,b)". Arguments are joined with no spaces, and an empty list gives "()".
	 */
	public static String generateCreateCommandString(String channelName, String groupName, String functionName, List<String> argumentValues) {

		return "stream create channel chan(" + channelName + "," + groupName + ") " +
				functionName + "(" + String.join(",", argumentValues) + ")";
	}

	public static String generateDeleteCommandString(String channelName, String groupName) {

		// For example ("CH1", "v") gives "stream created channel delete chan(CH1,v)".
		return "stream created channel delete chan(" + channelName + "," + groupName + ")";

	}
	
	/**
	 * Convert electronic names of groups to our display names 
	 * @param deviceGroup Electronic group name e.g. "v" "a" "w"
	 * @return Display group name e.g. "Voltage" "Current" "Power"
	 */
	public static String convertAbbreviatedGroupToDisplayGroup(String deviceGroup) {
		// Matching ignores case and surrounding spaces. A null input throws.
		String testGroup = deviceGroup.trim().toLowerCase();
		
		switch (testGroup) {
		case "v":
			return "Voltage";
		case "a":
			return "Current";
		case "w":
			return "Power";
		case "d":
			return "Digital";
		}
		// Unknown groups are returned exactly as passed in, untrimmed and with the original case.
		return deviceGroup;
	}
	
	/**
	 * Convert our group names to electronic names 
	 * @param displayGroup Display group name e.g. "Voltage" "Current" "Power"
	 * @return Electronic group name e.g. "v" "a" "w"
	 */
	public static String convertDisplayGroupToAbbreviatedGroup(String displayGroup) {
		// Matching ignores case and surrounding spaces. Unknown names are returned exactly as
		// passed in.
		String testGroup = displayGroup.trim().toLowerCase();
		
		switch (testGroup) {
		case "voltage":
			return "v";
		case "current":
			return "a";
		case "power":
			return "w";
		case "digital":
			return "d";
		}
		return displayGroup;
	}
}
