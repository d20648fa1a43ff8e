/*
 * Holds the nodes of the About window, which FXMLLoader injects by matching fx:id values to these
 * field names. It has no logic; AboutDialog, in the same package, reads the protected fields
 * directly to wire buttons and links and to toggle the details pane.
 */
package appBase;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * FXML Controller class
 *
 */
public class AboutController
{
	@FXML protected AnchorPane anchorPane;
	@FXML protected VBox vbox;
	@FXML protected Button btnOK;
	@FXML protected Button btnDetails;
	@FXML protected SplitPane splitPane;
	@FXML protected AnchorPane splitpaneLHS;
	@FXML protected AnchorPane splitpaneRHS;
	/**
	 * Receives the details text and is shown or hidden together with splitpaneRHS.
	 */
	@FXML protected TextArea textareaRHS;
	@FXML protected Hyperlink hlEmail;
	@FXML protected Hyperlink hlQuickStartGuide;
	@FXML protected Hyperlink hlUserManual;
}
