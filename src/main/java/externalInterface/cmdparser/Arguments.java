/*
 * Ordered list of a command's Argument definitions. List position is what Command uses to match
 * positional tokens, while name lookups scan in order and return the first match.
 */
package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

public final class Arguments {

	private List<Argument> arguments;
	
	public Arguments() {
		arguments = new ArrayList<Argument>();
	}
	
	/**
	 * Adds an argument.  The order in which the arguments are added is the order
	 * in which they are defined.
	 */ 
	public void addArgument(Argument argument) {
		arguments.add(argument);
	}
	
	public boolean hasArguments() {
		return !arguments.isEmpty();
	}
	
	public int numberArguments() {
		return arguments.size();
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it affect this set.
	 */
	public List<Argument> getArguments() {
		return arguments;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0..size-1.
	 */
	public Argument getArgument(int index) {
		return arguments.get(index);
	}
	
	/**
	 * Returns null when no argument has that name, so callers must check.
	 */
	public Argument getArgument(String argName) {
		
		for (Argument argument : arguments) {
			if (argument.getName().equals(argName)) {
				return argument;
			}
		}
		
		return null;
	}
	
	public boolean isNamedArgument(String argName) {
		for (Argument argument : arguments) {
			if (argument.getName().equals(argName)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Called before parsing so arguments not given on the line fall back to their defaults.
	 */
	public void setValuesToDefault() {
		for(Argument argument : arguments) {
			argument.setValueToDefault();
		}
	}
	
}
