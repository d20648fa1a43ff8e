/*
 * Holds the nodes that FXML injects by field name: the containers the dialog fills with editors,
 * and the OK and Cancel buttons.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

public class SyntheticChannelEditorDialogController
{
    public HBox outputChannelContainer;
    public HBox functionContainer;
    public HBox parametersContainer;
    public HBox sourcesContainer;
    public HBox recursionErrorContainer;
    public Button okButton;
    public Button cancelButton;
}
