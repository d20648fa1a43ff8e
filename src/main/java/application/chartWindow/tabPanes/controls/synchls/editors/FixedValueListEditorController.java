/*
 * Holds the two containers FXMLLoader injects for FixedValueListEditor: the title area and the
 * editor stack.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class FixedValueListEditorController {
    public AnchorPane titleContainer;
    public VBox valueEditorContainer;
}
