package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * A command line as typed by the user, split into tokens at white space.
 * A double-quoted part stays whole (with its quotes) so that a value such as
 * function="rms(100ms, chan(L1,V))" is one token.
 */
public final class CommandString {
	
	private String cmdString;
	
	public CommandString(String cmdString) {
		this.cmdString = cmdString;
	}
	
	public String[] preparedTokens() {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean inQuotes = false;
		
		for (int i = 0; i < cmdString.length(); i++) {
			char ch = cmdString.charAt(i);
			
			if (ch == '"') {
				inQuotes = !inQuotes;
			}
			
			if (!inQuotes && Character.isWhitespace(ch)) {
				if (token.length() != 0) {
					tokens.add(token.toString());
					token.setLength(0);
				}
			} else {
				token.append(ch);
			}
		}
		
		if (token.length() != 0) {
			tokens.add(token.toString());
		}
		
		return tokens.toArray(new String[0]);
	}
	
	/**
	 * The command words of cmdString joined by single spaces, eg "$stream  channels" gives
	 * "$stream channels"; null if cmdString is not a command (it must start with '$').
	 */
	public static String extractCommand(String cmdString) {
		if (cmdString == null) {
			return null;
		}
		
		String[] tokens = new CommandString(cmdString).preparedTokens();
		
		if (tokens.length == 0 || !tokens[0].startsWith("$")) {
			return null;
		}
		
		return String.join(" ", tokens);
	}
	
}
