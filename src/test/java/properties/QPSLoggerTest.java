package properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// With a log directory set, QPS's log lines go to QPS-0.log there, which the log readers read back
class QPSLoggerTest
{
	@Test
	void aLogLineIsWrittenToTheLogFile(@TempDir Path logDir)
	{
		QPSLogger logger = new QPSLogger();
		logger.setLoggingFile(logDir.toString());
		logger.setLoggingOn();

		logger.logToDefault(this, Level.INFO, "Streaming header read");

		File logFile = logDir.resolve("QPS-0.log").toFile();
		assertTrue(logger.logFiles().contains(logFile));
		List<LogRecord> records = new LogFileReader(logFile).logRecordsToday();
		assertEquals(1, records.size());
		assertEquals("Streaming header read", records.get(0).message);
		assertEquals("INFO", records.get(0).level);
		logger.setLoggingOff();
	}
}
