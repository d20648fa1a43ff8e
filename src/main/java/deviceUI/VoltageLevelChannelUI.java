/*
 * FXML controller for one channel row: a name label and a millivolt spinner inside an outer HBox,
 * which callers reach through getHbOuter to place or hide the row.
 */
package deviceUI;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class VoltageLevelChannelUI implements UIBaseIF {

	/**
	 * Controls
	 */

	@FXML private HBox hbOuter;
	@FXML protected Label lblName;
	@FXML protected Spinner<Integer> spVoltage;

	@Override
	public void addToContainer(Pane container) {
		//TODO Change this to own method in container?
	}

	@Override
	public void addToContainer(ToolBar toolBar) {

	}

	protected HBox getHbOuter(){
		return hbOuter;
	}

}
