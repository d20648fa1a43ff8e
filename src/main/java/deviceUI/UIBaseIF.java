/*
 * Contract for views that place themselves into either a Pane or a ToolBar.
 */
package deviceUI;

import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

public interface UIBaseIF 
	{
	public void addToContainer(Pane container);
	public void addToContainer(ToolBar toolBar);
	}
