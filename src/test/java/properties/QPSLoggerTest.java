package properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appPreferences.LoggingPrefs;

import application.qpsMainLaunch;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testSupport.FXThread;

// Logging preferences saved with the settings are applied at start-up: log lines of the saved level and above go to QPS-0.log in the saved directory,
// until logging to file is turned off
class QPSLoggerTest
{
	@Test
	void savedLoggingPreferencesAreAppliedAtStartUp(@TempDir Path logDir) throws Exception
	{
		AppProperties appProperties = AppProperties.getInstance();
		int state = appProperties.getLoggingState();
		String level = appProperties.getLoggingLevel();
		int toFile = appProperties.getLoggingToFile();
		String directory = appProperties.getLoggingDirectory();
		try
		{
			appProperties.setLoggingState(1);
			appProperties.setLoggingLevel("WARNING");
			appProperties.setLoggingToFile(1);
			appProperties.setLoggingDirectory(logDir.toString());
			// saved at exit (on the FX thread), read at the next start
			FXThread.start();
			FXThread.run(appProperties::saveAppProperties);
			appProperties.loadFromXMLPropFile();

			qpsMainLaunch.applyLoggingPreferences(appProperties);
			appProperties.getQPSLogger().logToDefault(this, Level.INFO, "Streaming header read");
			appProperties.getQPSLogger().logToDefault(this, Level.WARNING, "Export to CSV: Fail");

			List<LogRecord> records = new LogFileReader(logDir.resolve("QPS-0.log").toFile()).logRecordsToday();
			assertEquals(1, records.size());
			assertEquals("Export to CSV: Fail", records.get(0).message);
		}
		finally
		{
			appProperties.getQPSLogger().setLoggingOff();
			// the user's settings back
			appProperties.setLoggingState(state);
			appProperties.setLoggingLevel(level);
			appProperties.setLoggingToFile(toFile);
			appProperties.setLoggingDirectory(directory);
			FXThread.run(appProperties::saveAppProperties);
		}
	}

	// Unticking Log to file on the Logging preferences page stops writing to the log file
	@Test
	void loggingToFileTurnedOffWritesNoMoreToTheFile(@TempDir Path logDir) throws Exception
	{
		AppProperties appProperties = AppProperties.getInstance();
		int toFile = appProperties.getLoggingToFile();
		String directory = appProperties.getLoggingDirectory();
		try
		{
			appProperties.setLoggingToFile(1);
			appProperties.setLoggingDirectory(logDir.toString());
			LoggingPrefs.applyLoggingFile();
			appProperties.getQPSLogger().setLoggingLevel(Level.WARNING);
			appProperties.getQPSLogger().logToDefault(this, Level.WARNING, "Export to CSV: Fail");
			appProperties.setLoggingToFile(0);
			LoggingPrefs.applyLoggingFile();
			appProperties.getQPSLogger().logToDefault(this, Level.WARNING, "Stream did not start");

			List<LogRecord> records = new LogFileReader(logDir.resolve("QPS-0.log").toFile()).logRecordsToday();
			assertEquals(List.of("Export to CSV: Fail"), records.stream().map(record -> record.message).toList());
		}
		finally
		{
			appProperties.getQPSLogger().setLoggingOff();
			appProperties.setLoggingToFile(toFile);
			appProperties.setLoggingDirectory(directory);
		}
	}
}
