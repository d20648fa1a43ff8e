/*
 * Implements UIBaseIF with empty bodies, so adding this view to a pane or toolbar has no effect.
 */
package deviceUI;

import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

public class TestClassUI implements UIBaseIF
	{

	@Override
	public void addToContainer(Pane container)
		{
		
		
		}

	@Override
	public void addToContainer(ToolBar toolBar)
		{
		
		
		}

	
	
	}
