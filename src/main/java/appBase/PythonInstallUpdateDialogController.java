/*
 * Handles the two actions of the update notice: OK hides the dialog's stage, and the hyperlink
 * opens the downloads page in the system browser.
 */
package appBase;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Border;

import src.com.quarch.utils.Utilities;

public class PythonInstallUpdateDialogController {
    
    private PythonInstallUpdateDialog dialog;
    
    @FXML
    private Hyperlink hlink;
    
    @FXML
    private Button bOK;

    @FXML
    protected void initialize() {

        // The handler reads dialog only when clicked, since setDialog runs after initialize.
        bOK.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                dialog.getStage().hide();
            }
        });

        hlink.setOnAction(e -> Utilities.startBrowser("https://www.acme.example/downloads"));
        hlink.setBorder(Border.EMPTY);
    }
    
    public Button getOKButton() {
        return bOK;
    }
    
    public void setDialog(PythonInstallUpdateDialog dialog) {
        this.dialog = dialog;
    }
}
