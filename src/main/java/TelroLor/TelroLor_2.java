/*
 * Loads the connection screen from TelroLor.fxml into a new window-modal stage. It hands the
 * stage, the QIS server and the shared TelroLorData to the FXML controller, then publishes the
 * stage as Globals.ccsStage. showModal blocks until the stage closes and returns a new
 * ConnectionVerification that has already run verifyConnection.
 */
package TelroLor;

import IO.QISIOServer;

import appBase.AppVersion;

import application.ConnectionVerification;
import application.Globals;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

// The connection screen (CCS): lists the modules QIS reports and lets the user pick one, or open a recording
public class TelroLor_2
{
	private Stage stage;

	private TelroLorController controller = null;

	public TelroLor_2(Stage owner, QISIOServer qisIO, TelroLorData ccsData)
	{
		URL url = getClass().getResource("TelroLor.fxml");

		FXMLLoader fxmlLoader = new FXMLLoader();

		// Sets the shared default class loader only when none is set, so a loader set elsewhere is
		// kept.
		if (FXMLLoader.getDefaultClassLoader() == null)
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());

		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		stage = new Stage();
		try
		{
			Parent root = (Parent) fxmlLoader.load(url.openStream());
			Scene scene = new Scene(root);
			scene.getStylesheets().add("/appBase/AppStyleSheet.css");
			scene.getStylesheets().add("/application/application.css");
			stage.setScene(scene);
		}
		catch (IOException e)
		{
			// On a load failure the constructor stops here: the stage has no scene, controller
			// stays null, and Globals.ccsStage is not set.
			e.printStackTrace();
			return;
		}

		stage.getIcons().addAll(Globals.applicationIcons);
		stage.setTitle(AppVersion.getAppname() + " " + AppVersion.getQualifiedAppVersion());
		if (owner != null)
			stage.initOwner(owner);
		stage.initModality(Modality.WINDOW_MODAL);

		controller = (TelroLorController) fxmlLoader.getController();
		controller.initialise(stage, qisIO, ccsData);

		Globals.ccsStage = stage;
	}

	// Shows the screen and waits until it closes (a module or recording chosen, or exit), then checks the choice
	public ConnectionVerification showModal()
	{
		stage.showAndWait();

		// The check runs only after showAndWait returns, once the user has closed the screen.
		ConnectionVerification connectionVerification = new ConnectionVerification();
		connectionVerification.verifyConnection();
		return connectionVerification;
	}

	public boolean isShowing()
	{
		return stage.isShowing();
	}

	public Stage getStage()
	{
		return stage;
	}

	public TelroLorController getController()
	{
		return controller;
	}
}
