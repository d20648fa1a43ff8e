/*
 * Subclasses gather help text here: setters replace the description and version, while notes,
 * examples and related command names accumulate in call order.
 */
package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The user information shared by commands and arguments: a description,
 * the command set version, notes, examples and related commands.
 */
public abstract class CommandComponent {
	
	protected String description;
	protected int version;
	protected List<String> notes;
	protected List<String> examples;
	protected List<String> seeAlso;
	
	/**
	 * Lists start empty, not null, so the adders and the join need no checks.
	 */
	public CommandComponent() {
		description = "";
		version = 0;
		notes = new ArrayList<String>();
		examples = new ArrayList<String>();
		seeAlso = new ArrayList<String>();
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public void addNote(String note) {
		notes.add(note);
	}
	
	public void addExample(String example) {
		examples.add(example);
	}
	
	public void addSeeAlso(String seeAlsoCommand) {
		seeAlso.add(seeAlsoCommand);
	}
	
	/**
	 * With no related commands the result is an empty string.
	 */
	public String getSeeAlsoAsString() {
		return String.join(", ", seeAlso);
	}
	
}
