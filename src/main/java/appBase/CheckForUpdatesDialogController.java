/*
 * Fills the check-for-updates window and handles its two actions. While the layout loads, it
 * fetches the published version info and compares it with the running version. It then writes the
 * current version, the latest version and a message into three labels. The OK button hides the
 * dialog's stage, and the hyperlink opens the downloads page in a browser. The dialog reference
 * arrives through setDialog only after loading has finished.
 */
package appBase;

import QuarchApplication.QuarchApplication_2;
import QuarchApplication.QuarchUpdateInfo;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;

import src.com.quarch.utils.Utilities;

public class CheckForUpdatesDialogController {
    
    private CheckForUpdatesDialog dialog;
    
    @FXML    
    private Label currentVerLabel;
    
    @FXML    
    private Label latestVerLabel;    
    
    @FXML    
    private Label userMsgLabel;
    
    @FXML    
    private Hyperlink hlink;
    
    @FXML
    private Button btnOK;
    
    @FXML
    protected void initialize() {
        
        // The dialog field is still null while initialize runs, which works because the handler
        // reads it only at click time.
        btnOK.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                dialog.getStage().hide();
            }
        });
        
        hlink.setOnAction(e -> Utilities.startBrowser("https://www.acme.example/downloads"));   
        hlink.setBorder(Border.EMPTY);
        
        // Because this runs inside FXML loading, the window is shown only after the version lookup
        // has returned.
        userInfo();        
    }
        
    public void setDialog(CheckForUpdatesDialog dialog)
    {
        this.dialog = dialog;
    }
    
    private void userInfo() {
        String userMessage;
        String latestVerison;
        String currentVersion = AppVersion.getAppVersion();
        String url = "https://updates.acme.example/software_update/qps/current_version.xml";

        QuarchUpdateInfo updateInfo;
        updateInfo = QuarchApplication_2.getUpdateInfo(url);

        // A null result means no version info was obtained, so the latest-version label shows the
        // failure text in place of a version number.
        if (updateInfo == null) {
            latestVerison = "Failed to connect to the Acme website";
            userMessage = "Please visit the Acme website and\ndownload the installer for the latest version.";
        }
        else {
            latestVerison = updateInfo.LatestVersion;

            // Only the exact answer "latest" counts as current, and any other string returned by
            // isLatest produces the newer-version message.
            if (updateInfo.isLatest(currentVersion).contentEquals("latest")) {
                userMessage = "You are using the latest version of QPS.";
            }
            else {
                userMessage = "A newer version of QPS is available for\ndownload from the Acme website.";
            }

        }
        currentVerLabel.setText(currentVersion);
        latestVerLabel.setText(latestVerison);
        userMsgLabel.setText(userMessage);
    }    
}
