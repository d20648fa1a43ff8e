package src.com.quarch.utils.javafx;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

public final class GridPaneUtilities
{
	// the node at a row and column of a grid pane, or null; a node with no row or column index is at 0
	public static Node nodeAtRowColumn(GridPane gridPane, int row, int column)
	{
		for ( Node node : gridPane.getChildren() )
		{
			Integer nodeRow = GridPane.getRowIndex(node);
			Integer nodeColumn = GridPane.getColumnIndex(node);
			if ( (nodeRow == null ? 0 : nodeRow) == row && (nodeColumn == null ? 0 : nodeColumn) == column )
			{
				return node;
			}
		}

		return null;
	}
}
