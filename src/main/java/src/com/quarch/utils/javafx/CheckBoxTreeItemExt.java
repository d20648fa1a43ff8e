package src.com.quarch.utils.javafx;

import javafx.scene.control.CheckBoxTreeItem;

// Tree item with a check box, for the Recording tab's channel enable tree.
public class CheckBoxTreeItemExt extends CheckBoxTreeItem<String> {

	/**
	 * The item starts unchecked and not indeterminate, as CheckBoxTreeItem's value constructor
	 * leaves it.
	 */
	public CheckBoxTreeItemExt(String value) {
		super(value);
	}
}
