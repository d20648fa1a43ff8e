/*
 * Stand-in for QuarchLogger of Quarch's logging library (not available),
 * written from its callers (properties.QPSLogger, properties.QPSLogviewer).
 */
package QuarchLogging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's logging, on java.util.logging.
 * Every logger of the application is a child of the base logger "QPS", whose level switches logging on and off.
 * Logging to file writes XML records (java.util.logging's XMLFormatter, as LogFileReader reads them)
 * to rotating files &lt;directory&gt;/&lt;prefix&gt;-&lt;n&gt;.log, e.g. QPS-0.log.
 */
public final class QuarchLogger {

	public static final String BASE_LOGGER_NAME = "QPS";

	private static final Logger baseLogger = createBaseLogger();
	private static FileHandler fileHandler = null;
	private static String logFilePath = null;

	private static Logger createBaseLogger() {
		Logger logger = Logger.getLogger(BASE_LOGGER_NAME);
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.OFF);
		return logger;
	}

	public static Logger getBaselogger() {
		return baseLogger;
	}

	/**
	 * prepares logging to the files &lt;logDirectory&gt;/&lt;prefix&gt;-&lt;n&gt;.log, each up to maxBytes, count of them in
	 * rotation; records are appended. startLogger() starts writing to them.
	 */
	public static synchronized void initQuarchLogger(String logDirectory, String prefix, int maxBytes, int count) {
		if (fileHandler != null) {
			baseLogger.removeHandler(fileHandler);
			fileHandler.close();
			fileHandler = null;
		}
		logFilePath = logDirectory;
		String pattern = new File(logDirectory, prefix + "-%g.log").getPath();
		try {
			fileHandler = new FileHandler(pattern, maxBytes, count, true);
			fileHandler.setEncoding("UTF-8");
			fileHandler.setLevel(Level.ALL);
		} catch (IOException | SecurityException exception) {
			System.err.println("Unable to log to " + pattern + ": " + exception.getMessage());
			fileHandler = null;
		}
	}

	/**
	 * starts writing the log records to the files set by initQuarchLogger()
	 */
	public static synchronized void startLogger() {
		if (fileHandler == null)
			return;
		for (Handler handler : baseLogger.getHandlers()) {
			if (handler == fileHandler)
				return;
		}
		baseLogger.addHandler(fileHandler);
	}

	public static void setLoggerLevel(Level level) {
		baseLogger.setLevel(level);
	}

	public static Level getLoggerLevel() {
		return baseLogger.getLevel();
	}

	public static String getLogFilePath() {
		return logFilePath;
	}

	public static void setLogFilePath(String path) {
		logFilePath = path;
	}

	public static void logMessage(Level level, String message) {
		baseLogger.log(level, message);
	}

	public static void logMessage(Logger logger, Level level, String message) {
		logger.log(level, message);
	}
}
