package properties;

import QuarchLogging.QuarchLogger;
import QuarchLogging.QuarchLoggerInterface;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import src.com.quarch.utils.Utilities;

/**
 * Two modes. Console mode sets the base logger's level; file mode sets QuarchLogger's level and
 * starts the logger.
 */
public class QPSLogger implements QuarchLoggerInterface {

	private Level loggingLevel;
	private boolean isConsoleLogging;
	private Handler consoleHandler;
	
	// Constructor that outputs logging to the console
	public QPSLogger() {
		// default settings are to have no logging for the app
		loggingLevel = Level.OFF;
		// Starts at OFF, so the console handler is attached but emits nothing until the level is
		// raised.
		isConsoleLogging = true;
		QuarchLogger.getBaselogger().setLevel(Level.OFF);
		// add the console handler
		consoleHandler = new ConsoleHandler();
		QuarchLogger.getBaselogger().addHandler(consoleHandler);
	}
	
	// Constructor that outputs logging to a file
	public QPSLogger(String logFilePath, Level loggingLevel) {
		// set the values for where and what logging to file
		String logFilePrefix = "qps.log";
		int logFileMaxSize = 1000000;
		int logFileCount = 1;
		QuarchLogger.initQuarchLogger(logFilePath, logFilePrefix, logFileMaxSize, logFileCount);
		// isConsoleLogging is still false here, so setLoggingLevel takes the file branch and
		// starts the logger.
		this.loggingLevel = loggingLevel;
		setLoggingLevel(loggingLevel);
		isConsoleLogging = false;
	}
	
	// Get the logging level
	public Level getLoggingLevel() {
		return loggingLevel;
	}
	
	
	// Set the logging level in the QuarchLogger
	public void setLoggingLevel(Level level) {
		loggingLevel = level;
		if (isConsoleLogging) {
			// change the logging level of the base logger
			QuarchLogger.getBaselogger().setLevel(level);
		}
		else {
			// change the logging level of the logger and start logging
			QuarchLogger.setLoggerLevel(level);
			// Every level change in file mode calls startLogger again.
			QuarchLogger.startLogger();
		}
	}
	
	// Set the logging level for the QuarchLogger to be on, i.e. ALL
	public void setLoggingOn() {
		setLoggingLevel(Level.ALL);
	}
	
	// Set the logging level for the QuarchLogger to be off, i.e. OFF
	public void setLoggingOff() {
		setLoggingLevel(Level.OFF);
	}

	// Check if logging is on (true) or off (false)
	public boolean isLoggingOn() {
		// Reads QuarchLogger's level, not loggingLevel. In console mode setLoggingLevel changes
		// only the base logger's level.
		if (QuarchLogger.getLoggerLevel() == Level.OFF) {
			return false;
		}
		return true;
	}
	
	// Get the logging directory
	public String getLogFilePath() {
		return QuarchLogger.getLogFilePath();
	}
	
	// Is logging set to the console?
	public boolean isConsoleLogging() {
		return isConsoleLogging;
	}
	
	// Set logging to the console
	public void setConsoleLogging(boolean isConsoleLogging) {
		this.isConsoleLogging = isConsoleLogging;
		if (isConsoleLogging) {
			if (consoleHandler == null) {
				consoleHandler = new ConsoleHandler();
			}
			// The same handler instance is kept, so a later false removes exactly the one added
			// here.
			QuarchLogger.getBaselogger().addHandler(consoleHandler);
		}
		else {
			if (consoleHandler != null) {
				QuarchLogger.getBaselogger().removeHandler(consoleHandler);
			}			
		}
	}

	// Check if logging is off (true) or on (false)
	public boolean isLoggingOff() {
		return !isLoggingOn();
	}

	// Log a message to the default logger
	public void log(String msg) {
		// Each message is logged at the current configured level rather than at a level of its
		// own.
		QuarchLogger.logMessage(loggingLevel, msg);
	}
	
	// Log a message to the default logger for a class
	public void log(Object obj, String msg) {
		QuarchLogger.logMessage(getLoggerForClass(obj), loggingLevel, msg);
	}
	
	// Validate the readability and writability of a folder
	public boolean isLogDirectoryReadWritetable(String logFilePath) {
		// A null path fails. The folder must be both readable and writable.
		if (logFilePath == null) {
			return false;
		}
		Path path = Paths.get(logFilePath);
		boolean isReadable = Files.isReadable(path);
		if (!isReadable) {
			return false;
		}
		boolean isWritable = Files.isWritable(path);
		if (!isWritable) {
			return false;
		}
		return true;
	}
	
	// Set the file to log to
	public void setLoggingFile(String logFilePath) {
		// set the values for where and what logging to file
		String logFilePrefix = "QPS";
		int logFileMaxSize = 1000000;
		int logFileCount = 1;
		QuarchLogger.initQuarchLogger(logFilePath, logFilePrefix, logFileMaxSize, logFileCount);
		// set logging to a file not the console
		isConsoleLogging = false;
		// set the logging level to the previous level
		setLoggingLevel(loggingLevel);
		// set the path for future reference
		QuarchLogger.setLogFilePath(logFilePath);
	}

    // Return a list of log files
	public ArrayList<File> logFiles() {
		// get the path of the log directory
		String logFilePath = getLogFilePath();
		// if the directory is not set, then return an empty list
		if (logFilePath == null) {
			return new ArrayList<File>();
		}
		// get the directory
		File logDir = new File(logFilePath);
		// get the files, and filter out anything that is not a .log file
		File[] dirFiles = logDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(".log")) {
					return true;
				}
				return false;
			}
		});
		// now sort the files based upon time stamp from newest to oldest
		ArrayList<File> dirFilesSorted = Utilities.sortByTimestamp(dirFiles, true);
		// return the sorted list
		return dirFilesSorted;
	}
	  
	/**
	 * Writes the full stack trace as one SEVERE message under the given name.
	 */
	public static void logException(String staticClassName, Exception exception) {
		  StringWriter sw = new StringWriter();
		  PrintWriter pw = new PrintWriter(sw);
		  exception.printStackTrace(pw);
		  QuarchLoggerInterface.logToDefault(staticClassName, Level.SEVERE, sw.toString());
		}
}
