package quataLio;

import application.Globals;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The statistics grid window: a Stage showing the stats grid view (StatsGrid.fxml).
 * Its StatsGridController is given this window through StatsGridController.init(...).
 */
public class QuataLio extends Stage {
	// The window itself, as the stats grid controller refers to it
	public final Stage stage = this;

	private StatsGridController controller = null;


	public QuataLio() {
		super();

		URL url = getClass().getResource("StatsGrid.fxml");

		FXMLLoader fxmlLoader = new FXMLLoader();
		if (FXMLLoader.getDefaultClassLoader() == null)
			FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		try {
			Parent root = fxmlLoader.load(url.openStream());
			setScene(new Scene(root));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		if (Globals.applicationIcons != null)
			getIcons().addAll(Globals.applicationIcons);
		setTitle("Statistics Grid");
		if (Globals.primaryStage != null)
			initOwner(Globals.primaryStage);

		controller = (StatsGridController) fxmlLoader.getController();
		controller.initBasicGUI();
	}

	public StatsGridController getController() {
		return controller;
	}

}
