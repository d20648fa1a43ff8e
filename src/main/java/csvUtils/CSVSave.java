/*
 * Builds a modal CSV export dialog from csvSave.fxml, hands the options to its controller and
 * shows it, blocking until it closes. The constructor loads the layout, sets up a stage owned by
 * the given window and then calls the controller's mainInit. show() then fixes the width once the
 * window appears.
 */
package csvUtils;

import application.Globals;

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

public class CSVSave {
	FXMLLoader fxmlLoader;
	Stage stage = new Stage();
	
	private CSVSaveController controller = null;

	public CSVSave(Window owner, CSVOptions csvOptions, boolean allowMultiFile) {
		Parent root  = null;
		
		URL url = getClass().getResource("csvSave.fxml");
		try {
		    fxmlLoader = new FXMLLoader();
		    // make sure FXMLLoader has a class loader to resolve the controller
		    if (FXMLLoader.getDefaultClassLoader() == null)
		    {
		        FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		    }
		    fxmlLoader.setLocation(url);
		    fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		    // If loading fails, the IOException is only printed: controller stays null and the
		    // stage keeps no scene.
		    root = fxmlLoader.load(url.openStream());

			Scene scene = new Scene(root);

			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			
			stage.setTitle("Export to CSV");
			stage.setScene(scene);
            stage.setMinHeight(460);
            stage.setMinWidth(400);
			stage.initOwner(owner);
		    stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
		    	@Override public void handle(WindowEvent event) {
		    	}
		    });
		    stage.initModality(Modality.APPLICATION_MODAL);
			
		    // The controller is created by the loader from the FXML itself and exists only after
		    // load.
		    controller = (CSVSaveController) fxmlLoader.getController();
			controller.mainInit(this, csvOptions, allowMultiFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
	}
	
	public void show() {
		stage.setOnShown(new EventHandler<WindowEvent> () {
			@Override
			public void handle(WindowEvent event) {
				// Binding both width limits to the width the window has once shown stops
				// horizontal resizing.
				stage.maxWidthProperty().bind(stage.widthProperty());
				stage.minWidthProperty().bind(stage.widthProperty());
			}
		});
		stage.showAndWait();
	}

}
