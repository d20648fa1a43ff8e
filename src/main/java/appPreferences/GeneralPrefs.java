/*
 * Builds the "General" preferences page by loading GeneralPrefs.fxml, found beside this class,
 * into the inherited pane field. All editing hooks are empty, so nothing is saved or restored.
 */
package appPreferences;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;

import properties.PreferencesEditItem;

public class GeneralPrefs extends PreferencesEditItem
{
	public GeneralPrefs()
	{
		name = "General";
		
		FXMLLoader fxmlLoader = new FXMLLoader();
        // The default class loader is set only when FXMLLoader has none, so FXML-named classes
        // resolve through this class's loader.
        if (fxmlLoader.getDefaultClassLoader() == null)
            fxmlLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        
		URL url = this.getClass().getResource("GeneralPrefs.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            // If reading fails, the trace is printed and the constructor returns with pane
            // unassigned.
            pane = (AnchorPane)fxmlLoader.load(url.openStream());
		} catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
        

	}

	@Override
	public void saveInitialValues() {}

	@Override
	public void restoreInitialValues() {}

	@Override
	public void onBeforeShow() {}

	@Override
	public void onClose() {}

	public void createUI() {
	}
}
