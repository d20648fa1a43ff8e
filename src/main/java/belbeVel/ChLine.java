/*
 * Describes how one chart line is drawn: normal and highlight colours held in JavaFX properties,
 * alpha, width, an optional dash pattern, an alias and a channel record. For XML binding, the
 * colours are read and written as color1 and color2 strings, and the dashes as a lineStyle string,
 * while the property-backed getters are marked transient. Registered listeners are told when the
 * normal colour or its property object is replaced.
 */
package belbeVel;

import Channels.ChannelInfoRecord;

import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Arrays;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import src.com.quarch.utils.listeners.QChangeHandler;
import src.com.quarch.utils.listeners.QChangeListener;

/**
 * The names in propOrder are the bound string and number accessors; the transient colour, dash and
 * alias getters reach the XML only through them.
 */
@XmlType(propOrder = {"alpha", "color1", "color2", "lineStyle", "width"})
public class ChLine {
	private double[] dashes = null;

	private ObjectProperty<Color> normalColorProperty = new SimpleObjectProperty<>(Color.ALICEBLUE);
	private ObjectProperty<Color> highlightColorProperty = new SimpleObjectProperty<>(Color.ALICEBLUE);
	private double alpha = 1;
	private double width = 1.5;
	@XmlTransient
	public StringProperty aliasProperty = new SimpleStringProperty("");
	private ChannelInfoRecord cir;
	private QChangeHandler<ChLine> registeredListeners = new QChangeHandler<>();

	// The highlight colour starts equal to the normal colour, white.
	public ChLine() {
		setNormalColor(Color.WHITE);
		setHighlightColor(getNormalColor());
		setAlpha(1.0);
	}

	public ChLine(Color normal, Color highlight) {
		setNormalColor(normal);
		setHighlightColor(highlight);
		setAlpha(1.0);
	}

	public ChLine(Color normal, Color highlight, double alpha) {
		setNormalColor(normal);
		setHighlightColor(highlight);
		setAlpha(alpha);
	}

	public Color getColor(boolean highlight) {
		return highlight ? getHighlightColor() : getNormalColor();
	}

	@XmlTransient
	public Color getNormalColor() {
		return normalColorProperty.get();
	}

	// Listeners are fired only here and in setNormalColorProperty; changing the highlight, alpha,
	// width or dashes does not fire them.
	public void setNormalColor(Color normal) {
		normalColorProperty.set(normal);
		notifyListeners();
	}

	public Color xgetHighlightColor() {
		return (getHighlightColor() == null) ? getNormalColor() : getHighlightColor();
	}

	public void xsetHighlightColor(Color highlight) {
		setNormalColor(highlight);
	}

	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;

	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	@XmlTransient
	public double[] getDashes() {
		return dashes;
	}

	public void setDashes(double[] dashes) {
		this.dashes = dashes;
	}

	@XmlTransient
	public Color getHighlightColor() {
		// A null highlight falls back to the normal colour, so this getter returns null only when
		// the normal colour is null too.
		return (highlightColorProperty.get() == null) ? getNormalColor() : highlightColorProperty.get();
	}

	public void setHighlightColor(Color highlightColor) {
		this.highlightColorProperty.set(highlightColor);
	}

	public String getColor1() {
		return colorToString(getNormalColor());
	}

	public void setColor1(String colorStr) {
		setNormalColor(stringToColor(colorStr));
	}

	public String getColor2() {
		return colorToString(getHighlightColor());
	}

	public void setColor2(String colorStr) {
		setHighlightColor(stringToColor(colorStr));
	}

	// Parses space-separated numbers; for example, "4.0 2.0" becomes {4.0, 2.0}. Null or empty
	// input clears the dashes. If any token fails to parse, such as an empty token from a doubled
	// space, the previous dashes are kept.
	public void setLineStyle(String s) {
		if (s == null || s.isEmpty()) {
			this.dashes = null;
			return;
		}
		try {
			String[] tokens = s.split(" ");

			double[] d = new double[tokens.length];
			for (int i = 0; i < tokens.length; i++)
				d[i] = Double.valueOf(tokens[i]);
			this.dashes = d;
		} catch (NumberFormatException e) {
		}
	}

	// Inverse of setLineStyle: {4.0, 2.0} gives "4.0 2.0", and null dashes give an empty string.
	public String getLineStyle() {
		String s = "";
		if (dashes != null)
			for (double d : dashes) {
				// space-separated so setLineStyle can read it back
				if (!s.isEmpty())
					s += " ";
				s += Double.toString(d);
			}
		return s;
	}

	// The dash array reference is shared, not copied, and the channel record and listeners are not
	// copied. The highlight is set before the normal colour, so the listeners fired by
	// setNormalColor on the target already see both colours.
	public void copyTo(ChLine chl) {
		chl.alpha = alpha;
		chl.dashes = dashes;
		chl.setHighlightColor(this.getHighlightColor());
		chl.setNormalColor(this.getNormalColor());
		chl.width = this.width;
		chl.setAlias(this.getAlias());
	}

	// Writes red, green, blue and opacity as doubles in the range 0 to 1, for example "1.0 0.0 0.0
	// 1.0" for opaque red.
	public String colorToString(Color c) {
		return Double.toString(c.getRed()) + " " + Double.toString(c.getGreen()) + " " + Double.toString(c.getBlue())
				+ " " + Double.toString(c.getOpacity());
	}

	// A number that fails to parse yields ALICEBLUE instead of throwing.
	public Color stringToColor(String s) {
		try {
			String[] tokens = s.split(" ");
			double red = Double.parseDouble(tokens[0]);
			double green = Double.parseDouble(tokens[1]);
			double blue = Double.parseDouble(tokens[2]);
			double opacity = Double.parseDouble(tokens[3]);
			return new Color(red, green, blue, opacity);
		} catch (NumberFormatException e) {
			return Color.ALICEBLUE;
		}
	}

	@XmlTransient
	public String getAlias() {
		return aliasProperty.get();
	}

	public void setAlias(String alias) {
		this.aliasProperty.set(alias);
	}

	@XmlTransient
	public ObjectProperty<Color> getNormalColorProperty() {
		return normalColorProperty;
	}

	// Replacing the property object means that anything still holding the old property no longer
	// affects this line.
	public void setNormalColorProperty(ObjectProperty<Color> normalColorProperty) {
		this.normalColorProperty = normalColorProperty;
		notifyListeners();
	}

	@XmlTransient
	public ObjectProperty<Color> getHighlightColorProperty() {
		return highlightColorProperty;
	}

	public void setHighlightColorProperty(ObjectProperty<Color> highlightColorProperty) {
		this.highlightColorProperty = highlightColorProperty;
	}

	public ChannelInfoRecord getCir() {
		return cir;
	}

	public void setCir(ChannelInfoRecord cir) {
		this.cir = cir;
	}

	public void addListener(QChangeListener<ChLine> cl) {
		registeredListeners.addListener(cl);
	}

	private void notifyListeners() {
		registeredListeners.fire(this);
	}

	@Override
	public String toString() {
		return "ChLine{" +
				"dashes=" + Arrays.toString(dashes) +
				", normalColorProperty=" + normalColorProperty.get() +
				", highlightColorProperty=" + highlightColorProperty.get() +
				", alpha=" + alpha +
				", width=" + width +
				", aliasProperty=" + aliasProperty +
				'}';
	}
}
