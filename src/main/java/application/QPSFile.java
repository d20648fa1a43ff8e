/*
 * Finds the single .qps header file in a recording directory, reads its key-prefixed header lines,
 * turns them into values and rewrites the header when a recording's start is moved. Reading goes
 * through readline, which opens the file again for every key and returns the first line that
 * starts with that key. The line-to-field methods then take the text after the first colon and
 * trim it. update collects every value it needs before opening the writer, because opening the
 * writer empties the file, and then writes five lines in a fixed order.
 */
package application;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

//QPS File
//Header of a file recorded as part of a recording
public class QPSFile {
	private static final String EXT = "qps";
	
	/**
	 * Returns a file only when exactly one .qps file exists in qtlDir. No match, several matches,
	 * or a directory that cannot be listed (listFiles gives null) all return null.
	 */
	public static File qpsFile(String qtlDir) {
		File qtlDirFile = new File(qtlDir);
		File[] dirFiles = qtlDirFile.listFiles(new FileFilter() {				        
			@Override
			public boolean accept(final File file) {
				if (file.getName().endsWith("." + EXT)) {
					return true;
				}
				return false;
			}
		});
		if (dirFiles == null || dirFiles.length != 1) {
			return null;
		}		
		// Rebuilt from the absolute path, so the result is absolute even when qtlDir is relative.
		File file = new File(dirFiles[0].getAbsolutePath());
		return file;
	}
	
	/**
	 * The key includes its colon, so a "Started_nS:" line never matches "Started:".
	 */
	public static String qpsFileStartedLine(File qpsFile) {
		return readline(qpsFile, "Started:");
	}
	
	public static String qpsFileStartedLine_nS(File qpsFile) {
		return readline(qpsFile, "Started_nS:");
	}
	
	public static String qpsFileSavedLine(File qpsFile) {
		return readline(qpsFile, "Saved:");
	}
	
	public static String qpsFileDeviceLine(File qpsFile) {
		return readline(qpsFile, "Device:");
	}
	
	public static String qpsFileFixtureLine(File qpsFile) {
		return readline(qpsFile, "Fixture:");
	}
		
	//
	// Header line strings to fields
	//
	public static LocalDateTime startedSavedTime(String timeString) {
		// The time value itself contains colons, so only the first colon, the one after the key,
		// splits key from value. A null argument throws here, and a badly formatted value throws
		// DateTimeParseException.
		int colonIndex = timeString.indexOf(":");
		if (colonIndex == -1) {
			return null;
		}
		String started_saved_str = timeString.substring(colonIndex + 1);
		started_saved_str = started_saved_str.trim();
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss");
		LocalDateTime ldt = LocalDateTime.parse(started_saved_str, dtf);
		return ldt;
	}
	
	/**
	 * Returns -1 when there is no colon. For example, "Started_nS: 1500" gives 1500, while a
	 * non-numeric value throws NumberFormatException.
	 */
	public static long startedTime_nS(String nSTimeString) {
		int colonIndex = nSTimeString.indexOf(":");
		if (colonIndex == -1) {
			return -1;
		}
		String started_saved_str = nSTimeString.substring(colonIndex + 1);
		started_saved_str = started_saved_str.trim();
		long nS = Long.parseLong(started_saved_str);
		return nS;
	}
	
	/**
	 * A null line, which readline returns when the key is missing, passes through as null.
	 */
	public static String device(String deviceLine) {
		if (deviceLine == null) {
			return null;
		}
		int colonIndex = deviceLine.indexOf(":");
		if (colonIndex == -1) {
			return null;
		}
		String device = deviceLine.substring(colonIndex + 1);
		device = device.trim();
		return device;
	}
	
	public static String fixture(String fixtureLine) {
		if (fixtureLine == null) {
			return null;
		}
		int colonIndex = fixtureLine.indexOf(":");
		if (colonIndex == -1) {
			return null;
		}
		String fixture = fixtureLine.substring(colonIndex + 1);
		fixture = fixture.trim();
		return fixture;
	}
	
	public static String started(String startedLine) {
		if (startedLine == null) {
			return null;
		}
		int colonIndex = startedLine.indexOf(":");
		if (colonIndex == -1) {
			return null;
		}
		String started = startedLine.substring(colonIndex + 1);
		started = started.trim();
		return started;
	}
	
	public static String saved(String savedLine) {
		if (savedLine == null) {
			return null;
		}
		int colonIndex = savedLine.indexOf(":");
		if (colonIndex == -1) {
			return null;
		}
		String saved = savedLine.substring(colonIndex + 1);
		saved = saved.trim();
		return saved;
	}
	
	//The new start recording number has elapsed since the qps was written
	//Time elapsed is newStartRecNum * dt_nS (dt_nS is nS per record)
	//Calculate a new Started time and update the qps
	//The started time is local time
	public static boolean update(File qpsFile, long newStartRecNum, long dt_nS) {
		String startedLine_nS = qpsFileStartedLine_nS(qpsFile);
		// A missing Started_nS line returns false before the file is touched.
		if (startedLine_nS == null) {
			return false;
		}
		
		long startedTime_nS = startedTime_nS(startedLine_nS);
					
		// Example: record 1000 at 250000 nS per record is 250,000,000 nS later, which is 250 mS
		// after division. Integer division drops the part below a millisecond.
		long elapsedToRegionStart_nS = newStartRecNum * dt_nS;
		long started_new_nS = startedTime_nS + elapsedToRegionStart_nS;		
		long started_new_mS = started_new_nS / (1000 * 1000);
		
		
		// Started_nS is treated as epoch time and converted to local time in the default time
		// zone. The Started_nS line keeps full nanosecond precision.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(started_new_mS);
		LocalDateTime started_new = LocalDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId());
		
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss");
		LocalDateTime now = LocalDateTime.now(); 
		
		String Started_new = "Started: " + started_new.format(dtf);
		String Started_nS_new = "Started_nS: " + String.valueOf(started_new_nS);
		// Device and Fixture are read before the writer below truncates the file. A missing line
		// is written as "null".
		String Device_new = "Device: " + QPSFile.device(QPSFile.qpsFileDeviceLine(qpsFile));
		String Fixture_new = "Fixture: " + QPSFile.fixture(QPSFile.qpsFileFixtureLine(qpsFile));
		String Saved_new = "Saved: " + now.format(dtf);
		
		// The whole file is replaced, so any header lines other than these five are lost.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(qpsFile))) {
			writer.write(Started_new);
			writer.newLine();
			writer.write(Started_nS_new);
			writer.newLine();
			writer.write(Device_new);
			writer.newLine();
			writer.write(Fixture_new);
			writer.newLine();
			writer.write(Saved_new);
			writer.newLine();
		} catch (IOException exception) {
			// The file may already be truncated or partly written when this returns false.
			return false;
		}
		return true;
	}
	
	//Returns the first line that startsWith the key
	//or null
	private static String readline(File qpsFile, String key) {
		// A file that is missing or unreadable gives null, the same result as a key that is not
		// found.
		try (BufferedReader reader = new BufferedReader(new FileReader(qpsFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(key)) {
					return line;
				}
			}
		} catch (IOException exception) {
			return null;
		}
		return null;
	}
}
