/*
 * Holds a table of ChLine color entries keyed by chart element names like "axis" or "series01",
 * fills it from one of two preset palettes, and derives colors for other keys from their hash
 * codes. The reset methods, put and setColorMap bump an integer counter property that listeners
 * bind to, while clear, generateColorFor and the private entry updater change the table without
 * bumping it. copyChangeProperty lets two maps share one counter.
 */
package ElraVio;

import belbeVel.ChLine;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.paint.Color;

public class ChartColorMap {
    private Map<String, ChLine> colorMap = new HashMap<>();

    // property to bind changes to
    public IntegerProperty colorMapChangedProperty = new SimpleIntegerProperty();

    /**
     * Incrementing gives a new value on every call, so change listeners fire even when the same
     * palette is applied twice.
     */
    private void setUpdated() {
        colorMapChangedProperty.set(colorMapChangedProperty.get() + 1);
    }

    private void updateColorMapEntry(String key, Color color) {
        updateColorMapEntry(key, color, 1);
    }

    private void updateColorMapEntry(String key, Color color, double alpha) {
        // An existing entry is updated in place, so the same ChLine object stays in the map with
        // its other settings.
        ChLine chLine = colorMap.getOrDefault(key, new ChLine());
        chLine.setNormalColor(color);
        chLine.setHighlightColor(color);
        chLine.setAlpha(alpha);

        colorMap.put(key, chLine);
    }

    public void resetDefaultColors() {
        updateColorMapEntry("axis", Color.WHITESMOKE);
        updateColorMapEntry("background", Color.BLACK);
        updateColorMapEntry("grid", Color.DARKGRAY);
        updateColorMapEntry("dataBackground", Color.BLACK, 0.2);

        updateColorMapEntry("annotations", Color.RED);
        updateColorMapEntry("comments", Color.YELLOW);
        updateColorMapEntry("series01", Color.RED);
        updateColorMapEntry("series02", Color.PALEVIOLETRED);
        updateColorMapEntry("series03", Color.MEDIUMPURPLE);
        updateColorMapEntry("series04", Color.BLUE);
        updateColorMapEntry("series05", Color.DEEPSKYBLUE);
        updateColorMapEntry("series06", Color.CYAN);
        updateColorMapEntry("series07", Color.RED);
        updateColorMapEntry("series08", Color.PALEVIOLETRED);
        updateColorMapEntry("series09", Color.MEDIUMPURPLE);


        setUpdated();
    }

    public void resetLightThemeColors() {
        updateColorMapEntry("axis", Color.BLACK);
        updateColorMapEntry("background", Color.WHITE);
        updateColorMapEntry("grid", Color.web("#a8e2ff"));
        updateColorMapEntry("dataBackground", Color.web("#f2f2f2"), 0.2);

        updateColorMapEntry("annotations", Color.web("b31a1a"));
        updateColorMapEntry("comments", Color.YELLOW);
        updateColorMapEntry("series01", Color.RED);
        updateColorMapEntry("series02", Color.PALEVIOLETRED);
        updateColorMapEntry("series03", Color.MEDIUMPURPLE);
        updateColorMapEntry("series04", Color.BLUE);
        updateColorMapEntry("series05", Color.DEEPSKYBLUE);
        updateColorMapEntry("series06", Color.CYAN);
        updateColorMapEntry("series07", Color.RED);
        updateColorMapEntry("series08", Color.PALEVIOLETRED);
        updateColorMapEntry("series09", Color.MEDIUMPURPLE);


        setUpdated();
    }

    @XmlTransient

    public Map<String, ChLine> getColorMap() {

        return colorMap;
    }

    /**
     * Keeps the caller's map itself rather than a copy.
     */
    public void setColorMap(Map<String, ChLine> colorMap) {
        this.colorMap = colorMap;
        setUpdated();
    }

    public boolean containsKey(String key) {
        return colorMap.containsKey(key);
    }

    public ChLine get(String key)  {
        return colorMap.get(key);
    }

    public Set<String> keySet() {
        return colorMap.keySet();
    }

    public void clear() {
        colorMap.clear();
    }

    public void put(String key, ChLine chLine) {

        colorMap.put(key, chLine);
        setUpdated();
    }

    // the color is derived from the key's hash code; baseNumber is overwritten
    public ChLine generateColorFor(String key, int baseNumber) {
        baseNumber = key.hashCode();
        // Java's % keeps the sign of the dividend, so negative hash codes give a shift of -1 or -2
        // and a different channel gets the zero multiplier.
        int colorShift = baseNumber % 3;
        int colorNumber = baseNumber * 100;

        // Each channel takes a different multiplier, and % with abs wraps the product to 0..255;
        // for key "a" (hash 97) the shift is 1, giving red 228, green 200 and blue 0.
        int red = Math.abs((colorNumber * colorShift) % 256);
        int green = Math.abs((colorNumber * ((colorShift + 1) % 3)) % 256);
        int blue = Math.abs((colorNumber * ((colorShift + 2) % 3)) % 256);

        // Low channels are lifted, red by 127 and the others by 64, so the "a" example ends as
        // rgb(228, 200, 64) and red never falls below 127.
        if (red < 127) red = red + 127;
        if (green < 127) green = green + 64;
        if (blue < 127) blue = blue + 64;

        Color genColor = Color.rgb(red, green, blue);
        ChLine retVal = new ChLine(genColor, genColor);
        colorMap.put(key, retVal);

        return retVal;
    }

    /**
     * Afterwards setUpdated here increments cm's property, so cm's listeners also see this map's
     * changes.
     */
    public void copyChangeProperty(ChartColorMap cm) {
        colorMapChangedProperty = cm.colorMapChangedProperty;
    }
}
