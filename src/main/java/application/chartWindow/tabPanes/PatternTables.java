package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.controls.PatternLoadTaskWorker;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pattern tables of the Patterns tab, one per physical supply channel (keyed "3v3", "5v", "12v")
 */
public class PatternTables {

	private final PatternsTabPane patternsTabPane;
	private final Map<String, PatternTableControl> patternTables = new LinkedHashMap<String, PatternTableControl>();

	public PatternTables(PatternsTabPane patternsTabPane) {
		this.patternsTabPane = patternsTabPane;
	}

	public void addPatternTable(String channel, PatternTableControl patternTableControl) {
		patternTables.put(channel, patternTableControl);
	}

	public Map<String, PatternTableControl> getPatternTables() {
		return patternTables;
	}

	public boolean isPatternTable(String channel) {
		return patternTables.containsKey(channel);
	}

	public PatternTableControl patternTable(String channel) {
		return patternTables.get(channel);
	}

	/** Empty every table (the device is not told) */
	public void clearTables() {
		for (PatternTableControl patternTable : patternTables.values()) {
			patternTable.clearTable();
		}
	}

	/** Fill every table from the patterns held by the device */
	public void queryDevice() {
		for (PatternTableControl patternTable : patternTables.values()) {
			patternTable.queryDevice();
		}
	}

	/**
	 * Write the tables' patterns to the device, in the background with a progress dialog.
	 * The worker is made first, as it keeps the device's current patterns to restore on a cancel.
	 */
	public void updateDevice() {
		PatternLoadTaskWorker taskWorker = new PatternLoadTaskWorker(patternsTabPane, patternTables);
		for (String channel : patternTables.keySet()) {
			patternsTabPane.cmdPatternClear(channel);
		}
		PatternFileIOProgressDialog progressDialog = new PatternFileIOProgressDialog(patternsTabPane, taskWorker);
		taskWorker.setProgressDialog(progressDialog);
		progressDialog.show();
	}

	public void updateDisplay() {
		patternsTabPane.getPatternDisplay().updateDisplay();
	}
}
