/*
 * Holds fixed file names and one extension as string constants; two are public, three
 * package-visible.
 */
package FileIO;

public class AdditionalFiles {

    static final String filesSetIDExtension = "qps";
    static final String notesText = "notes.txt";
    static final String triggersText = "triggers.txt";
    public static final String annotationsXML = "annotations.xml";
    public static final String confXML = "conf.xml";


}
