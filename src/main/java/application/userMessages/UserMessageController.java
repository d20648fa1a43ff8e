/*
 * Holds the header, content and date labels, the dismiss button and the containers that FXMLLoader
 * injects and UserMessage then fills in.
 */
package application.userMessages;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class UserMessageController 
{
    public Label headerLabel;
    public Label contentLabel;
    public Label dateLabel;
    public Button dismissButton;
    public HBox additionalButtonContainer;
    public VBox innerContainer;
}
