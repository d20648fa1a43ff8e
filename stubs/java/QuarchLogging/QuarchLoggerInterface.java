/*
 * Stand-in for QuarchLoggerInterface of Quarch's logging library (not available),
 * written from its callers (properties.QPSLogger, properties.QPSLogviewer).
 */
package QuarchLogging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through QuarchLogger's base logger, to a logger named after the class that logs.
 */
public interface QuarchLoggerInterface {

	/**
	 * logs a message for a class given by its name
	 */
	static void logToDefault(String className, Level level, String message) {
		Logger.getLogger(QuarchLogger.BASE_LOGGER_NAME + "." + className).logp(level, className, null, message);
	}

	/**
	 * the logger of an object's class, a child of the base logger
	 */
	default Logger getLoggerForClass(Object object) {
		return Logger.getLogger(QuarchLogger.BASE_LOGGER_NAME + "." + object.getClass().getName());
	}

	default void logToDefault(Object object, Level level, String message) {
		getLoggerForClass(object).logp(level, object.getClass().getName(), null, message);
	}

	default void logToDefault(Object object, String methodName, Level level, String message) {
		getLoggerForClass(object).logp(level, object.getClass().getName(), methodName, message);
	}

	default void logToDefault(Level level, String message) {
		QuarchLogger.logMessage(level, message);
	}
}
