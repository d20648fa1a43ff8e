/*
 * Maps each delimiter choice to its literal text; fromString reverses the lookup by exact string
 * match and returns null when no constant matches.
 */
package csvUtils;

public enum CSVDelimiters  {
	TAB ("\t"),
	SEMICOLON (";"),
	COMMA (","),
	SPACE (" "),
    OTHER ("");

	private final String delim;
    
	CSVDelimiters (String delim) {
	    this.delim = delim;
	}
    
	public String getString() { return delim; }

	public static CSVDelimiters fromString(String value) {
	    CSVDelimiters retVal = null;
	    for(CSVDelimiters dl: CSVDelimiters.values()){
	        if(dl.getString().equals(value)) {
	            return dl;
	        }
	    }
	    return retVal;
	}
}
