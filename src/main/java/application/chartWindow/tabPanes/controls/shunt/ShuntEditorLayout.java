/*
 * Holds the controls that the FXML loader injects by field name; ShuntEditor reads them after
 * loading, so each field name must match an fx:id in ShuntEditorLayout.fxml.
 */
package application.chartWindow.tabPanes.controls.shunt;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * FXML controller holding the controls of the shunt editor layout.
 */
public class ShuntEditorLayout {
    @FXML
    public Button applyButton;

    @FXML
    public Label shuntValueWarning;

    @FXML
    public GridPane shuntListBox;

    @FXML
    public HBox helpContainer;

    @FXML
    public TitledPane shuntResistanceTitledPane;

    @FXML
    public Label hardwareErrorLabel;

    @FXML
    public Label applyStatus;
}
