package externalInterface.cmdparser;

import externalInterface.StdErrMsgs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Parses a '$' command line against the supported commands: finds the command,
 * fills its argument values and checks them.
 */
public final class CommandParser {
	
	private Commands commands;
	private SpecialCommands specialCommands;
	
	private Command parsedCommand;
	private String parseErrorMsg;
	
	public CommandParser() {
		commands = new Commands();
		parsedCommand = null;
		parseErrorMsg = null;
		
		new SupportedCommands(this).buildCommandParser();
		specialCommands = new SpecialCommands(this);
	}
	
	public Commands getCommands() {
		return commands;
	}
	
	public Command getParsedCommand() {
		return parsedCommand;
	}
	
	public void setParsedCommand(Command parsedCommand) {
		this.parsedCommand = parsedCommand;
	}
	
	public String getParseErrorMsg() {
		return parseErrorMsg;
	}
	
	/**
	 * Parses cmdString; on success getParsedCommand() holds the command with its argument
	 * values, otherwise getParseErrorMsg() says why it failed.
	 */
	public boolean parse(String cmdString) {
		parsedCommand = null;
		parseErrorMsg = null;
		
		specialCommands.handleSpecialCases(cmdString);
		
		if (specialCommands.wasHandledAsSpecialCase()) {
			return true;
		}
		
		String[] tokens = new CommandString(cmdString).preparedTokens();
		
		// deeper commands first, so that "$stream record duration" is not taken as "$stream record" with an argument
		List<Command> candidates = new ArrayList<Command>(commands.getCommands());
		candidates.sort(Comparator.comparingInt(Command::commandDepth).reversed());
		
		Command rejectedCommand = null;
		
		for (Command command : candidates) {
			int commandDepth = command.commandDepth();
			
			if (tokens.length < commandDepth) {
				continue;
			}
			
			String commandWords = String.join(" ", Arrays.copyOf(tokens, commandDepth));
			
			if (!command.isSameCommand(commandWords)) {
				continue;
			}
			
			if (command.isSameArguments(cmdString)) {
				command.extractArgumentValues(cmdString);
				parseErrorMsg = checkArgumentValues(command);
				
				if (parseErrorMsg != null) {
					return false;
				}
				
				parsedCommand = command;
				return true;
			}
			
			if (rejectedCommand == null) {
				rejectedCommand = command;
			}
		}
		
		if (rejectedCommand == null) {
			parseErrorMsg = StdErrMsgs.ERROR_TYPE_BAD_COMMAND;
		} else if (rejectedCommand.getStdErrorMsg().equals("OK")) {
			// isSameArguments() gives no message for a name that is not one of the command's arguments
			parseErrorMsg = StdErrMsgs.errorMessagesEachOnNewLine(StdErrMsgs.ERROR_TYPE_BAD_ARG,
					"Unknown argument name for " + rejectedCommand.fullCommandString());
		} else {
			parseErrorMsg = StdErrMsgs.errorMessagesEachOnNewLine(rejectedCommand.getStdErrorMsg(), rejectedCommand.getErrorMsg());
		}
		
		return false;
	}
	
	// null when every argument has an acceptable value and every argument without a default has been given one
	private String checkArgumentValues(Command command) {
		Arguments arguments = command.lastCommandArguments();
		
		for (Argument argument : arguments.getArguments()) {
			String value = argument.getValue();
			
			if (value == null) {
				return StdErrMsgs.errorMessagesEachOnNewLine(StdErrMsgs.ERROR_TYPE_MISSING_ARG,
						"Argument " + argument.getName() + " requires a value");
			}
			
			String[] values = argument.isMultipleAcceptableValues() ? value.split(",") : new String[] { value };
			
			for (String v : values) {
				if (!argument.isAceptableValue(v, false)) {
					return StdErrMsgs.errorMessagesEachOnNewLine(StdErrMsgs.ERROR_TYPE_BAD_ARG_VALUE,
							"Acceptable values for " + argument.getName() + ": " + argument.acceptableValuesAsString(true));
				}
			}
		}
		
		return null;
	}
	
}
