package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csvUtils.CSVOptions;
import csvUtils.CSVRecordExport;

import dataSource.DeviceChannels;
import dataSource.StreamSource;
import dataSource.StreamSourceView;
import dataSource.SyntheticRecording;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testSupport.ChartWindows;
import testSupport.FXThread;

// File > Save copies the whole recording open in a chart window to the folder chosen, which opens with every record and value,
// also where a recording was saved before
class SaveRecordingTest
{
	@TempDir
	File tmp;

	/**
	 * Exports every record of the recording into one CSV file and returns its text, so two
	 * recordings can be compared by content.
	 */
	private String csv(String recording) throws Exception
	{
		StreamSource source = new StreamSource(new DeviceChannels(), recording);
		CSVOptions csvOptions = new CSVOptions();
		csvOptions.csvFile = File.createTempFile("rec", ".csv", tmp);
		// One file whatever the lines-per-file limit, so the returned text is the whole recording.
		csvOptions.forceOneFile = true;
		assertEquals("OK", new CSVRecordExport(source, source.getDeviceChannels()).toCSV(csvOptions, source.getFirstRecordNumber(), source.getLastRecordNumber()));
		source.shutdown();
		return Files.readString(csvOptions.csvFile.toPath());
	}

	private void save(String recording, File saved) throws Exception
	{
		ChartWindow win = ChartWindows.open(recording);
		ChartWindowController cwc = win.getChartWindowController();

		// what File > Save runs (saveAllData), given the folder the file chooser would return
		FXThread.run(() -> {
			cwc.preSaveTidyUp();
			StreamSourceView timelineView = cwc.getTimelineNavigation().getStreamSourceView();
			cwc.saveRange(timelineView, timelineView.getDetails(), saved);
		});
		// the progress dialog closes when the copy is complete
		FXThread.waitFor(() -> FXThread.window("Save As").isEmpty());
		ChartWindows.close(win);
	}

	@Test
	void savesEveryRecordOfTheRecording() throws Exception
	{
		String recording = SyntheticRecording.write(tmp, "rec", 1000);
		File saved = new File(tmp, "saved");
		save(recording, saved);

		String original = csv(recording);
		// 1000 records plus the header line give 1001 lines, split on the default CRLF terminator.
		assertEquals(1001, original.split("\r\n").length);
		assertTrue(new File(saved, "saved.qps").exists());
		assertEquals(original, csv(saved.getPath() + File.separator));
	}

	@Test
	void aRecordingSavedIntoAFolderSavedToBeforeReplacesWhatItHeld() throws Exception
	{
		File saved = new File(tmp, "saved");
		save(SyntheticRecording.write(tmp, "rec", 1000), saved);
		// Twice as many records as the first save, so the export of the folder must hold all 2000
		// of these and nothing else.
		String longer = SyntheticRecording.write(tmp, "longer", 2000);
		save(longer, saved);

		assertEquals(csv(longer), csv(saved.getPath() + File.separator));
	}
}
