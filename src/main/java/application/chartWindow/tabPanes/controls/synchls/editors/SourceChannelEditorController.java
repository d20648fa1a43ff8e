/*
 * Holds the source editor's choice boxes and error container, which FXMLLoader injects into these
 * public fields by matching ids.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class SourceChannelEditorController {

    public ChoiceBox<String> groupSelector;

    public ChoiceBox<String> nameSelector;
    public Label validationError;

    public HBox inputErrorContainer;
}
