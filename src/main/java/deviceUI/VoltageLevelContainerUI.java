/*
 * FXML controller for the voltage group: a label plus an HBox into which channel rows are
 * appended, and that HBox is what gets put into a toolbar or pane.
 */
package deviceUI;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class VoltageLevelContainerUI implements UIBaseIF {

	/**
	 * Controls
	 */
	@FXML private Label lblText;
	@FXML protected HBox hboxOutputVoltage;

	/**
	 * Set the name on the label
	 * @param lblName
	 */
	public void setText(String lblName) {
		lblText.setText(lblName);
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
		toolBar.getItems().add(hboxOutputVoltage);
	}

	@Override
	public void addToContainer(Pane container) {
		container.getChildren().add(hboxOutputVoltage);
	}

	public void addChannelUI(VoltageLevelChannel voltageLevelChannel) {
		// Rows appear in the order their channels are added.
		hboxOutputVoltage.getChildren().add(voltageLevelChannel.voltageLevelChannelUI.getHbOuter());
	}

}
