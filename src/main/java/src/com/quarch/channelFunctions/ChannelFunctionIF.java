package src.com.quarch.channelFunctions;

import java.util.regex.Pattern;

/**
 * Patterns of the channel parameters of synthetic channel functions, e.g. "channel(Voltage, 12v)"
 */
public interface ChannelFunctionIF {

	/** channel(Group, Name), with the whole parameter, the group and the name as named groups */
	Pattern CHANNEL_PARAMETER_PATTERN = Pattern.compile(
			"(?<wholeParameter>channel\\s*\\(\\s*(?<channelGroup>[^,()]+?)\\s*,\\s*(?<channelName>[^,()]+?)\\s*\\))",
			Pattern.CASE_INSENSITIVE);

	/** a comma separated list of channel(Group, Name) parameters */
	Pattern CHANNEL_PARAMETER_LIST_PATTERN = Pattern.compile(
			"\\s*channel\\s*\\([^,()]+,[^,()]+\\)(\\s*,\\s*channel\\s*\\([^,()]+,[^,()]+\\))*\\s*",
			Pattern.CASE_INSENSITIVE);
}
