package deviceUI;

import norroRen.UIDefaults.OutputState;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SimpleVoltageSwitchUI implements UIBaseIF  {

	private static final String DefaultContainerId = "tbHboxZ2"; // This is the Id used for where to place button if no other instructions are given
	private static final int DefaultContainerIndex = 0; // This is the location to place the power button within the HBox
	
	@FXML public HBox hboxOutputControls;
	@FXML public ToggleButton btnOutputOnOff;
	@FXML public TextField tfOutputStatus;
	
	@FXML
    protected void initialize() {
		// outputStateChanged calls getTooltip().setText, so the tooltip must exist before the
		// first state change.
		btnOutputOnOff.setTooltip(new Tooltip());
    }
	
	@Override
	public void addToContainer(Pane container) {
		// Adds the button and field themselves rather than hboxOutputControls; a JavaFX node has
		// one parent, so they are taken out of that HBox.
		container.getChildren().add(this.btnOutputOnOff);
		container.getChildren().add(this.tfOutputStatus);
	}

	// add to standard spot on default FXML tool bar
	// tbHboxZ2
	@Override
	public void addToContainer(ToolBar toolBar) {
		boolean added = false;
		// The loop does not stop at the first match; as the HBox has one parent, it ends up in the
		// last matching item. An item with this id that is not an HBox throws ClassCastException.
		for(Node node : toolBar.getItems()) {
			if(DefaultContainerId.equals(node.getId())) {
				HBox hb = (HBox) node;
				// Add in correct spot
				hb.getChildren().add(DefaultContainerIndex, this.hboxOutputControls);
				added = true;
			}
		}
		// otherwise just append at the end
		if(!added)
			toolBar.getItems().add(this.hboxOutputControls);
	}
	
	public ToggleButton getbtnOutputOnOff() {
		return this.btnOutputOnOff;
	}
	
	/**
	 *  Set the simple switch state
	 * @param isOn
	 */
	public void setSwitchState(boolean isOn) {
		if(isOn)
			outputStateChanged(OutputState.outputOn);
		else
			outputStateChanged(OutputState.outputOff);
	}
	
	public void setSwitchState(OutputState state) {
		outputStateChanged(state);
	}
	
	/**
	 * Update the screen with information from UI Defaults
	 * @param enabled
	 */
	private void outputStateChanged(OutputState enabled) {	
		// Any other state, including unknown or null, leaves the controls unchanged.
		if(enabled == OutputState.outputOn) {
			this.btnOutputOnOff.setSelected(true);
			this.btnOutputOnOff.getTooltip().setText("Set Outputs Off");
			this.tfOutputStatus.setText("ON");
			this.tfOutputStatus.setStyle("-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");
		}
		else if(enabled == OutputState.outputOff) {
			this.btnOutputOnOff.setSelected(false);
			this.btnOutputOnOff.getTooltip().setText("Set Outputs On");
			this.tfOutputStatus.setText("OFF");
			this.tfOutputStatus.setStyle("-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		}
		else if(enabled == OutputState.outputDisabled) {
			this.btnOutputOnOff.setSelected(false);
			this.btnOutputOnOff.getTooltip().setText("Enable Outputs");
			this.tfOutputStatus.setText("Disabled");
			this.tfOutputStatus.setStyle("-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		}
	}
	
}
