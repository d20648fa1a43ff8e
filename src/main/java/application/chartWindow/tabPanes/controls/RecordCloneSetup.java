/*
 * Plain holder for record and state button widths and heights.
 */
package application.chartWindow.tabPanes.controls;

public class RecordCloneSetup {

	public int recordButtonWidth;
	public int recordButtonHeight;

	public int stateButtonWidth;
	public int stateButtonHeight;
}
