/*
 * Static helpers for JavaFX work: finding a child node by its user data, choosing the thread a
 * task runs on, and placing stages on screen.
 */
package src.com.quarch.utils.javafx;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

public final class JavaFXUtilities
{
	/**
	 * Searches only direct children and returns the first whose user data equals userData, or
	 * null; userData itself must be non-null.
	 */
	public static Node getChildNodeByUserData(Pane parentPane, Object userData)
	{
		for ( Node n : parentPane.getChildren() )
		{
			if ( userData.equals(n.getUserData()) )
			{
				return n;
			}
		}

		return null;
	}

	public static void runOnFxThread(Runnable runnable)
	{
		if ( Platform.isFxApplicationThread() )
		{
			runnable.run();
		}
		else
		{
			Platform.runLater(runnable);
		}
	}

	/**
	 * On the FX thread, each call starts a new thread so the UI thread is not blocked; on any
	 * other thread, the task runs on the calling thread.
	 */
	public static void runNotOnFxThread(Runnable runnable)
	{
		if ( Platform.isFxApplicationThread() )
		{
			Thread thread = new Thread(runnable);
			thread.start();
		}
		else
		{
			runnable.run();
		}
	}

	/**
	 * Places the stage's top-left corner at the node's on-screen centre plus the offsets.
	 */
	public static void positionNode(Stage nodeStage, Node node, int x_offset, int y_offset)
	{
		Bounds pos = node.localToScreen(node.getBoundsInLocal());
		nodeStage.setX(pos.getMinX() + pos.getWidth() / 2.0 + x_offset);
		nodeStage.setY(pos.getMinY() + pos.getHeight() / 2.0 + y_offset);
	}

	public static Bounds screenCoordinates(Node node)
	{
		Bounds bounds = node.getBoundsInLocal();
		Bounds screenBounds = node.localToScreen(bounds);

		return screenBounds;
	}

	/**
	 * For example, a 1920-wide visual area and a width of 800 give x = 560.
	 */
	public static void centreStage(Stage stage, double width, double height)
	{
		Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();

		stage.setX((screenBounds.getWidth() - width) / 2);
		stage.setY((screenBounds.getHeight() - height) / 2);
	}
}
