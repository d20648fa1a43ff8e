/*
 * Text area and buttons of the report viewer, injected by FXMLLoader from matching fx:id values.
 */
package application.notification;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

public class ViewReportDialogController {

	@FXML protected TextArea reportTextArea;
	
	@FXML protected Button copyButton;
	
	@FXML protected Button closeButton;
	
}
