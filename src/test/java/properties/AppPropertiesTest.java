package properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import appPreferences.RecordingPrefs;

import testSupport.FXThread;

// Settings as a new install starts with them, and the Preferences pages that change them
class AppPropertiesTest
{
	@Test
	void theFileDirectoryIsAFolderOnANewInstall()
	{
		// The settings are set up before the static getters are read.
		AppProperties.getInstance();

		// the Patterns tab's Save and Load dialogs start here
		assertTrue(new File(AppProperties.getFileDirectory()).isDirectory());
	}

	@Test
	void cancelInRecordingPreferencesLeavesTheRecordingDirectory() throws Exception
	{
		AppProperties.getInstance();
		String recordingDir = AppProperties.getUserRWDirectoryPath();
		FXThread.start();

		// The page is built and used on the FX thread: it is shown, then cancelled with nothing
		// changed.
		FXThread.run(() -> {
			RecordingPrefs recordingPrefs = new RecordingPrefs();
			recordingPrefs.onBeforeShow();
			recordingPrefs.onCancelPressed();
		});

		// Cancel must leave the directory as it was before the page was shown.
		assertEquals(recordingDir, AppProperties.getUserRWDirectoryPath());
	}
}
