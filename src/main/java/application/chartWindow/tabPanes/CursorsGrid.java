/*
 * Holds the heading label and grid pane that the cursor grid subclasses build, and the 225-pixel
 * maximum grid width they share.
 */
package application.chartWindow.tabPanes;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Class representing a cursors grid
 */

public abstract class CursorsGrid 
{
	protected Label gridPaneLabel;
	
	protected GridPane gridPane;	
	
	protected static final int gridPaneWidth = 225;
	
	/**
	 * @return gridPaneLabel
	 */
	public Label getGridPaneLabel() 
	{
		return gridPaneLabel;
	}
	
	/**
	 * @return gridPane
	 */
	public GridPane getGridPane() 
	{
		return gridPane;
	}
}
