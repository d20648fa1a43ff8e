package application;

import java.io.IOException;
import java.net.URL;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Modal progress window for Save As. It extends Window but is shown through its own Stage.
 */
public class SaveAsProgressDialog extends Window {
	
	FXMLLoader fxmlLoader;
	Stage stage = new Stage();
	SaveAsProgressDialogController ourController;
	
	public SaveAsProgressDialog(Window owner) {

		//Load the XML
		Parent root = null;
		URL url = this.getClass().getResource("SaveAsProgressDialog.fxml");

		try {
			//Create an fxmlLoader on our SaveAsProgressDialog.fxml
			fxmlLoader = new FXMLLoader();
			//Use our class loader if no default class loader is set
			if (FXMLLoader.getDefaultClassLoader() == null) {
				FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
			}
			fxmlLoader.setLocation(url);
			//Builder Factory that creates instances of JavaFX Builders
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			//The Load method gets the root node for the FXML
			root = (Parent) fxmlLoader.load(url.openStream());
			// If loading throws, the field-initialised Stage is left unconfigured and
			// ourController stays null.
			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Save As");
			Scene scene = new Scene(root);
			stage.setScene(scene);
			stage.initOwner(owner);			
			// Close requests are consumed so the user cannot dismiss the dialog mid-save. Only
			// close() hides it.
			stage.setOnCloseRequest (new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					event.consume();								//Mark event as consumed thus preventing any other handlers from seeing it.
				}
			});
			
			//Retrieve controller
			ourController = (SaveAsProgressDialogController) fxmlLoader.getController();
			// FXMLLoader has already called initialize() during load, so this call only clears the
			// labels again.
			ourController.initialize();
			
		
			// Modality must be set before the stage is first shown. It blocks input to the owner
			// window only.
			stage.initModality(Modality.WINDOW_MODAL);
			stage.setResizable(false);			
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
	}
	
	public void show() {
		stage.show();
	}
	
	public void close() {
		stage.close();
	}
	
	/**
	 * These forward to JavaFX labels, so call them on the FX thread.
	 */
	public void updateLastFileName(String lastFileName) {
		ourController.setCurrentFileName(lastFileName);
	}
	
	public void setCurrentFilePercentage(int perc) {
		ourController.setCurrentFilePercentage(perc);
	}
	
	public void setFileProgress(int count, int total) {
		ourController.setFileProgress(count, total);
	}
}
