/*
 * Lists the two annotation kinds. Each kind has a display label, and getByText matches that label
 * exactly, including case, to find the constant.
 */
package annotations;

/**
 * This has all the different annotation types.
 */

public enum AnnotationTypes {
	ANNOTATION ("Annotation"), COMMENT("Comment");

	private String text;
	
	AnnotationTypes(String text) {
	        this.text = text;
	  }

    public String getText() { 
    	return this.text; 
    	}
    
    public static AnnotationTypes getByText(String text) {
        for(AnnotationTypes at : values()) {
            if(at.getText().equals(text)) {
            	return at;
            }
        }
        // Gives null when no label matches, e.g. for "comment".
        return null;
    }
}
