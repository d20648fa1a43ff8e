/*
 * Shows a modal "Stream Stop" window built from StreamStopDialog.fxml and hands the caller's
 * StreamStopDialogData to its controller. The constructor blocks until the window closes, so on
 * return the data object holds the user's delete-or-preserve choice.
 */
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

public class StreamStopDialog extends Window
{
	FXMLLoader 	fxmlLoader;
	Stage 		stage = new Stage();

	public StreamStopDialog(Window owner, StreamStopDialogData streamStopDialogData)
	{
		Parent root = null;
		final URL url = getClass().getResource("StreamStopDialog.fxml");

		try
		{
			fxmlLoader = new FXMLLoader();

			// FXMLLoader needs a class loader to resolve the controller and control classes named
			// in the FXML, so this class's loader is installed only when no default is set yet.
			if (FXMLLoader.getDefaultClassLoader() == null)
			{
				FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
			}

			fxmlLoader.setLocation(url);
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

			root = fxmlLoader.load(url.openStream());

			stage = new Stage();
			
			stage.getIcons().addAll(Globals.applicationIcons);
			
			stage.setTitle("Stream Stop");
			
			Scene scene = new Scene(root);
			stage.setScene(scene);

			stage.initOwner(owner);
			
			stage.setOnCloseRequest(new EventHandler<WindowEvent>()
			{
				@Override 
			    public void handle(WindowEvent event)
				{
			    	// nothing extra to do on close
			    }
			});

			// The controller is available only after load() has run, and initialise must be called
			// before showAndWait, which does not return until the window is hidden.
			StreamStopDialogController StreamStopDialogController = (StreamStopDialogController)fxmlLoader.getController();

			StreamStopDialogController.initialise(streamStopDialogData);

			// Modality must be set before the stage is shown; WINDOW_MODAL blocks input only to
			// the owner window.
			stage.initModality(Modality.WINDOW_MODAL);

			stage.setResizable(false);
			stage.showAndWait();
		} catch (IOException e1)
		{
			// On a load failure the stack trace is printed and no window appears, so the caller
			// gets back its data object unchanged.
			e1.printStackTrace();
		}
	}
}
