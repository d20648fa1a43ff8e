/*
 * Holds the time-range dialog's controls, which FXMLLoader injects into the @FXML fields;
 * protected access lets the dialog class in this package read and wire them.
 */
package gartaLin;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class TimelineBetweenTimesController  {

	@FXML protected ChoiceBox<String> cbTimeFormat;	
	@FXML protected Label labelMinTime;	
	@FXML protected Label labelMaxTime;	
	@FXML protected TextField tfStartTime;	
	@FXML protected TextField tfEndTime;	
	
	@FXML protected Button btnOK;	
	@FXML protected Button btnCancel; 		
	
}
