/*
 * Backs the progress labels of the save-as dialog; initialize blanks all three. For example,
 * setFileProgress(2, 5) shows "File 2 of 5" and setCurrentFilePercentage(40) shows "40%".
 */
package application;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class SaveAsProgressDialogController {

	@FXML private Label lblCurrentFileName;
	@FXML private Label lblCurrentFilePercentCopy;
	@FXML private Label lblFileProgressCount;
	
	@FXML
	public void initialize() {
		lblCurrentFileName.setText("");
		lblCurrentFilePercentCopy.setText("");
		lblFileProgressCount.setText("");
	}
	
	public void setCurrentFileName(String s) {
		lblCurrentFileName.setText(s);
	}
	
	public void setCurrentFilePercentage(int perc) {
		lblCurrentFilePercentCopy.setText(perc + "%");
	}
	
	public void setFileProgress(int count, int total) {
		lblFileProgressCount.setText("File " + count + " of " + total);
	}
}
