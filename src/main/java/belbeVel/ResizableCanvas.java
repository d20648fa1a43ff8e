package belbeVel;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.Pane;

/**
 * A canvas that layout may resize; its size is set or bound by its owner (FXChart2d binds it to its pane).
 * Given a pane, it adds itself to that pane's children, under whatever the owner adds afterwards.
 */
public class ResizableCanvas extends Canvas {

	public ResizableCanvas(Pane pane) {
		if (pane != null) {
			pane.getChildren().add(this);
		}
	}

	// subclasses draw their content here
	protected void draw() {
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	@Override
	public double prefWidth(double height) {
		return getWidth();
	}

	@Override
	public double prefHeight(double width) {
		return getHeight();
	}
}
