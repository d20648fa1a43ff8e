/*
 * Holds the nodes FXMLLoader injects for FunctionEditor: the function and subtype choice boxes,
 * plus the help and error containers.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;

public class FunctionEditorController {
    public ChoiceBox<String> functionSelector;
    public HBox helpContainer;
    public ChoiceBox<String> subTypeSelector;
    public HBox inputErrorContainer;
}
