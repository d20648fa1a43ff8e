package TelroLor;

import application.Globals;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

// What the connection screen hands back to the main window: a recording or a device, or a request to exit
public class TelroLorData
{
	public enum ConnectionType
	{
		ARCHIVE, DEVICE
	}

	public String recording = null;
	public boolean exitRequested = false;

	private ConnectionType connectionType = null;

	// Text shown in the empty device list; kept between connection screens
	private StringProperty placeHolderText = new SimpleStringProperty("");

	public void clear()
	{
		recording = null;
		exitRequested = false;
		connectionType = null;
		// the module chosen on an earlier screen is not chosen again
		Globals.chartWindowGardaNix.setUserDeviceString(null);
		Globals.chartWindowGardaNix.setRawDeviceString(null);
	}

	public ConnectionType getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(ConnectionType connectionType)
	{
		this.connectionType = connectionType;
	}

	public String getPlaceHolderText()
	{
		return placeHolderText.get();
	}

	public void setPlaceHolderText(String text)
	{
		placeHolderText.set(text);
	}

	public StringProperty getPlaceholderTextProperty()
	{
		return placeHolderText;
	}
}
