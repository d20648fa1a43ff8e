package application.chartWindow.tabPanes.controls;

import application.chartWindow.tabPanes.PatternEntry;
import application.chartWindow.tabPanes.PatternFileIOProgressDialog;
import application.chartWindow.tabPanes.PatternsTabPane;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.scene.control.TableView;

import org.controlsfx.dialog.ProgressDialog;

import src.com.quarch.utils.javafx.JavaFXUtilities;

/**
 * Background task that sends every row of every channel table to the device, reporting progress as
 * rows are added. If cancelled, it restores each channel to the pattern dumped when the task was
 * built.
 */
public final class PatternLoadTaskWorker extends Task<Void> {

	// Pattern load status members.
	protected PatternsTabPane patternsTabPane;
	protected Map<String, PatternTableControl> patternTables;
	protected PatternFileIOProgressDialog progressDialog;
	protected int totalNumPatternEntries;
	protected Map<String, String[]> currentPatterns;

	public PatternLoadTaskWorker(PatternsTabPane patternsTabPane, Map<String, PatternTableControl> patternTables) {
		this.patternsTabPane = patternsTabPane;
		this.patternTables = patternTables;

		this.setOnCancelled(event -> patternLoadTaskWorkerCancel());

		totalNumPatternEntries = 0;
		// The total is fixed here, so rows added to a table after construction are not counted,
		// but call() would still send them.
		for (Iterator<Map.Entry<String, PatternTableControl>> it = patternTables.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, PatternTableControl> entry = it.next();
			PatternTableControl patternTable = entry.getValue();
			totalNumPatternEntries += patternTable.getTable().getItems().size();
		}

		// Keep original pattern settings in case of cancel.
		currentPatterns = new HashMap<>();
		// The snapshot is taken at construction, before call() starts sending rows, so it holds
		// each channel's pattern as it was before this load.
		for (Iterator<Map.Entry<String, PatternTableControl>> jt = patternTables.entrySet().iterator(); jt.hasNext(); ) {
			Map.Entry<String, PatternTableControl> entry = jt.next();
			String channelID = entry.getKey();
			String[] channelPatterns = patternsTabPane.cmdPatternDump(channelID);
			currentPatterns.put(channelID, channelPatterns);
		}
	}

	/**
	 * Gets the total number of pattern entries being loaded.
	 * @return Returns the total number of pattern entries being loaded.
	 */
	public int getTotalNumPatternEntries() {
		return totalNumPatternEntries;
	}

	/**
	 * Sets the progress dialog associated with this task.
	 * @param progressDialog Progress dialog associated with this task.
	 */
	public void setProgressDialog(PatternFileIOProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	@Override
	protected Void call() throws Exception {
		int progressCounter = 0;
		for (Iterator<Map.Entry<String, PatternTableControl>> jt = patternTables.entrySet().iterator(); jt.hasNext(); ) {
			Map.Entry<String, PatternTableControl> entry = jt.next();
			String channelID = entry.getKey();
			PatternTableControl patternTable = entry.getValue();

			// Update pattern load status.
			JavaFXUtilities.runOnFxThread(new Runnable() {
				@Override
				public void run() {
					ProgressDialog dialog = progressDialog.getDialog();
					dialog.setContentText("Loading " + channelID + " patterns ...");
				}
			});

			int numChannelPatternEntries = patternTable.getTable().getItems().size();
			// Cancellation is checked only after each add, so the row in flight is always sent
			// before the task stops.
			for (int i = 0; i < numChannelPatternEntries; i++) {
				PatternEntry pe = patternTable.getTable().getItems().get(i);

				patternsTabPane.cmdPatternAdd(channelID, pe.asCmdString());

				progressCounter += 1;

				// Update pattern entry counter.
				updateProgress(progressCounter, totalNumPatternEntries);

				// Cancel pattern load in case of cancel.
				if (this.isCancelled()) {
					// cancelLoad runs on the worker thread. Table changes are handed to the FX
					// thread, while device commands are sent from here.
					cancelLoad();
					return null;
				}
			}
		}
		return null;
	}
	
	private void cancelLoad() {

		// Clear to empty patterns.
		for (Iterator<Map.Entry<String, PatternTableControl>> it = patternTables.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, PatternTableControl> entry = it.next();
			String channelID = entry.getKey();
			PatternTableControl patternTable = entry.getValue();

			// Just empty pattern entries from clear channel command.
			patternsTabPane.cmdPatternClear(channelID);
			JavaFXUtilities.runOnFxThread(() -> patternTable.getTable().getItems().clear());
		}

		// Reload original pattern setup.
		for (Iterator<Map.Entry<String, String[]>> jt = currentPatterns.entrySet().iterator(); jt.hasNext(); ) {
			Map.Entry<String, String[]> entry = jt.next();
			String channelID = entry.getKey();
			String[] channelPatterns = entry.getValue();

			// The first and last dump rows are never entries, so only dumps longer than two rows
			// hold any. Row i becomes index i-1: a five-row dump gives rows 1 to 3 with indices 0
			// to 2.
			if (channelPatterns != null && channelPatterns.length > 2) {
				for (int i = 1; i < channelPatterns.length - 1; i++) {

					// Filter out non-pattern entries and add a valid pattern entry to the table.
					if (!channelPatterns[i].isEmpty() && !channelPatterns[i].equals(">") && !channelPatterns[i].equals("NO POINTS")) {
						PatternEntry pe = new PatternEntry(channelPatterns[i]);
						pe.setIndex(i - 1);
						TableView<PatternEntry> tableView = patternTables.get(channelID).getTable();
						JavaFXUtilities.runOnFxThread(() -> tableView.getItems().add(pe));
						patternsTabPane.cmdPatternAdd(channelID, pe.asCmdString());
					}

				}
			}
		}

		// Refresh pattern display.
		JavaFXUtilities.runOnFxThread(() -> patternsTabPane.getPatternDisplay().updateDisplay());
	}

	private void patternLoadTaskWorkerCancel() {

	}
}
