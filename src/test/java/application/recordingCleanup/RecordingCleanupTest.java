package application.recordingCleanup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Start-up cleanup with its notification off: a recording left without a "Saved:" line is deleted, a saved one stays, and so
// does one whose .qps file can't be read
class RecordingCleanupTest
{
	@Test
	void deletesOnlyTheRecordingsThatWereNeverSaved(@TempDir Path recordings) throws IOException
	{
		// An empty saved line leaves the .qps file with no "Saved:" line, so the recording counts
		// as never saved.
		Path unsaved = recording(recordings, "QTL1999-02-001_2026-12-10-22-35-36", "");
		Path saved = recording(recordings, "QTL1999-02-001_2026-12-10-22-32-07", "Saved: 2026 12 10 22:32:21\n");
		// a recording whose .qps file can't be read may have been saved
		Path unread = Files.createDirectories(recordings.resolve("QTL1999-02-001_2026-12-10-22-30-00").resolve("rec.qps"));

		// false turns the notification off.
		new RecordingCleanup(recordings.toString(), false).cleanup();

		assertFalse(Files.exists(unsaved));
		// A file inside the folder is checked, so the saved recording is kept with its contents.
		assertTrue(Files.exists(saved.resolve("data000.idx")));
		assertTrue(Files.exists(unread));
	}

	private Path recording(Path recordings, String name, String savedLine) throws IOException
	{
		Path dir = Files.createDirectories(recordings.resolve(name));
		Files.writeString(dir.resolve("rec.qps"), "Started: 2026 12 10 22:32:07\nStarted_nS: 0\nDevice: QTL1999-02-001\nFixture: \n" + savedLine);
		Files.writeString(dir.resolve("data000.idx"), "");
		return dir;
	}
}
