/*
 * The stream recording modes: none, preview stream, or persistent stream.
 */
package dataSource;

public enum StreamRecordModes {
    NONE,
    PREVIEWSTREAM,  
    PERSISTENTSTREAM
}
