/*
 * Lists the x-axis modes, each carrying a code and a display text, with a lookup by code and a
 * string list for choice lists.
 */
package telvaLio;

import java.util.ArrayList;
import java.util.EnumSet;

public enum XAxisModes {
	ABSOLUTE("Absolute","Absolute"),
	RELATIVE("Relative","Relative"),
	COUNT("Count","Count");

    private String code;     
    private String text;
    
    XAxisModes(String code, String text) {
        this.code = code;
        this.text = text;
    }   
    
    public String getCode() { return code; }     
    
    public String getText() { return text; }
    
    /**
     * Matches codes case-sensitively against the stored code and returns null, not an exception,
     * when no mode matches.
     */
    public static XAxisModes getByCode(String code) {        
        for (XAxisModes tu : XAxisModes.values()) {
            if (tu.code.equals(code)){
                return tu;
            }
        }
        return null;
    }

    /**
     * Entries come from the overridden toString, so the list holds display texts in declaration
     * order.
     */
    public static ArrayList<String> getAllAsStringList(){
        ArrayList<String> retVal = new ArrayList<String>();
    	for(XAxisModes m: EnumSet.allOf(XAxisModes.class)){
    		retVal.add(m.toString());
    	}
    	return retVal;
    }

    @Override
    public String toString(){
    	return text;
    }	    
}
