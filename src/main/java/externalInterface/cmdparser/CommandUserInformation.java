/*
 * Builds help text from the parser's commands, sorted by CommandComparator on a copy so the
 * parser's own list keeps its order. fullCommandSummary concatenates each command's summary, and
 * toFile writes an optional header, index and summary.
 */
package externalInterface.cmdparser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * User documentation of the supported commands, in command name order:
 * an index (one line per command) and the full summary of each command.
 */
public final class CommandUserInformation {
	
	private CommandParser commandParser;
	
	public CommandUserInformation(CommandParser commandParser) {
		this.commandParser = commandParser;
	}
	
	public String fullCommandSummary() {
		StringBuilder sb = new StringBuilder();
		
		for (Command command : sortedCommands()) {
			sb.append(command.fullCommandSummary()).append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Writes the header, then the index lines, then the summaries, each only when asked; returns
	 * false on any I/O failure, which may leave a partly written file.
	 */
	public boolean toFile(String file, String header, boolean commandSummary, boolean commandIndex) {
		List<Command> commands = sortedCommands();
		
		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(file))) {
			if (header != null) {
				writer.write(header);
				writer.write("\n");
			}
			
			if (commandIndex) {
				for (Command command : commands) {
					writer.write(command.commandIndex());
				}
				// One newline follows the index entries, which are written back to back.
				writer.write("\n");
			}
			
			if (commandSummary) {
				writer.write(fullCommandSummary());
			}
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	private List<Command> sortedCommands() {
		List<Command> commands = new ArrayList<Command>(commandParser.getCommands().getCommands());
		commands.sort(new CommandComparator());
		return commands;
	}
	
}
