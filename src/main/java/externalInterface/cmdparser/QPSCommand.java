package externalInterface.cmdparser;

import RenlaTra.CmdStruct;

import java.util.Map;

/**
 * The work done by a command: given the command's argument values
 * (argument name -> value) it returns the response to send back.
 */
@FunctionalInterface
public interface QPSCommand {
	
	/**
	 * As the only abstract method, a lambda can implement a command.
	 */
	CmdStruct execute(Map<String,String> argValMap);
	
}
