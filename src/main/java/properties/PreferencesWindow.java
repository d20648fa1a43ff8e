/*
 * Loads the preferences layout from an FXML resource on the classpath and passes its root pane to
 * the controller the FXML declares, which builds and shows the window.
 */
package properties;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;

public class PreferencesWindow {

	public void show() {
		URL url = new PreferencesWindow().getClass().getResource("/properties/PreferencesWindow.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(url);

		// A default loader is installed only when none is set, so one set elsewhere is kept.
		if (FXMLLoader.getDefaultClassLoader() == null) {
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		AnchorPane preferencesContent;
		try {
			preferencesContent = (AnchorPane) fxmlLoader.load(url.openStream());
		} catch (IOException exception) {
			exception.printStackTrace();
			// When loading fails no window opens, and the caller is not told.
			return;
		}

		PreferencesWindowController preferencesWindowController = fxmlLoader.<PreferencesWindowController>getController();
		preferencesWindowController.show(preferencesContent);
	}
}
