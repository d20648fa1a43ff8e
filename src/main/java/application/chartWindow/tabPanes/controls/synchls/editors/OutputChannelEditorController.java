/*
 * Holds the nodes of the output channel editor layout, which FXMLLoader injects into the public
 * fields whose names match the layout's ids.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class OutputChannelEditorController {

    public HBox helpContainer;
    public ComboBox<String> groupSelector;
    public TextField nameSelector;
    public HBox inputErrorContainer;
    public HBox nameSelectorParent;
}
