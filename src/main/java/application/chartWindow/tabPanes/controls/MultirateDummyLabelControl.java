/*
 * Shows a coloured "Multi-Rate" label in the same slot as a sample-time combo box, visible only
 * while that combo box is hidden.
 */
package application.chartWindow.tabPanes.controls;

import application.ChartWindowController;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

public class MultirateDummyLabelControl extends MultirateDummyControl {

	private Color labelColour;
	private Label multirateLabel;
	
	public MultirateDummyLabelControl(ChartWindowController chartWindowController, ComboBox<String> comboBox, Color labelColour) {
		super(chartWindowController, comboBox);

		this.labelColour = labelColour;
		initialise();
	}

	public Label getMultirateLabel() {
		return multirateLabel;
	}
	
	private void initialise() {
		// The text is written out here and matches the base class's multirateString value.
		multirateLabel = new Label("Multi-Rate");
		multirateLabel.setVisible(true);
		multirateLabel.setTextFill(labelColour);

		// The label's visibility is the inverse of the combo box's, and managed follows visible on
		// both, so only the shown one takes layout space. This binding supersedes the
		// setVisible(true) above.
		multirateLabel.visibleProperty().bind(comboBox.visibleProperty().not());
		comboBox.managedProperty().bind(comboBox.visibleProperty());
		multirateLabel.managedProperty().bind(multirateLabel.visibleProperty());

		// Minimum and maximum width are pinned to the combo box's preferred width as read now, so
		// the label occupies the same horizontal space.
		double comboBoxPrefWidth = comboBox.getPrefWidth();
		multirateLabel.setMinWidth(comboBoxPrefWidth);
		multirateLabel.setMaxWidth(comboBoxPrefWidth);

	}

	@Override
	public Node dummyControl() {
		return multirateLabel;
	}

}
