/*
 * Holds the show-messages button, the coloured indicator circle and the container that FXMLLoader
 * injects for UserMessageIndicatorButton.
 */
package application.userMessages;

import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Circle;

public class UserMessageIndicatorButtonController
{
    public Button showMessagesButton;
    public Circle messagesIndicator;
    public AnchorPane messageIndicatorButtonContainer;
}
