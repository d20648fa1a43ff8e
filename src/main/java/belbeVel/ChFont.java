/*
 * Holds a font family, a size that starts at the maximum size, normal and highlight colours, and
 * one reusable Text node used to measure strings.
 */
package belbeVel;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Bounds;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class ChFont {
	Font font;
	public String fontFamily;
	double minSize = 8.0;
	private double maxSize = 10.0;
	public double size;
	Color color;
	public Color normalColor;
	Color highlightColor;
	Text textHelper = new Text("");

	public ChFont(double minSize, double maxSize, String fontFamily, Color normal, Color highlight) {
		this.minSize = minSize;
		this.setMaxSize(maxSize);
		this.fontFamily = fontFamily;
		normalColor = normal;
		highlightColor = highlight;
		size = getMaxSize();
	}

	/**
	 * The single Text node is overwritten on each call, so the returned bounds property follows
	 * whichever string was measured last.
	 */
	ReadOnlyObjectProperty<Bounds> getTextBounds(String s) {
		textHelper.setText(s);
		return textHelper.boundsInLocalProperty();
	}

	public double getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(double maxSize) {
		this.maxSize = maxSize;
	}
}
