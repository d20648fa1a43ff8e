/*
 * Holds the FXML-injected name label, help container, text field and error container for one text
 * value editor.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class TextValueEditorController
{
    public Label parameterNameLabel;
    public HBox helpContainer;
    public TextField valueInput;
    public HBox inputErrorContainer;
}
