/*
 * Holds the title label, the error container and the row container that the FXML layout injects
 * for the fixed-list editor.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SourceChannelFixedListEditorController {
    public Label titleLabel;
    public HBox inputErrorContainer;
    public VBox editorContainer;
}
