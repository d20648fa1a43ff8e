/*
 * Shows the update notice for installs not made with the installer. It loads
 * PythonInstallUpdateDialog.fxml and puts it in a fixed-size stage with the small icon. After
 * showing the stage, it links the loader's controller back to this object so the OK button can
 * hide the stage.
 */
package appBase;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class PythonInstallUpdateDialog {

    private PythonInstallUpdateDialogController controller;

    private Stage stage;

    public PythonInstallUpdateDialogController getController() {
        return controller;
    }
    
    public Stage getStage() {
        return stage;
    }

    public void displayDialog(Stage primaryStage) {

        URL url = getClass().getResource("PythonInstallUpdateDialog.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader();

        // The shared default class loader is set only when none is set yet.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }

        fxmlLoader.setLocation(url);

        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            Pane root = (Pane) fxmlLoader.load(url.openStream());

            Scene scene = new Scene(root);

            stage = new Stage();
            stage.setTitle("Non-Installed Update");
            stage.getIcons().add(new Image(PythonInstallUpdateDialog.class.getResourceAsStream("icons/QPS_16x16.png")));
            stage.setScene(scene);
            stage.setResizable(false);

            // No owner is set on this stage, so it is shown as a separate top-level window.
            stage.show();

        } catch (IOException e) {
            e.printStackTrace();
            // On a load failure the controller field is not updated, so getController keeps
            // returning its previous value, null on first use.
            return;
        }
        
        controller = (PythonInstallUpdateDialogController) fxmlLoader.getController();
        controller.setDialog(this);

    }
}
