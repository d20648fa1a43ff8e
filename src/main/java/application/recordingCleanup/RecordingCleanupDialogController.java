/*
 * Holds the controls that the FXML layout injects; RecordingCleanupDialog reads these fields
 * directly and attaches all of their behaviour.
 */
package application.recordingCleanup;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.controlsfx.control.CheckListView;

public class RecordingCleanupDialogController {
	
	@FXML protected Button btnCheckAll;
	@FXML protected Button btnUncheckAll;
	@FXML protected Label labelRecordingsDirectory;
	@FXML protected CheckListView<String> checkListView;
	@FXML protected Button btnClean;
	@FXML protected Button btnClose;
	@FXML protected Button btnCancel;

}
