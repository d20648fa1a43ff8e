/*
 * Plain holder for a command's text, its description and an internal flag; all three fields are
 * public and mutable.
 */
package externalInterface.cmdparser;

/**
 * Stores basic information about a command
 */
public final class CommandInfo {
	
	public String command;
	
	public String description;
	public boolean isInternal;
	
	public CommandInfo(String command, String description, boolean isInternal) {
		this.command = command;
		this.description = description;
		this.isInternal = isInternal;
	}

}
