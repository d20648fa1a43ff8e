/*
 * Holds the help, row, add-button and error containers that the FXML layout injects for the
 * growable-list editor.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SourceChannelGrowableListEditorController {
    public HBox helpContainer;
    public VBox editorContainer;
    public Button addButton;
    public HBox inputErrorContainer;
}
