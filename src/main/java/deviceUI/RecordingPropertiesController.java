/*
 * Holds the FXML-injected widgets of the recording properties window; RecordingProperties reads
 * gpDevice, btnCopy and btnClose directly through package access.
 */
package deviceUI;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

public class RecordingPropertiesController {

	@FXML
	protected TextArea taDevice;
		
	@FXML
	protected GridPane gpDevice;
		
	@FXML
	protected Button btnCopy;
	
	@FXML
	protected Button btnClose;

}
