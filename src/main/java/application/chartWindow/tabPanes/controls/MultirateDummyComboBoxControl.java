/*
 * Provides a placeholder combo box that shows "Multi-Rate" in the slot of a real sample-time combo
 * box whenever that combo box is hidden.
 */
package application.chartWindow.tabPanes.controls;

import application.ChartWindowController;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public class MultirateDummyComboBoxControl extends MultirateDummyControl {

	private ComboBox<String> multirateCombo;
	
	public MultirateDummyComboBoxControl(ChartWindowController chartWindowController, ComboBox<String> comboBox) {
		super(chartWindowController, comboBox);

		initialise();
	}

	public ComboBox<String> getMultirateCombo() {
		return multirateCombo;
	}
	
	private void initialise() {
		// The placeholder holds a single selected "Multi-Rate" item and ignores the mouse, so it
		// only displays.
		multirateCombo = new ComboBox<String>();
		multirateCombo.getItems().add(multirateString);
		multirateCombo.getSelectionModel().select(0);
		multirateCombo.setMouseTransparent(true);
		multirateCombo.setVisible(true);

		// After binding, the placeholder is visible exactly when the real combo box is not,
		// overriding the earlier setVisible. With managed bound to visible on both, the hidden one
		// takes no layout space.
		multirateCombo.visibleProperty().bind(comboBox.visibleProperty().not());
		comboBox.managedProperty().bind(comboBox.visibleProperty());
		multirateCombo.managedProperty().bind(multirateCombo.visibleProperty());

		// The width is copied once from the real combo box's preferred width, so later changes to
		// that width are not followed.
		double comboBoxPrefWidth = comboBox.getPrefWidth();
		multirateCombo.setMinWidth(comboBoxPrefWidth);
		multirateCombo.setMaxWidth(comboBoxPrefWidth);

	}

	@Override
	public Node dummyControl() {
		return multirateCombo;
	}

}
