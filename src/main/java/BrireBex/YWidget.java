/*
 * Draws the Y cursor as a right-pointing triangle. Layout places it at the chart area's left edge
 * plus xOffset, and only translateY moves it. beginDrag records where a drag starts, and doDrag
 * moves from that point, keeping translateY between 0 and the chart area's height. Parking puts
 * translateY back to 0, whether done by parkCursor or by the parked flag turning true.
 */
package BrireBex;

import belbeVel.Chart2dInnerRect;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

import src.com.quarch.utils.Utilities;

/**
 * The horizontal (Y) chart cursor: a triangle left of the chart area, dragged up and down.
 * Its position is its translateY from the top of the chart area; 0 is the parked position.
 */
public class YWidget extends XYWidget {
	public final static double SHAPE_WIDTH = 10;
	public final static double SHAPE_HEIGHT = 10;

	private final double xOffset;

	private double orgSceneY;
	private double orgTranslateY;


	public YWidget(Chart2dInnerRect irect, double xOffset, double y) {
		super(irect);

		this.xOffset = xOffset;
		setLayoutX(irect.getLeft() + xOffset);
		setLayoutY(y);

		// Triangle pointing right, at the chart area's left edge
		this.getPoints().addAll(new Double[] { 0d, 0d, SHAPE_WIDTH, getHalfHeight(), 0d, SHAPE_HEIGHT });

		// The listener runs only when the flag changes, so setting parked while it is already true
		// resets nothing here.
		getIsParkedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (newValue) {
				// Park at normal position.
				setTranslateY(0);
			}
		});
	}

	public static double getHalfHeight() {
		return (SHAPE_HEIGHT / 2);
	}

	public static double getHalfWidth() {
		return (SHAPE_WIDTH / 2);
	}

	public void setPosition(double pos) {
		setTranslateY(pos);
	}

	public double getPosition() {
		return getTranslateY();
	}

	public void beginDrag(MouseEvent t) {
		orgSceneY = t.getSceneY();
		orgTranslateY = ((Shape) (t.getSource())).getTranslateY();
	}

	public void doDrag(MouseEvent t, Chart2dInnerRect irect) {
		if (!irect.isIntialised()) {
			return;
		}
		// Movement is measured from the press, not from the last event. Example: start at
		// translateY 40 in a chart 150 high. Moving down 200 gives 240, clamped to 150. Moving up
		// 60 gives -20, clamped to 0.
		double offsetY = t.getSceneY() - orgSceneY;
		double newTranslateY = orgTranslateY + offsetY;
		if (newTranslateY < 0) {
			newTranslateY = 0;
		} else if (newTranslateY > irect.getHeight()) {
			newTranslateY = irect.getHeight();
		}
		setPosition(newTranslateY);
	}

	/**
	 * Layout comes from lastIrect, while translateY is left untouched, so the cursor keeps its
	 * offset from the top of the chart area.
	 */
	public void boundsChange(Chart2dInnerRect newIrect) {
		setLayoutX(lastIrect.getLeft() + this.xOffset);
		setLayoutY(lastIrect.getTop() - getHalfHeight());
	}

	public boolean isAtParkedLocation() {
		return Utilities.lteq(getPosition(), 0, 2);
	}

	public void setColor(ObjectProperty<Color> opColor) {
		// A bound fill cannot be set directly, so any earlier binding is dropped before the fill
		// is set and rebound.
		if (this.fillProperty().isBound()) {
			this.fillProperty().unbind();
		}
		this.setFill(opColor.get());
		this.fillProperty().bind(opColor);
	}

	public void hide() {
		this.toBack();
	}

	@Override
	public void parkCursor() {
		setTranslateX(0);
		setTranslateY(0);
		// Subtracting half the height puts the triangle's tip, at mid-height, on the chart area's
		// top edge.
		relocate(lastIrect.getLeft() + this.xOffset, lastIrect.getTop() - getHalfHeight());
		this.setParked(true);
	}

}
