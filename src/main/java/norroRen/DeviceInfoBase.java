/*
 * Holds what is known about one device: its raw and user-facing names, key/value pairs parsed from
 * an identification response, and capability flags kept in JavaFX boolean properties so they can
 * be observed. Parsing a response fills the map, then passes the "Serial#" value to the capability
 * decode, or "Part#" when Serial# is absent; the result of that decode becomes the good-reply
 * flag. Other helpers find a ".qps" file in a directory, write start and save lines into it, read
 * the firmware version from the "Processor" entry and choose a configuration file name by part
 * number.
 */
package norroRen;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import properties.AppProperties;

public class DeviceInfoBase {
	private String rawDeviceName;
	private String userDeviceName;
	private String fixtureNameString;
	
	/**
	 * Appended by getIdFileFromPath only when the archive path does not already end with it.
	 */
	static final String fileSeparator = AppProperties.fileSeparator;

	/**
	 * Filled only by decodeIDNResponse; a key that appears twice keeps its later value, because
	 * put replaces the earlier one.
	 */
	protected Map<String, String> idnResponseMap = new HashMap<String, String>();  // key/value pairs of the IDN response
	protected boolean idnCommandGoodReply = false;  // indicates whether IDN command got a clean reply from the Device
	private BooleanProperty isVoltageSourceProperty = new SimpleBooleanProperty();
	private BooleanProperty isVoltageSwitchProperty = new SimpleBooleanProperty();
	private BooleanProperty isVoltageConfigurableProperty = new SimpleBooleanProperty();
	private BooleanProperty isVoltageDisableAvailableProperty = new SimpleBooleanProperty();
	
	private BooleanProperty hasSimpleStatsWindow = new SimpleBooleanProperty();

	//
	// Provides some needed access to the device information since it knows
	//  how to get the IDN response decoded. It also aids in
	//  determining if the device is fully featured or not thus hiding some 
	//  of these details from the GUI classes.
	//
	public DeviceInfoBase() {};

	public DeviceInfoBase(String deviceName, String fixtureName) {
		decodeDevice(deviceName, fixtureName);
	}
	public DeviceInfoBase(String[] idnResponse) {
		decodeIDNResponse(idnResponse);
	}

	/**
	 * Returns false only for a null name, and in that case first clears the source, switch and
	 * configurable flags while leaving the stats-window flag unchanged. Any non-null name is
	 * accepted and returns true.
	 */
	private boolean decodeDevice(String deviceName, String fixtureName) {
		if (deviceName == null) {
			// invalid device
			setVoltageSource(false);
			setVoltageSwitch(false);
			setVoltageConfigurable(false);
		}
		if (deviceName == null) {
			return false;
		}
		// The prefix test ignores case, so "qtl2312-01" matches and gets switch-only flags; every
		// other non-null name gets all four flags set.
		if (deviceName.toUpperCase().startsWith("QTL2098") || deviceName.toUpperCase().startsWith("QTL2312")) {
			// standard indicator
			setVoltageSource(false);
			setVoltageSwitch(true);
			setVoltageConfigurable(false);
			setHasSimpleStatsWindow(false);
		} else {
			// fully featured device
			setVoltageSource(true);
			setVoltageSwitch(true);
			setVoltageConfigurable(true);
			setHasSimpleStatsWindow(true);
		}
		return true;
	}

	private void decodeIDNResponse(String[] idnResponse) {
		// Two or fewer lines count as no reply, and the map is not cleared, so entries from an
		// earlier decode stay readable through getIDNValue.
		if (idnResponse.length <= 2) // if there is no response, return
		{
			idnCommandGoodReply = false;
			return;
		}
		idnResponseMap.clear();

		for (String s : idnResponse) {

			// Splits at the first colon and needs at least one character before it, so ":x" and
			// colon-free lines are skipped; "Part#: AB: 2" gives key "Part#" and value "AB: 2".
			int pos = s.indexOf(":");
			if (pos > 0) {
				String key = s.substring(0, pos).trim();
				String value = s.substring(pos + 1).trim();
				idnResponseMap.put(key, value);
			}
		}
		
		// If neither Serial# nor Part# was present, decodeDevice receives null, which clears the
		// flags and makes the reply count as not good.
		if (idnResponseMap.get("Serial#") == null)
			idnCommandGoodReply = decodeDevice(idnResponseMap.get("Part#"), idnResponseMap.get("Fixture"));
		else
			idnCommandGoodReply = decodeDevice(idnResponseMap.get("Serial#"), idnResponseMap.get("Fixture"));
	
	}
	/**
	 * Returns only the file name, not the full path, of a ".qps" file matched without regard to
	 * case, or null when there is none. The library does not define the order of listFiles, so the
	 * first match is whichever file the system lists first.
	 */
	public static String getArchiveName(String path) {
		String retVal = null;
		File dir = new File(path);

		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".qps");
			}
		});
		
		// listFiles returns null when the path is not a readable directory
		if (files != null && files.length > 0) {
			// just take the first one (assume only one)
			retVal = files[0].getName();
		}
		return retVal;
	}
	
	/**
	 * Joins the given directory with the archive name found there.
	 */
	protected File getIdFileFromPath(String archivePath) {
		String archiveName = getArchiveName(archivePath);
		return getIdFileFromPath(archivePath, archiveName);
	}
	
	
	private File getIdFileFromPath(String archivePath, String archiveName) {
		String fullFilePath = archivePath;
		
		// Adds a separator only when one is missing, so "/data" and "/data/" both become "/data/"
		// plus the name.
		if ( ! fullFilePath.endsWith(fileSeparator)) {
			fullFilePath = fullFilePath + fileSeparator;
		}
		fullFilePath = fullFilePath + archiveName;
		File fileSetIdFile = new File(fullFilePath);
		return fileSetIdFile;
	}

	
	/**
	 * Opens without append, so any earlier content is replaced. Writes four lines: the local start
	 * time, the same moment in nanoseconds, the user device name and the Fixture value.
	 */
	public void writeFileSetIdInfo(File fileSetId) throws IOException {

		BufferedWriter writer = new BufferedWriter(new FileWriter(fileSetId));

		String timeLog = new SimpleDateFormat ("yyyy MM dd HH:mm:ss")
									.format(Calendar.getInstance().getTime());
		// Scales milliseconds up to nanoseconds, so the resolution stays one millisecond; 1,500 ms
		// becomes 1,500,000,000 ns.
		long timeLog_nS = System.currentTimeMillis() * 1000000L; 
		writer.write("Started: " + timeLog);
		writer.newLine();
		writer.write("Started_nS: " + timeLog_nS);
		writer.newLine();
		writer.write("Device: " + getUserDeviceName());
		writer.newLine();
		writer.write("Fixture: "); 
		String fixtureString = getIDNValue("Fixture");
		// getIDNValue returns "" for a missing key, so an absent fixture leaves the line as
		// "Fixture: " with nothing after it.
		if (fixtureString != null) {
			writer.write(fixtureString);
		}
		writer.newLine();

		writer.close();

	}
	public void writeFileSetIdSaved(File fileSetId) throws IOException {

		// Opens in append mode, so the Saved line goes after the lines from writeFileSetIdInfo.
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileSetId, true));

		String timeLog = new SimpleDateFormat ("yyyy MM dd HH:mm:ss")
									.format(Calendar.getInstance().getTime());
		writer.write("Saved: " + timeLog);
		writer.newLine();

		writer.close();

	}
	
	
	/**
	 * Uses the text after the first "::" as the user name, so "USB::QTL1999" gives "QTL1999"; a
	 * name without "::" is used whole.
	 */
	protected void setRawDeviceName(String rawDeviceName) {
		this.rawDeviceName = rawDeviceName;
		String connectionTerminator = "::";
		int pos = rawDeviceName.indexOf("::");
		if (pos >= 0) {
			setUserDeviceName(rawDeviceName.substring( pos + connectionTerminator.length()));
		} else {
			setUserDeviceName(rawDeviceName); 
		}
	}
	public String getRawDeviceName() {
		return rawDeviceName;
	}
	public String getUserDeviceName() {
		return userDeviceName;
	}
	protected void setUserDeviceName(String deviceName) {
		userDeviceName = deviceName;
	}
	public String getFixtureName() {
		return fixtureNameString;
	}
	protected void setFixtureName(String fixtureNameString) {
		this.fixtureNameString = fixtureNameString;
	}

	public boolean isVoltageSource() {
		return isVoltageSourceProperty.get();
	}
	public void setVoltageSource(boolean isVoltageSource) {
		this.isVoltageSourceProperty.set(isVoltageSource);
	}
	public boolean isVoltageSwitch() {
		return isVoltageSwitchProperty.get();
	}
	public void setVoltageSwitch(boolean isVoltageSwitch) {
		this.isVoltageSwitchProperty.set(isVoltageSwitch);
	}
	public boolean isVoltageConfigurable() {
		return isVoltageConfigurableProperty.get();
	}
	public void setVoltageConfigurable(boolean isVoltageConfigurable) {
		this.isVoltageConfigurableProperty.set(isVoltageConfigurable);
	}
	public BooleanProperty getIsVoltageSourceProperty() {
		return isVoltageSourceProperty;
	}
	private void setIsVoltageSourceProperty(BooleanProperty isVoltageSourceProperty) {
		this.isVoltageSourceProperty = isVoltageSourceProperty;
	}
	public BooleanProperty getIsVoltageSwitchProperty() {
		return isVoltageSwitchProperty;
	}
	private void setIsVoltageSwitchProperty(BooleanProperty isVoltageSwitchProperty) {
		this.isVoltageSwitchProperty = isVoltageSwitchProperty;
	}
	public BooleanProperty getIsVoltageConfigurableProperty() {
		return isVoltageConfigurableProperty;
	}
	private void setIsVoltageConfigurableProperty(BooleanProperty isVoltageConfigurableProperty) {
		this.isVoltageConfigurableProperty = isVoltageConfigurableProperty;
	}


	/**
	 * Returns an empty string for any absent key, never null.
	 */
	public String getIDNValue(String key) {
		String retVal = idnResponseMap.get(key);
		if (retVal == null) {
			// for things like 'Fixture' which are not always available
			return "";
		} else {
			return retVal;
		}
	}

	public boolean isIdnCommandGoodReply() {
		return idnCommandGoodReply;
	}
	public void setIdnCommandGoodReply(boolean idnCommandGoodReply) {
		this.idnCommandGoodReply = idnCommandGoodReply;
	}

	public boolean getHasSimpleStatsWindow() {
		return hasSimpleStatsWindow.get();
	}
	public void setHasSimpleStatsWindow(boolean hasSimpleStatsWindow) {
		this.hasSimpleStatsWindow.set(hasSimpleStatsWindow);
	}




	public boolean getIsVoltageDisableAvailableProperty() {
		return isVoltageDisableAvailableProperty.get();
	}


	public void setIsVoltageDisableAvailableProperty(boolean isVoltageDisableAvailable) {
		this.isVoltageDisableAvailableProperty.set(isVoltageDisableAvailable);
	}
	
	

	
	/**
	 * The version is whatever follows the first comma in the Processor value, without trimming, so
	 * "P1, 4.1" gives " 4.1". A missing entry or a value with no comma gives "".
	 */
	public String getFWVersion () {
		try {
			String processorStr = getIDNValue("Processor");
			int pos = processorStr.indexOf(",");
			if (pos < 0) {
				return "";
			} else {
				return processorStr.substring(pos + 1);
			}
		} catch (Exception e) {
			return "";
		}
	}
	public String getPartNo() {
		return getIDNValue("Part#");
	}
    
	/**
	 * Starts from "default.xml". With two or more candidates it scans from the last one back and
	 * takes the first whose name compares lexicographically at or below the part number, keeping
	 * the default if none does. With exactly one candidate it takes that one without comparing.
	 */
	public String getXMLFileName() {
		String retVal = "default.xml";

		String partNo = getPartNo();
		String fwVersionStr = getFWVersion();
		
		
		// get an array of all possible file names that match the part number
		//  and sort result.
		String[] sortedMatchingFileNames = AppProperties.getConfigFilesFor(partNo);
		if (sortedMatchingFileNames.length > 1) {
			// search from last to first and choose the last one that
			//  does not sort after the part number.
			for (int i = sortedMatchingFileNames.length-1; i >= 0; i--) {
				String thisFileName = sortedMatchingFileNames[i];
				// For part "B2" with candidates "A1.xml" and "C3.xml", "C3.xml" sorts after it, so
				// "A1.xml" is chosen.
				if (thisFileName.compareTo(partNo) <= 0) {
					// the xml is earlier than or equal to the part name ..
					retVal = thisFileName;
					break;
				}
			}
		} else if (sortedMatchingFileNames.length == 1) {
			// only one to chose from
			retVal = sortedMatchingFileNames[0];
		} // else 0 - find no match - keep default
		return retVal;
	}

}
