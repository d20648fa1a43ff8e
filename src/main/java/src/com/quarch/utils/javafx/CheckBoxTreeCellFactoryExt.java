/*
 * A cell factory that gives a TreeView a fresh CheckBoxTreeCellExt each time the view asks for a
 * cell.
 */
package src.com.quarch.utils.javafx;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

public final class CheckBoxTreeCellFactoryExt implements Callback<TreeView<String>, TreeCell<String>>
{
	@Override
	public TreeCell<String> call(TreeView<String> tv)
	{
		return new CheckBoxTreeCellExt();
	}
}
