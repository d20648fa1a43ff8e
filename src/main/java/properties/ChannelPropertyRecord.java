/*
 * Per-channel settings of visibility and a default units text. Both are saved to XML as one
 * comma-joined "settings" element, while the separate accessors are excluded. The ScalableUnits
 * object is held only in memory.
 */
package properties;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import src.com.quarch.utils.ScalableUnits;

public class ChannelPropertyRecord {

    private boolean visible = true;
    private String defaultUnitsStr = "";
    private ScalableUnits scalableUnits;

    public ChannelPropertyRecord() {
    }

    public ChannelPropertyRecord(boolean visible, ScalableUnits scalableUnits) {
        this.visible = visible;
        // Only the units text is taken here; the scalableUnits field stays null until
        // setScalableUnits is called.
        if(scalableUnits != null) {
            this.defaultUnitsStr = scalableUnits.getUnits();
        }
    }

    @XmlElement(name = "settings")
    public String getSettingsStr() {
        // Example: a visible record with units "A" gives "true,A", and empty units give "true,".
        String retVal = Boolean.toString(isVisible()) + "," + defaultUnitsStr;

        return retVal;
    }

    public void setSettingsStr(String settings) {
        // split drops trailing empty strings, so "true," yields one part and leaves the units
        // unchanged. Case 2 falls through to also set visibility. Three or more parts, as from
        // units containing a comma, change nothing.
        String[] parts = settings.split(",");
        switch(parts.length) {
        case 2:
            setDefaultUnitsStr(parts[1]);
        case 1:
            // Boolean.valueOf gives true only for "true" in any letter case; any other text hides
            // the channel.
            setVisible(Boolean.valueOf(parts[0]));
            break;
        default:
            break;
        }
    }

    @XmlTransient
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @XmlTransient
    public String getDefaultUnitsStr() {
        return defaultUnitsStr;
    }

    public void setDefaultUnitsStr(String defaultUnitsStr) {
        this.defaultUnitsStr = defaultUnitsStr;
    }

    @XmlTransient
    public ScalableUnits getScalableUnits() {
        return scalableUnits;
    }

    public void setScalableUnits(ScalableUnits scalableUnits) {
        this.scalableUnits = scalableUnits;
    }

    /** Deep copy of channel property. */
    public void deepCopy(ChannelPropertyRecord src) {
        visible = src.visible;
        defaultUnitsStr = src.defaultUnitsStr;
        // The reference is shared, not copied.
        scalableUnits = src.scalableUnits;
    }
    
}
