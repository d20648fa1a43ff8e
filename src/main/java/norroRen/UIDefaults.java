package norroRen;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;

public class UIDefaults {
	/**
	 * The tooltips name the action a click takes, so the ON state shows "Set Outputs Off".
	 */
	public static final String OutputOnToolTipText = "Set Outputs Off";
	public static final String OutputOffToolTipText = "Set Outputs On";
	public static final String OutputDisabledToolTipText = "Enable Outputs";

	public static final String guiONString = "ON";
	public static final String guiOFFString = "OFF";
	public static final String guiDisabledString = "Disabled";

// potential useful common routine - loads an FXML file and returns its controller
	public static Object loadFromFXML(URL location) {
        FXMLLoader fxmlLoader = new FXMLLoader();

        // make sure the default class loader is right
        if (FXMLLoader.getDefaultClassLoader() == null) {
        	// Set only when no default loader exists, so one chosen elsewhere is kept.
        	FXMLLoader.setDefaultClassLoader(UIDefaults.class.getClassLoader());
        }
        fxmlLoader.setLocation(location);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            // On any failure, the trace is printed and null is returned, so callers must check for
            // null and cast to the controller type the FXML declares.
            fxmlLoader.load(location.openStream());
            return fxmlLoader.getController();
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
        
	}
	
	public enum OutputState 
	{
		unknown		("Unkown"), 
		outputOff	(guiOFFString),
		outputOn	(guiONString),
		outputDisabled	(guiDisabledString)
		;
		
		private String text;
		
		OutputState(String text) { this.text = text; }

	    public String asString() {
	        return text;
	      }

		//
		// This utility will try to find the matching enum for a string by comparing against the 
		//  text for each enum value.  It defaults to the unknown value if no other match was found.
		//
		public static OutputState fromString(String text) {

			for (OutputState e : OutputState.values()) {
				// Case-insensitive. A null or unmatched text falls through to unknown.
				if (e.text.equalsIgnoreCase(text)) {
					return e;
				}
			}
			return unknown;
		}
		
	}
	//
	// potential different fixture strings for some devices
	//  TODO: move these config strings into config file.
	//
	private static Map<String, String> voltageONStrings = null;
	private static Map<String, String> voltageOFFStrings = null;
	
	public static Map<String, String> getVoltageONStrings() {
		Map<String, String> retVal = voltageONStrings;
		// The static fields are never assigned, so each call builds a fresh map. Changing the
		// returned map affects no other caller, and lookups must use the upper-case keys.
		if (retVal == null) {
			retVal = new HashMap<String,String>();
			retVal.put("ON", UIDefaults.guiONString);
			retVal.put("PLUGGED", UIDefaults.guiONString);
		}
		return retVal;
	}
	public static Map<String, String> getVoltageOFFStrings() {
		Map<String, String> retVal = voltageOFFStrings;
		if (retVal == null) {
			retVal = new HashMap<String,String>();
			retVal.put("OFF", UIDefaults.guiOFFString);
			retVal.put("PULLED", UIDefaults.guiOFFString);
		}
		return retVal;
	}
	
}
