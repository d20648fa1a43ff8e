/*
 * Holds the message list container, the OK and dismiss-all buttons and the scroll pane that
 * FXMLLoader injects for UserMessageDialog.
 */
package application.userMessages;

import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

public class UserMessageDialogController {
    public VBox alertContainer;
    public Button okButton;
    public Button dismissAllButton;
    public ScrollPane messageScrollPane;
}
