/*
 * Gives the channels TreeView its cells: each call returns a new ChannelsTreeCell, which applies
 * the channels tree font and colour.
 */
package BrireBex;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

/**
 * Cell factory of the channels tree.
 */
public class ChannelsTreeCellFactory implements Callback<TreeView<String>, TreeCell<String>> {

	public ChannelsTreeCellFactory() {
		super();
	}

	@Override
	public TreeCell<String> call(TreeView<String> param) {
		return new ChannelsTreeCell();
	}

}
