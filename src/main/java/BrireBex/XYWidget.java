package BrireBex;

import belbeVel.Chart2dInnerRect;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

/**
 * Base of the chart cursor widgets (XWidget, YWidget): a polygon shape on the chart pane
 * that knows the chart's inner rectangle, whether it is parked, and the colour of its line.
 */
public abstract class XYWidget extends Polygon {

	// The chart's own inner rectangle, resized by the chart
	protected Chart2dInnerRect lastIrect;

	private final BooleanProperty isParkedProperty = new SimpleBooleanProperty(true);

	private final ObjectProperty<Color> lineColorProperty = new SimpleObjectProperty<>(Color.WHITE);


	public XYWidget(Chart2dInnerRect irect) {
		super();
		this.lastIrect = irect;
	}

	public BooleanProperty getIsParkedProperty() {
		return isParkedProperty;
	}

	public boolean isParked() {
		return isParkedProperty.get();
	}

	public void setParked(boolean parked) {
		isParkedProperty.set(parked);
	}

	public void setLineColor(ObjectProperty<Color> opColor) {
		if (lineColorProperty.isBound()) {
			lineColorProperty.unbind();
		}
		lineColorProperty.bind(opColor);
	}

	public Color getLineColor() {
		return lineColorProperty.get();
	}

	public Chart2dInnerRect getLastIrect() {
		return lastIrect;
	}

	public abstract void parkCursor();

}
