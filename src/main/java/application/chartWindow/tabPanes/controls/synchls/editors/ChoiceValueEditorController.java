/*
 * Holds the nodes FXMLLoader injects by fx:id for ChoiceValueEditor: name label, choice box, and
 * help and error containers.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class ChoiceValueEditorController {
    public Label parameterNameLabel;
    public ChoiceBox<String> valueInput;
    public HBox helpContainer;
    public HBox inputErrorContainer;
}
