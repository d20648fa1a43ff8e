/*
 * Models a command as a chain of Command nodes linked through subCommand, e.g. a root "file" with
 * subcommand "load", and parses against the arguments of the last node. The builder methods
 * subCmd, arg and args assemble a definition. isSameCommand then matches a line's command words
 * against fullCommandString, isSameArguments checks the argument tokens and records errorMsg and
 * stdErrorMsg, and extractArgumentValues writes values into the last node's Argument objects.
 * argumentValueMap reads those values back; tokens come from CommandString, and the first
 * commandDepth() tokens are taken as the command words.
 */
package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Command extends CommandComponent {

	private String commandName;
	private Command subCommand;
	private Arguments arguments;
	
	private QPSCommand qpsCommand;
	
	/**
	 * Set by isSameArguments: both are "OK" on entry and are overwritten with a detailed and a
	 * short message on count or duplicate failures.
	 */
	private String errorMsg;
	private String stdErrorMsg;
	
	public Command() {
		commandName = null;
		subCommand = null;
		this.arguments = new Arguments();
	}
	
	public Command(String commandName) {
		this.commandName = commandName;
		subCommand = null;
		this.arguments = new Arguments();
	}
	
	public String getCommandName() {
		return commandName;
	}
	
	public Command getSubCommand() {
		return subCommand;
	}
	
	public Arguments getArguments() {
		return arguments;
	}
	
	public QPSCommand getQPSCommand() {
		return qpsCommand;
	}
	
	public void setQPSCommand(QPSCommand qpsCommand) {
		this.qpsCommand = qpsCommand;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
	
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public String getStdErrorMsg() {
		return stdErrorMsg;
	}
	
	public void setStdErrorMsg(String stdErrorMsg) {
		this.stdErrorMsg = stdErrorMsg;
	}
	
	/**
	 * Returns the receiver itself; called on an inner node, that node is the start.
	 */
	public Command firstCommand() {
		return this;
	}
	
	/**
	 * Follows subCommand links to the node that has none; a single command returns itself.
	 */
	public Command lastCommand() {
		Command prevCmd = this;
		Command nextCmd = this.subCommand;
		
		while(nextCmd != null) {
			prevCmd = nextCmd;
			nextCmd = nextCmd.subCommand;
		}
		
		Command lastCmd = prevCmd;
		
		return lastCmd;
	}
	
	public Arguments lastCommandArguments() {
		Command lastCommand = lastCommand();
		return lastCommand.arguments;
	}
	
	/**
	 * Joins each node's name with single spaces from this node down, e.g. file then load gives
	 * "file load"; a null name is appended as "null".
	 */
	public String fullCommandString() {
		
		List<String> commandNames = new ArrayList<String>();
		commandNames.add(this.commandName);
		
		Command prevCmd = this;
		Command nextCmd = this.subCommand;
		
		while(nextCmd != null) {
			commandNames.add(nextCmd.commandName);
			
			prevCmd = nextCmd;
			nextCmd = prevCmd.subCommand;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(int i=0; i<commandNames.size(); i++) {
			String cmdName = commandNames.get(i);
			sb.append(cmdName);
			
			if(i != commandNames.size()-1) {
				sb.append(" ");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Compares only the command words that CommandString.extractCommand takes from the line; a
	 * null result from it means no match.
	 */
	public boolean isSameCommand(String cmdString) {
		
		String cmdStringCommandOnly = CommandString.extractCommand(cmdString);
		
		if(cmdStringCommandOnly == null) {
			return false;
		}
		
		String fullCommandString = fullCommandString();
		
		if(cmdStringCommandOnly.equals(fullCommandString)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Resets both messages to "OK" first so messages from an earlier call don't carry over.
	 */
	public boolean isSameArguments(String cmdString) {
		
		errorMsg = "OK";
		stdErrorMsg = "OK";
		
		int commandDepth = commandDepth();
		
		Command lastCommand = lastCommand();
		
		int maxNumArgs = lastCommand.arguments.numberArguments();
		
		CommandString commandString = new CommandString(cmdString);
		String[] preparedTokens = commandString.preparedTokens();
		
		// Tokens past the first commandDepth are arguments; e.g. depth 2 with 3 defined arguments
		// and 6 tokens fails with "Expected 3 arguments but recieved 4".
		if(preparedTokens.length > commandDepth + maxNumArgs) {
			stdErrorMsg = "Fail: Too many arguments specified";
			errorMsg = "Expected " + maxNumArgs + " arguments but recieved " + (preparedTokens.length-commandDepth);
			return false;
		}
		
		int numArgs = preparedTokens.length-commandDepth;
		
		// A line with no argument tokens is valid; defaults fill in during extraction.
		if(numArgs == 0) {
			return true;
		}
		
		String[] preparedTokenArgs = new String[numArgs];
		
		for(int i=0; i<numArgs; i++) {
			preparedTokenArgs[i] = preparedTokens[commandDepth + i];
		}
		
		// ensure no named argument occurs more than once
		Set<String> namedArgs = new HashSet<String>();
		
		// The name is the text before the first '='; a second token with the same name fails.
		for(int i=0; i<preparedTokenArgs.length; i++) {
			
			String argToken = preparedTokenArgs[i];
			int equalsIndex = argToken.indexOf('=');
			
			if(equalsIndex != -1) {
				String namedArg = argToken.substring(0, equalsIndex);
				
				if(namedArgs.contains(namedArg)) {
					stdErrorMsg = "Fail: Command did not process correctly";
					errorMsg = "Named argument " + namedArg + " occurs more than once in the argument list";
					return false;
				}
				
				namedArgs.add(namedArg);
			}
		}
		
		// Positional tokens are not checked here; each named one must name an argument of the last
		// command, and a miss returns false without changing the messages.
		for(int i=0; i<numArgs; i++) {
			
			String prepapredTokenArg = preparedTokenArgs[i];
			int equalsIndex = prepapredTokenArg.indexOf("=");
			
			if(equalsIndex != -1) {
				String argName = prepapredTokenArg.substring(0, equalsIndex);
				
				// check that the name is one of the last command's arguments
				if(!lastCommand.arguments.isNamedArgument(argName)) {
					return false;
				}
				
			} 
		}
		
		return true;
	}
	
	/**
	 * Relies on isSameArguments having passed for this line, since it does not check names or
	 * token counts itself.
	 */
	public void extractArgumentValues(String cmdString) {
		
		int commandDepth = commandDepth();
		
		Command lastCommand = lastCommand();
		Arguments arguments = lastCommand.arguments;
		
		// Resets every argument to its default first, so arguments not mentioned get the default
		// rather than a value from an earlier line.
		arguments.setValuesToDefault();
		
		CommandString commandString = new CommandString(cmdString);
		String[] preparedTokens = commandString.preparedTokens();
		
		int numArgs = preparedTokens.length-commandDepth;
		
		if(numArgs == 0) {
			return;
		}
		
		String[] preparedTokenArgs = new String[numArgs];
		
		for(int i=0; i<numArgs; i++) {
			preparedTokenArgs[i] = preparedTokens[commandDepth + i];
		}
		
		// each preparedTokenArg[i] is either a positional value or of the form name=value
		
		for(int i=0; i<preparedTokenArgs.length; i++) {
		
			String prepapredTokenArg = preparedTokenArgs[i];
			
			boolean isNamedArg = false;
			int equalsIndex = -1;
			String argName = null;
			
			equalsIndex = prepapredTokenArg.indexOf("=");
				
			// The name is trimmed here, so "n =5" looks up "n".
			if(equalsIndex != -1) {
				isNamedArg = true;
				argName = prepapredTokenArg.substring(0, equalsIndex);
				argName = argName.trim();
			}
			
			boolean hasDoubleQuotes = false;
			
			// The quote search covers the whole token, name included, and marks the value as the
			// text between the first two double quotes.
			int firstQuoteIndex = prepapredTokenArg.indexOf("\"");
			int secondQuoteIndex = prepapredTokenArg.indexOf("\"", firstQuoteIndex+1);
			
			if(firstQuoteIndex != -1 && secondQuoteIndex != -1) {
				hasDoubleQuotes = true;
			}
			
			if(isNamedArg) {
				String value;
				
				// An unquoted value runs from after '=' up to the first whitespace character or
				// the end, e.g. "n=5 x" gives "5" and "n=" gives "".
				if(!hasDoubleQuotes) {
					int firstNonWSCharIndex = -1;
					
					for(int j=equalsIndex+1; j<prepapredTokenArg.length(); j++) {
						char ch = prepapredTokenArg.charAt(j);
						
						if(Character.isWhitespace(ch)) {
							firstNonWSCharIndex = j;
							break;
						}
					}
					
					if(firstNonWSCharIndex == -1) {
						value = prepapredTokenArg.substring(equalsIndex+1);
					} else {
						value = prepapredTokenArg.substring(equalsIndex+1,firstNonWSCharIndex);
					}
					
				} else {
					// E.g. d="a b" gives a b, keeping the inner space.
					value = prepapredTokenArg.substring(firstQuoteIndex+1, secondQuoteIndex);
				}
				
				Argument argument = lastCommand.arguments.getArgument(argName);
				argument.setValue(value);
				
			} else {
				// Positional token i fills argument i of the list, with named tokens counted in i;
				// e.g. in "x n=5 y", y goes to argument 2.
				Argument argument = lastCommand.arguments.getArgument(i);
				argument.setValue(prepapredTokenArg);
			}
			
		}
	}
	
	/**
	 * Counts this node plus every node below it, e.g. file then load gives 2.
	 */
	public int commandDepth() {
		int counter = 1;
		
		Command nextCmd = subCommand;
		
		while(nextCmd != null) {
			
			counter++;
			
			nextCmd = nextCmd.subCommand;
		}
		
		return counter;
	}
	
	/**
	 * Replaces any existing subcommand and returns the new node, so chained calls build deeper:
	 * new Command("file").subCmd("load").arg(a) adds a to load.
	 */
	public Command subCmd(String name) {
		
		this.subCommand = new Command(name);
		return this.subCommand;
	}
	
	public Command subCmd(Command subCommand) {
		this.subCommand = subCommand;
		return this.subCommand;
	}
	
	/**
	 * Returns this node, so further arg calls add to the same node.
	 */
	public Command arg(Argument argument) {
		arguments.addArgument(argument);
		return this;
	}
	
	/**
	 * A set value wins over the default, and an argument with neither maps to null; call
	 * extractArgumentValues first to see parsed values.
	 */
	public Map<String,String> argumentValueMap() {
		Map<String,String> argValMap = new HashMap<String,String>();
		
		Arguments args = lastCommandArguments();
		int numArgs = args.numberArguments();
		
		for(int i=0; i<numArgs; i++) {
			Argument arg = args.getArgument(i);
			String argName = arg.getName();
			String defVal = arg.getDefaultValue();
			String val = arg.getValue();
			String argVal = null;
			
			if(defVal != null) {
				argVal = defVal;
			}
			
			if(val != null) {
				argVal = val;
			}
			
			argValMap.put(argName, argVal);
		}
		
		return argValMap;
	}
	
	/**
	 * Replaces the Arguments object itself; the passed object is shared, not copied.
	 */
	public Command args(Arguments arguments) {
		
		this.arguments = arguments;
		return this;
	}
	
	/**
	 * Shows the full chain name but only the last node's arguments, or NONE when it has none.
	 */
	public String toString_Definition() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("Cmd");
		sb.append("[");
		
		String commandChain = fullCommandString();
		sb.append("name: ").append(commandChain);
		
		Command lastCmd = lastCommand();
		sb.append(", ").append("args: [");
			
		int numArguments = lastCmd.arguments.numberArguments();
			
		if(numArguments == 0) {
			sb.append("NONE");
		}
			
		for(int i=0; i<numArguments; i++) {
			Argument argument = lastCmd.arguments.getArgument(i);
			sb.append(argument.toString_Definition());
				
			if(i != numArguments-1) {
				sb.append(", ");
			}
		}
			
		sb.append("]");
		
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * Same layout as toString_Definition, with each argument's evaluated form.
	 */
	public String toString_Evaluated() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("Cmd");
		sb.append("[");
		
		String commandChain = fullCommandString();
		sb.append("name: ").append(commandChain);
		
		Command lastCmd = lastCommand();
		sb.append(", ").append("args: [");
			
		int numArguments = lastCmd.arguments.numberArguments();
			
		if(numArguments == 0) {
			sb.append("NONE");
		}
			
		for(int i=0; i<numArguments; i++) {
			Argument arg = lastCmd.arguments.getArgument(i);
			String argString = arg.toString_Evaluated(); 
			sb.append(argString);
				
			if(i != numArguments-1) {
				sb.append(", ");
			}
		}
			
		sb.append("]");
		
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * One index line: the full chain name, " ~ ", the description and a newline.
	 */
	public String commandIndex() {
		StringBuilder sb = new StringBuilder();
		
		String fullCommandnName = fullCommandString();
		
		sb.append(fullCommandnName).append(" ~ ").append(description).append("\n");
		
		String s = sb.toString();
		
		return s;
	}
	
	/**
	 * The see-also, arguments, notes and examples sections appear only when non-empty; seeAlso,
	 * notes and examples come from CommandComponent and must be non-null.
	 */
	public String fullCommandSummary() {
		
		StringBuilder sb = new StringBuilder();
		
		String fullCommandnName = fullCommandString();
		
		sb.append("Command: " + fullCommandnName).append("\n");
		sb.append("Description: " + description).append("\n");
		sb.append("Version: " + version).append("\n");
		
		if(!seeAlso.isEmpty()) {
			sb.append("See also: " + getSeeAlsoAsString()).append("\n");
		}
		
		Arguments args = lastCommandArguments();
		int numArgs = args.numberArguments();
		
		if(numArgs != 0) {
			sb.append("Arguments").append("\n");
			
			for(int i=0; i<numArgs; i++) {
				Argument arg = args.getArgument(i);
				String argFullSummary = arg.fullArgumentSummary();
				sb.append(argFullSummary);
				sb.append("\n");
			}
		}
		
		if(!notes.isEmpty()) {
			sb.append("Notes:").append("\n");
			
			int numNotes = notes.size();
			
			for(int i=0; i<numNotes; i++) {
				String note = notes.get(i);
				sb.append(note);
				sb.append("\n");
			}
		}
		
		if(!examples.isEmpty()) {
			sb.append("Examples:").append("\n");
			
			int numExamples = examples.size();
			
			for(int i=0; i<numExamples; i++) {
				String example = examples.get(i);
				sb.append(example);
				sb.append("\n");
			}
		}
		
		String s = sb.toString();
		
		return s;
	}
	
	/**
	 * String.split drops trailing empty strings, so a final newline adds no empty entry; the
	 * optional ">" line is appended last.
	 */
	public static List<String> fullCommandSummaryAsList(String fullCommandSummary, boolean appendFinalTerminalCharacter) {
		List<String> list = new ArrayList<String>();
		
		String[] tokens = fullCommandSummary.split("\n");
		
		for(int i=0; i<tokens.length; i++) {
			list.add(tokens[i]);
		}
		
		if(appendFinalTerminalCharacter) {
			list.add(">");
		}
		
		return list;
	}
	
}
