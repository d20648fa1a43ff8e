package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands the parser knows, kept in the order in which they were added.
 */
public final class Commands {
	
	private List<Command> commands;
	
	public Commands() {
		commands = new ArrayList<Command>();
	}
	
	public void addCommand(Command command) {
		commands.add(command);
	}
	
	public List<Command> getCommands() {
		return commands;
	}
	
	/**
	 * Finds a command by its full name, eg "$chart snapshot"; null if there is none.
	 */
	public Command findCommand(String fullCommandString) {
		
		for (Command command : commands) {
			if (command.fullCommandString().equals(fullCommandString)) {
				return command;
			}
		}
		
		return null;
	}
	
}
