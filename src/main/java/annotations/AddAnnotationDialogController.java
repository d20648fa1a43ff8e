/*
 * Receives the dialog's controls, injected by FXMLLoader from AddAnnotationDialog.fxml by matching
 * fx:id to field names. AddAnnotationDialog reads and sets these fields directly, which protected
 * access allows within the same package.
 */
package annotations;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class AddAnnotationDialogController
{
    @FXML
    protected GridPane      gridPane;
    
    @FXML
    protected RadioButton   annotationRadioButton;
    
    @FXML
    protected RadioButton   commentRadioButton;
  
    @FXML
    protected TextField     titleTextField;
    
    @FXML
    protected TextArea      addTextArea;
    
    /**
     * Its items are the unit strings added by AddAnnotationDialog.initialise.
     */
    @FXML
    protected ChoiceBox<String>  timeUnitChoiceBox;
 
    @FXML
    protected TextField     timeTextField;
  
    @FXML
    protected Label         minTimeLabel;
  
    @FXML
    protected Label         maxTimeLabel;
  
    @FXML
    protected Button        addButton;
    
    @FXML
    protected Button        closeButton;
}
