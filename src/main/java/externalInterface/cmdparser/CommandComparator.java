/*
 * Orders commands alphabetically by full chain name, so "file load" sorts after "file" and before
 * "help".
 */
package externalInterface.cmdparser;

import java.util.Comparator;

public final class CommandComparator implements Comparator<Command> {
	
	@Override
	public int compare(Command command1, Command command2) {
		
		String command1Fullstr = command1.fullCommandString();
		String command2Fullstr = command2.fullCommandString();
		
		return command1Fullstr.compareTo(command2Fullstr);
	}
	
}
