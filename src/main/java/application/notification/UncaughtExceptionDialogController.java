/*
 * Holds the exception dialog's controls, injected by FXMLLoader from matching fx:id values. The
 * fields are protected so the package's dialogs use them directly.
 */
package application.notification;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class UncaughtExceptionDialogController {

	@FXML protected TextField fileTextField;
	
	@FXML protected Button fileButton;
	
	@FXML protected Button generateReportButton;
	
	@FXML protected Button viewReportButton;
	
	@FXML protected Button continueButton;
	
	@FXML protected Button exitAppButton;
	
}
