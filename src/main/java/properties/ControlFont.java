package properties;

import javafx.scene.text.Font;

/** Carries a control's font change to registered listeners. */
public class ControlFont{

    public String controlName;
    
    public Font font;
    
    /**
     * Set by the one-argument constructor, which leaves controlName and font null. Check this flag
     * before using them.
     */
    public boolean isDefaults;
    
    public ControlFont(String controlName, Font font) {
        this.controlName = controlName;
        this.font = font;
        isDefaults = false;
    }
    
    /** This is a special constructor for restoring defaults on all controls. */
    public ControlFont(boolean isDefaults) {
        this.controlName = null;
        this.font = null;
        this.isDefaults = isDefaults;
    }
}
