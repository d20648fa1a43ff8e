package src.com.quarch.channelFunctions;

import java.util.regex.Pattern;

/**
 * Patterns of the channel parameters of synthetic channel functions, e.g. "chan(12v, v)"
 */
public interface ChannelFunctionIF {

	/** chan(Name, Group), with the whole parameter, the name and the group as named groups */
	Pattern CHANNEL_PARAMETER_PATTERN = Pattern.compile(
			"(?<wholeParameter>chan\\s*\\(\\s*(?<channelName>[^,()]+?)\\s*,\\s*(?<channelGroup>[^,()]+?)\\s*\\))",
			Pattern.CASE_INSENSITIVE);

	/** a comma separated list of chan(Name, Group) parameters */
	Pattern CHANNEL_PARAMETER_LIST_PATTERN = Pattern.compile(
			"\\s*chan\\s*\\([^,()]+,[^,()]+\\)(\\s*,\\s*chan\\s*\\([^,()]+,[^,()]+\\))*\\s*",
			Pattern.CASE_INSENSITIVE);
}
