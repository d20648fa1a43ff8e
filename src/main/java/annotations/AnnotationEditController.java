package annotations;

import ElraVio.ChartColorMap;

import application.Globals;

import belbeVel.ChLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.AppProperties;

/**
 * This class controls the annotation edit window.
 */

public class AnnotationEditController  {

	@FXML
	private TextArea fxTextArea;			//!< Used to show the main character text of the annotation edit window


	@FXML
	private TextArea TA_Additional; 	//!<Used to show the additional character text of the annotation edit window

	@FXML
	private Label lblTextCount;			//!< Show the current character size allowed for the main text box

	@FXML
	private Label LB_AdditionalLimit; //!< Show the current character size allowed for the additional text box

	@FXML
	private Button bntOk;					//!< The ok button 

	@FXML
	private Button btnCancel;				//!< The cancel button

	@FXML
	private Button BTN_AnnoDefaults;		//!< The button used to set the annotations colours to default values

	@FXML
	private ColorPicker CP_AnnoColor;		//!< Drop down colour picker for the annotation icon

	@FXML
	private ColorPicker CP_TextColor;		//!< Drop down colour picker used for the annotation text

	@FXML
	private Label LB_AnnoType;			//!< The leader label for annotation type

	@FXML
	private Label LB_TextColor;		//!< Label above text colour drop down list

	@FXML
	private Label LB_AnnoColor;		//!< Label above annotation colour drop down list

	@FXML
	private ComboBox<String> CMB_AnnoType;	 //!< This is the drop down box that allows you to select the user types of the annotations

	@FXML
	private TextField TF_NewType; 			//!< This is the text that is entered when the user types a new type.

	@FXML
	private Button BTN_NewType;			//!< The button that creates fields that take user text for a new type.

	@FXML
	private Button BTN_AddType;			//!< The button used to accept the new type.

	@FXML
	private HBox HBOX_UserType;			//!< The HBOX that contains the combo box for selecting a user type
	
	@FXML
	private HBox HBOX_NewType;				//<! The Hbox that stores the field to enter a new name for a user type.

	private Annotation ano;				//!< Stores the current editable Annotation 

	private Stage myStage;				//!< Stores the annotation edit window stage

	/**
	 * Applies only to the main text area; the additional text has no limit here.
	 */
	private final int MAX_CHARS = 1024;	//!< Maximum amount of characters allowed in the main textArea. 
	
	private ChLine chLine = new ChLine();
	
	private List<String> initialAdditionalText = null;
	
	private List<String> initialAnnotationText = null;
	
	private String intialUserType = null;
	
	private String initialTextColor = null;
	
	private String initialAnnoColor = null;
	
	private String currentUserType = null;
	
	private boolean isUserTypeSet = true;
	
	private ChartColorMap colorMap = AppProperties.getInstance().getColorMap();
	
	/**
	 * Set all components within the edit annotation window.<p>
	 * 1. Clears labels<p>
	 * 2. Defaults button is hidden<p>
	 * 3. Hides box that allows users to create a new type<p>
	 * 4. Shows box that allows users to select an existing type<p>
	 * 5. Sets window resizing option<p>
	 * 6. Call methods that handle button presses, drop down boxes and bindings.<p>
	 * 7. Sets close options, restoring the annotation to its initial state.
	 * @param annotationEditWindow Current window where annotations can be edited.
	 */
	
	public void initialise(Stage annotationEditWindow){
			myStage = annotationEditWindow;		
			lblTextCount.setText("");
			LB_AdditionalLimit.setText("");
			BTN_AnnoDefaults.setVisible(false);
			creatingAnnotation(false);
			annotationEditWindow.setResizable(false);
			setOnActions();
			setListeners();
			createBindings();
			
		// Runs only for a window close request, not for hide(). When an annotation is still open,
		// the placeholder type is dropped and restoreInitialValues runs last, so the initial
		// values win over the current type set just before.
		annotationEditWindow.setOnCloseRequest(new EventHandler<WindowEvent>() {
		@Override
		public void handle(WindowEvent we) {
		
			if(ano != null){
				ano.getAnnotationTextField().setUserType(currentUserType);
				AnnotationData.getInstance().userTypes.getUserTypeObjects().remove("");
				restoreInitialValues();
			}
			creatingAnnotation(false);
		}
	});	
	}
	
	/**
	 * Disables the add type button while the new type name is empty or already in use.
	 */
	private void createBindings(){
		// Disables Add when the text is empty or its lower-case form is already a key. Example:
		// "Note" is rejected if "note" exists, but not if only "Note" is stored.
		BooleanBinding textFieldInvalid = new BooleanBinding() {
			{super.bind(TF_NewType.textProperty());}
		      @Override
		        protected boolean computeValue() {
		    	  if(AnnotationData.getInstance().userTypes.getUserTypeObjects().containsKey(TF_NewType.getText().toLowerCase())){
		    		  return true;
		    	  }
		        return TF_NewType.getText().isEmpty();
		      }
		    };
		    
		    BTN_AddType.disableProperty().bind(textFieldInvalid);
	}
	
	/**
	 * Sets listeners for the annotation edit window. <p>
	 * 1. Annotation type listener.<p>
	 * 2. Text length listener for comment text box.<p>
	 * 3. User type list listener.
	 */
	
	private void setListeners(){
	
		// Does nothing without an annotation. isUserTypeSet is false only while saveInitialValues
		// clears the box to null, which would otherwise look up a null type.
		CMB_AnnoType.valueProperty().addListener(new ChangeListener<String>() {
	        @Override
	        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

	        if(ano == null){
	        	return;
	        }	   
	        if(isUserTypeSet){
	        	ano.getAnnotationTextField().setUserType(newValue);
	        	currentUserType = newValue;
	        	CP_AnnoColor.setDisable(false);
					CP_TextColor.setDisable(false);
	        	CP_AnnoColor.setValue(chLine.stringToColor(AnnotationData.getInstance().userTypes.getSpecificType(newValue).getTypeColor()));
	        	CP_TextColor.setValue(chLine.stringToColor(AnnotationData.getInstance().userTypes.getSpecificType(newValue).getTypeTextColor()));
	        }
	        }
	    });
	
		fxTextArea.textProperty().addListener(new ChangeListener<String>(){

			@Override
			public void changed(ObservableValue<? extends String> observable,
					String oldValue, String newValue) {

				// setText re-fires this listener once with the cut text, which is within the
				// limit, so it stops. Example: pasting 1500 characters keeps the first 1024.
				if (fxTextArea.getText().length()>MAX_CHARS){

					fxTextArea.setText(fxTextArea.getText().substring(0, MAX_CHARS));

				}
				showLimitStat();
			}
		});
		
		// Only reacts when the map becomes empty; other additions and removals leave the combo
		// items as they are.
		AnnotationData.getInstance().userTypes.getUserTypeObjects().addListener(
				(MapChangeListener.Change<? extends String, ? extends UserTypeObject> change) -> {
						        if(AnnotationData.getInstance().userTypes.getUserTypeObjects().isEmpty()){
						        	CMB_AnnoType.getItems().clear();
						        }
						    });
	  }

	private void setOnActions(){
		// creatingAnnotation(true) runs first so currentUserType records the previous type before
		// it is replaced by the "" placeholder. The placeholder type gives the colour pickers a
		// target, since their handlers look up ano's current user type.
		BTN_NewType.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				creatingAnnotation(true);
				CP_AnnoColor.setDisable(false);
				CP_TextColor.setDisable(false);
				// The "" key is the in-progress type; OK, Cancel, Add and window close all remove
				// it again.
				ano.getAnnotationTextField().setUserType("");
				UserTypeObject userTypeObject = new UserTypeObject();
				AnnotationData.getInstance().userTypes.addNewUserType(ano.getAnnotationTextField().getUserType(),userTypeObject);
				
			}
		});

		BTN_AddType.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				String newTypeName = TF_NewType.getText();
				UserTypes userTypes = AnnotationData.getInstance().userTypes;

				// A second duplicate check, case as typed, because the binding only compares the
				// lower-case form.
				if(userTypes.isUserType(newTypeName)){
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.initOwner(Globals.primaryStage);
					alert.setTitle("Annotation Type Name Duplication");
					alert.setHeaderText("Duplicate type name");
					String s = "The type name " + newTypeName +" already exists." +"\r"+
							"Please specifiy a different name.";
					alert.setContentText(s);
					Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
					stage.setAlwaysOnTop(true);
					alert.showAndWait();
					return;
				}
				ano.getAnnotationTextField().setUserType(newTypeName);
				// The placeholder is removed before the real type is added, so both never coexist
				// after Add.
				userTypes.getUserTypeObjects().remove("");
				UserTypeObject userTypeObject = new UserTypeObject();

				// The picker value goes through its string form and back to a Color before being
				// stored as text.
				Color color = Color.web(CP_TextColor.getValue().toString());
				userTypeObject.setTypeTextColor(chLine.colorToString(color));

				color = Color.web(CP_AnnoColor.getValue().toString());
				userTypeObject.setTypeColor(chLine.colorToString(color));

				userTypeObject.setBaseType(ano.getAnnotationType());
				userTypes.addNewUserType(newTypeName,userTypeObject);
				creatingAnnotation(false);

				// This must follow addNewUserType, because the combo listener looks the type up to
				// load its colours and to set currentUserType.
				CMB_AnnoType.setValue(newTypeName);
					
				currentUserType = ano.getAnnotationTextField().getUserType();
			}
		});
		
		// Colour edits write straight into the shared user type, so they take effect before OK.
		// Cancel and close restore only the initial type's colours.
		CP_AnnoColor.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				Color color = Color.web(CP_AnnoColor.getValue().toString());
				AnnotationData.getInstance().userTypes.getSpecificType(ano.getUserType()).setTypeColor(chLine.colorToString(color));
			}
			
		});
		
		CP_TextColor.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				Color color = Color.web(CP_TextColor.getValue().toString());
				AnnotationData.getInstance().userTypes.getSpecificType(ano.getUserType()).setTypeTextColor(chLine.colorToString(color));
			}
		});
		
		/**
		 * Adds all the text from the text area to the editable annotation instance.
		 */

		bntOk.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				// Splits on single \r or \n, so "a\r\nb" gives ["a", "", "b"]. The trailing
				// newline added when loading leaves no empty last entry, because split drops
				// trailing empty strings.
				ano.setText(new ArrayList<String>(Arrays.asList(fxTextArea.getText().split("\r|\n"))));
				if(ano.getAnnotationTextField().getAdditionText() != null){
					// This empties the list object the annotation held, which is the same one
					// saved as initialAdditionalText.
					ano.getAnnotationTextField().getAdditionText().clear();
					ano.getAnnotationTextField().setAdditionText(new ArrayList<String>(Arrays.asList(TA_Additional.getText().split("\r|\n"))));
				}else{
					ano.getAnnotationTextField().setAdditionText(new ArrayList<String>(Arrays.asList(TA_Additional.getText().split("\r|\n"))));
				}
				AnnotationData.getInstance().userTypes.getUserTypeObjects().remove("");
				ano.getAnnotationTextField().setUserType(currentUserType);
				currentUserType = ano.getAnnotationTextField().getUserType();
				creatingAnnotation(false);
				// Clearing ano means a later close request no longer restores over the saved
				// edits.
				ano = null;
				fxTextArea.clear();
				TA_Additional.clear();
				myStage.hide();
							
			}
					
		});

		btnCancel.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				// Must run before ano is cleared, since it dereferences ano.
				restoreInitialValues();
				creatingAnnotation(false);
				AnnotationData.getInstance().userTypes.getUserTypeObjects().remove("");
				ano = null;
				fxTextArea.clear();
				TA_Additional.clear();
				myStage.hide();
			}	
		});

	}
	/**
	 * Shows the current character count and the maximum character count.
	 */
	private void showLimitStat() {
		lblTextCount.setText(""+ fxTextArea.getText().length() + " of " + MAX_CHARS + " Character Limit");
	}
	
	/**
	 * Sets important things that will occur when editing an annotation.
	 * @param ano The Annotation instance, which allows the text edits to be performed.
	 */
	public void editAnnotation(Annotation ano){
		this.ano = ano;
		
		fxTextArea.clear();
		TA_Additional.clear();
		
		for(String s : ano.getText()){
			// Each line gets a trailing "\n", so the count shown includes one character per line.
			fxTextArea.appendText(s + "\n");
		}
		
		// Saved before the combo items change; for an annotation with no type, the box is cleared
		// without triggering the listener.
		saveInitialValues(this.ano);
		String colorPickerType = convertType(ano.getAnnotationType().toString());
		if(ano.getAnnotationType() == AnnotationTypes.ANNOTATION){
			CMB_AnnoType.setItems(AnnotationData.getInstance().userTypes.getAnnotationUserTypes());
		}
		if(ano.getAnnotationType() == AnnotationTypes.COMMENT){
			CMB_AnnoType.setItems(AnnotationData.getInstance().userTypes.getCommentUserTypes());
		}
	
		if(ano.getAnnotationTextField().getAdditionText() != null){
			for(String s : ano.getAnnotationTextField().getAdditionText()){
				TA_Additional.appendText(s + "\n");
			}
		}
		
		String userType = ano.getUserType();
		
		// With no user type, both pickers are disabled and show the base type's normal colour. The
		// early return skips the reset at the end; initialise has already done that.
		if(userType == null){
			CP_AnnoColor.setDisable(true);
			CP_TextColor.setDisable(true);
			CP_AnnoColor.setValue(colorMap.get(colorPickerType).getNormalColorProperty().getValue());
			CP_TextColor.setValue(colorMap.get(colorPickerType).getNormalColorProperty().getValue());
			return;
		}
		
		String annoColor = AnnotationData.getInstance().userTypes.getSpecificType(userType).getTypeColor();
		String textColor = AnnotationData.getInstance().userTypes.getSpecificType(userType).getTypeTextColor();
		
		if(annoColor != null){
			CP_AnnoColor.setValue(chLine.stringToColor(annoColor));
		}else{
			CP_AnnoColor.setValue(colorMap.get(colorPickerType).getNormalColorProperty().getValue());
		}
		if(textColor != null){
		CP_TextColor.setValue(chLine.stringToColor(textColor));
		}else{
			CP_TextColor.setValue(colorMap.get(colorPickerType).getNormalColorProperty().getValue());
		}
		creatingAnnotation(false);
		BTN_AnnoDefaults.setVisible(false);
	}
	/**
	 * Converts the types that do not match for chart color mapping
	 * @param typeIn the type that needs converting.
	 * @return the converted to type.
	 */
	private String convertType(String typeIn){
		// Any type other than ANNOTATION or COMMENT yields "", which becomes the colour map key.
		String typeOut = "";
		if(typeIn.equals("ANNOTATION")){
			typeOut = "annotations";
		}
		if(typeIn.equals("COMMENT")){
			typeOut = "comments";
		}
		return typeOut;
	}
	/**
	 * Restores annotations to their initial state.
	 * Undoes changes to the user type, the main text and the additional text.
	 * If there was an initial user type, its text colour and annotation colour are restored too.
	 */
	public void restoreInitialValues(){
		// Setting the user type alone does not move the combo box; only a non-null initial type
		// updates it, which also runs the combo listener.
		ano.getAnnotationTextField().setUserType(intialUserType);
		ano.getAnnotationTextField().setAdditionText(initialAdditionalText);
		ano.getAnnotationTextField().setAnnotationText(initialAnnotationText);
		if(intialUserType != null){
			// Only the initial type's colours are put back; colours changed on other types stay
			// changed.
			AnnotationData.getInstance().userTypes.getSpecificType(intialUserType).setTypeColor(initialAnnoColor);
			AnnotationData.getInstance().userTypes.getSpecificType(intialUserType).setTypeTextColor(initialTextColor);
			CMB_AnnoType.setValue(intialUserType);
		}
	}
	
	private void saveInitialValues(Annotation ano ){
		intialUserType = ano.getAnnotationTextField().getUserType();
		// These hold the list objects the text field returns, not copies.
		initialAdditionalText = ano.getAnnotationTextField().getAdditionText();
		initialAnnotationText = ano.getAnnotationTextField().getAnnotationText();
		if(intialUserType != null){
			initialTextColor = AnnotationData.getInstance().userTypes.getSpecificType(intialUserType).getTypeTextColor();
			initialAnnoColor = AnnotationData.getInstance().userTypes.getSpecificType(intialUserType).getTypeColor();
			CMB_AnnoType.setValue(intialUserType);
		}else{
			isUserTypeSet = false;
			CMB_AnnoType.setValue(null);
			currentUserType = null;
			isUserTypeSet = true;
		}
		
	}	
	 /**
	  * Passing true dereferences ano, so it must only be called with true while an annotation is
	  * open.
	  */
	 private void creatingAnnotation(Boolean isChanging){
		 if(isChanging){
			 HBOX_UserType.setVisible(false);
			 HBOX_NewType.setVisible(true);
			 TF_NewType.setText("");
			 currentUserType = ano.getAnnotationTextField().getUserType();
		 }else{
			 HBOX_UserType.setVisible(true);
			 HBOX_NewType.setVisible(false);
		 }
	 }

}
