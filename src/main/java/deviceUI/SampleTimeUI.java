/*
 * Declares the FXML-injected averaging box, sample-time label and averaging choice box; both
 * addToContainer overloads have empty bodies, so calling them adds nothing to a pane or toolbar.
 */
package deviceUI;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SampleTimeUI implements UIBaseIF {

	@FXML
	private HBox hboxAveraging;
	
	@FXML
	private Label lbSampleTime;
	
	@FXML
	private ChoiceBox<String> cbAverageSelector;

	@Override
	public void addToContainer(Pane container) {

	}
	
	@Override
	public void addToContainer(ToolBar toolBar) {

	}
}
