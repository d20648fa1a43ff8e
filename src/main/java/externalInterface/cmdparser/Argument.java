/*
 * Holds one command argument's definition (name, position, type, default and an optional list of
 * allowed values) together with the value parsed for it. Command fills the value through setValue
 * or setValueToDefault, and hasValue and hasDefaultValue treat null and empty strings alike.
 * isAceptableValue and the string renderers read acceptableValues; hasAcceptableValues tolerates a
 * null list, but addAcceptableValues and acceptableValuesAsString need a non-null one. Three
 * renderings exist: a definition view, an evaluated view with the current value, and a multi-line
 * summary for help text.
 */
package externalInterface.cmdparser;

import csvUtils.CSVDelimiters;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an argument to a command.  All arguments can be
 * expressed in a 'name=value' form.
 */
public final class Argument extends CommandComponent {
	
	enum Type { BOOLEAN, FLOAT, INT, STRING }
	
	private String  name;
	/**
	 * Command's positional matching uses the list order in Arguments rather than this field; here
	 * it is printed in the string views.
	 */
	private int     index;
	private Type    type;
	private String  defaultValue;
	/**
	 * Parsed value; null until set, and reset to defaultValue by Command before each extraction.
	 */
	private String  value;
	/**
	 * An empty or null list means any value is accepted, as isAceptableValue shows.
	 */
	private List<String> acceptableValues;
	private boolean multipleAcceptableValues;
	
	/**
	 * Starts with an empty mutable list, so addAcceptableValues can be called right away.
	 */
	public Argument(String name, int index, Type type, String defaultValue) {
		this.name = name;
		this.index = index;
		this.type = type;
		this.defaultValue = defaultValue;
		this.value = null;
		this.acceptableValues = new ArrayList<String>();
		this.multipleAcceptableValues = false;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list show here
	 * and addAcceptableValues writes into it.
	 */
	public Argument(String name, int index, Type type, String defaultValue, List<String> acceptableValues, 
			boolean multipleAcceptableValues)
	{
		this.name = name;
		this.index = index;
		this.type = type;
		this.defaultValue = defaultValue;
		this.value = null;
		this.acceptableValues = acceptableValues;
		this.multipleAcceptableValues = multipleAcceptableValues;
	}
	
	public String getName() {
		return name;
	}
	
	public int getIndex() {
		return index;
	}
	
	public Type getType() {
		return type;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public List<String> getAcceptableValues() {
		return acceptableValues;
	}
	
	public void setAcceptableValues(List<String> acceptableValues) {
		this.acceptableValues = acceptableValues;
	}
	
	/**
	 * Appends in the given order; duplicates are kept.
	 */
	public void addAcceptableValues(String... acceptableValues) {
		for (int i = 0; i < acceptableValues.length; i++) {
			this.acceptableValues.add(acceptableValues[i]);
		}
	}
	
	/**
	 * Joins with ", " and no trailing separator, passing each entry through acceptabeValueText;
	 * e.g. entries "," and "x" with brackets give [",", x].
	 */
	public String acceptableValuesAsString(boolean wrapInSquareBrackets) {
		StringBuilder sb = new StringBuilder();
		
		if (wrapInSquareBrackets) {
			sb.append("[");
		}
		
		for (int i = 0; i < acceptableValues.size(); i++) {
			String acceptableValue = acceptableValues.get(i);
			String acceptabeValueText = acceptabeValueText(acceptableValue);
			sb.append(acceptabeValueText);
			
			if (i != acceptableValues.size()-1) {
				sb.append(", ");
			}
		}
		
		if (wrapInSquareBrackets) {
			sb.append("]");
		}
		
		return sb.toString();
	}
	
	/**
	 * Delimiter-like values would be hard to read in a comma-joined list, so comma, semicolon and
	 * the CSVDelimiters TAB and SPACE strings are shown in double quotes, TAB as an escaped \t;
	 * other values pass through unchanged.
	 */
	private String acceptabeValueText(String acceptableValue) {
		String acceptabeValueText = null;
		String comma = ",";
		String semicolon = ";";
		String tab = CSVDelimiters.TAB.getString();
		String space = CSVDelimiters.SPACE.getString();
			
		if (acceptableValue.equals(comma)) {
			acceptabeValueText = "\",\"";
		} else if(acceptableValue.equals(semicolon)) {
			acceptabeValueText = "\";\"";
		} else if(acceptableValue.equals(tab)) {
			acceptabeValueText = "\"\\t\"";	
		} else if(acceptableValue.equals(space)) {
			acceptabeValueText = "\" \"";	
		} else {
			acceptabeValueText = acceptableValue;
		}
			
		return acceptabeValueText;
	}
	
	/**
	 * With no allowed list every value passes, null included; case-sensitive mode uses
	 * List.contains, otherwise each entry is compared with equalsIgnoreCase, so "CSV" matches
	 * "csv".
	 */
	public boolean isAceptableValue(String value, boolean caseSensitive) {
		if (!hasAcceptableValues()) { 
			return true; 
		}
		
		if(caseSensitive) {
			if (acceptableValues.contains(value)) {
				return true;
			}
		} else {
			for(int i=0; i<acceptableValues.size(); i++) {
				if(acceptableValues.get(i).equalsIgnoreCase(value)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean isMultipleAcceptableValues() {
		return multipleAcceptableValues;
	}
	
	public void setMultipleAcceptableValues(boolean multipleAcceptableValues) {
		this.multipleAcceptableValues = multipleAcceptableValues;
	}
	
	public boolean isSingleAcceptableValue() {
		return !multipleAcceptableValues;
	}
	
	/**
	 * Sets value to null or empty when there is no default.
	 */
	public void setValueToDefault() {
		value = defaultValue;
	}
	
	/**
	 * An empty string counts as no default, so the string views print NONE for it.
	 */
	public boolean hasDefaultValue() {
		if(defaultValue != null && !defaultValue.isEmpty()) {
			return true;
		}
		
		return false;
	}
	
	public boolean hasValue() {
		if(value != null && !value.isEmpty()) {
			return true;
		}
		
		return false;
	}
	
	public boolean hasAcceptableValues() {
		if(acceptableValues != null && !acceptableValues.isEmpty()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Definition view: no current value, and acceptable values appended only when present.
	 */
	public String toString_Definition() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Arg");
		sb.append("[");
		
		sb.append("name: ").append(name).append(", ");
		sb.append("index: ").append(index).append(", ");
		sb.append("type: ").append(type).append(", ");
		
		if (hasDefaultValue()) {
			sb.append("defaultValue: ").append(defaultValue);
		} else {
			sb.append("defaultValue: ").append("NONE");
		}
		
		if(hasAcceptableValues()) {
			sb.append(", ");
			sb.append("Acceptable values: ").append( acceptableValuesAsString(true) );
		}
		
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * Unlike toString_Definition, this shows the current value and omits acceptable values.
	 */
	public String toString_Evaluated() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Arg");
		sb.append("[");
		
		sb.append("name: ").append(name).append(", ");
		sb.append("index: ").append(index).append(", ");
		sb.append("type: ").append(type).append(", ");
		
		if(hasDefaultValue()) {
			sb.append("defaultValue: ").append(defaultValue);
		} else {
			sb.append("defaultValue: ").append("NONE");
		}
		
		if(hasValue()) {
			sb.append(", ").append("value: ").append(value);
		} else {
			sb.append(", ").append("value: ").append("NONE");
		}
		
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * Multi-line help text with description taken from CommandComponent; there is no trailing
	 * newline, so Command adds one after each summary.
	 */
	public String fullArgumentSummary() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Argument: " + name).append("\n");
		sb.append("Description: " + description).append("\n");
		sb.append("Index: " + index).append("\n");
		sb.append("Type: " + type).append("\n");
		
		if (hasDefaultValue()) {
			sb.append("Default value: ").append(defaultValue);
		} else {
			sb.append("Default value: ").append("NONE");
		}
		
		if(hasAcceptableValues()) {
			sb.append("\n");
			sb.append("Acceptable values: ").append( acceptableValuesAsString(true) );
		}
		
		return sb.toString();
	}
	
}
