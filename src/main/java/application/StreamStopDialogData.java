/*
 * Mutable values passed to the stream stop dialog; deleteOnClose gets the user's choice.
 */
package application;

import javafx.beans.property.StringProperty;

public class StreamStopDialogData
{
	public StringProperty streamState;
	public String recordingLocation;
	public boolean deleteOnClose; 
}
