/*
 * Maps each line-ending choice to its characters, LF or CR LF; fromString returns the constant
 * whose text equals the argument exactly, or null if none does.
 */
package csvUtils;

public enum CSVLineTerminators  {
	Lf ("\n"),
	CrLf ("\r\n");

	private final String lineTerminator;
    
	CSVLineTerminators (String lineTerminator) {
	    this.lineTerminator = lineTerminator;
	}
    
	public String getString() { return lineTerminator; }

	public static CSVLineTerminators fromString(String value) {
		CSVLineTerminators retVal = null;
	    for(CSVLineTerminators lt: CSVLineTerminators.values()){
	        if(lt.getString().equals(value)) {
	            return lt;
	        }
	    }
	    return retVal;
	}

}
