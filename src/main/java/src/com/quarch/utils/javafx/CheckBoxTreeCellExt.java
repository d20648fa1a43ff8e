package src.com.quarch.utils.javafx;

import javafx.scene.control.cell.CheckBoxTreeCell;

// Tree cell showing a CheckBoxTreeItem's check box, made by CheckBoxTreeCellFactoryExt.
public class CheckBoxTreeCellExt extends CheckBoxTreeCell<String> {

	/**
	 * Takes the default CheckBoxTreeCell setup and adds no state of its own.
	 */
	public CheckBoxTreeCellExt() {
		super();
	}
}
