package properties;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.text.Font;

import src.com.quarch.utils.listeners.QChangeHandler;
import src.com.quarch.utils.listeners.QChangeListener;

/**
 * Stores the currently selected application fonts. A default set is stored and
 * can be re-applied at runtime.
 *
 */
public class AppFonts {

    /**
     * appFonts holds the current fonts. appFontDefaults is only filled by buildDefaults, and
     * current sizes are compared against it.
     */
    private Map<String, Font> appFonts = new HashMap<>();
    private Map<String, Font> appFontDefaults = new HashMap<>();
    private boolean isDefaults;
    private QChangeHandler<ControlFont> registeredListeners;

    /** Constructor. Defines default control fonts and initialises with default values. */
    public AppFonts() {
        // Order matters: initialiseToDefaults copies from the map that buildDefaults fills.
        buildDefaults();
        initialiseToDefaults();
        isDefaults = true;
        registeredListeners = new QChangeHandler<>();
    }

    /** Defines default control fonts. */
    private void buildDefaults() {
        Font defaultFont = Font.getDefault();

        // Defined as [Control Name], [Font Name], [Font Size]
        appFontDefaults.put("X Axis", new Font(defaultFont.getName(), 10));
        appFontDefaults.put("Y Axes", new Font(defaultFont.getName(), 10));
        appFontDefaults.put("Annotations", new Font(defaultFont.getName(), 12));
        appFontDefaults.put("Summary Grid", new Font(defaultFont.getName(), 12));
        appFontDefaults.put("Channels Tree", new Font(defaultFont.getName(), 12));
        appFontDefaults.put("Statistics Grid", new Font(defaultFont.getName(), 12));
    }

    /** Initialise all control fonts with copies of the defaults. */
    private void initialiseToDefaults() {
        for (Map.Entry<String, Font> entry : appFontDefaults.entrySet()) {
            String controlName = entry.getKey();
            Font font = entry.getValue();

            // New Font objects, so the current entries are never the same instances as the
            // defaults.
            Font fontCopy = new Font(font.getName(), font.getSize());
            appFonts.put(controlName, fontCopy);
        }
    }

    /**
     * Returns map storing control-font mapping.
     * 
     * @return Map<String, Font>
     */
    public Map<String, Font> getAppFonts() {
        // The live map is returned. Changes made through it skip listeners and leave isDefaults
        // stale.
        return appFonts;
    }

    /**
     * Returns map storing default control-font mapping.
     * 
     * @return Map<String, Font>
     */
    public Map<String, Font> getAppFontDefaults() {
        return appFontDefaults;
    }

    /** Reset/restore to originally set default fonts. */
    public void setToDefaults() {
        // Clearing first also drops any entries added through the live map.
        appFonts.clear();
        initialiseToDefaults();
        isDefaults = true;

        // The one-argument ControlFont carries no control name or font and tells listeners to
        // reset every control.
        ControlFont controlFont = new ControlFont(true);
        registeredListeners.fire(controlFont);
    }

    /**
     * Get the font of a particular control.
     * 
     * @param controlName Name (key) of control.
     * @return current font, null if unknown control.
     */
    public Font getFont(String controlName) {
        return appFonts.get(controlName);
    }

    /**
     * Get the size of a particular font.
     * 
     * @param controlName Control name (key).
     * @return Font size, -1 if no such control.
     */
    public int getFontSize(String controlName) {
        Font font = appFonts.get(controlName);
        if(font == null) {
            return -1;
        }

        // Fractional sizes are truncated, e.g. 10.5 gives 10.
        return (int) font.getSize();
    }

    /**
     * Set the size of a particular font.
     * 
     * @param controlName Name (key) of control.
     * @param fontSize New font size.
     * @return true if successful.
     */
    public boolean setFontSize(String controlName, int fontSize) {
        // An unknown control returns false without notifying listeners. fontSize is not range
        // checked.
        Font font = appFonts.get(controlName);
        if(font == null) {
            return false;
        }

        // A Font's size is set only at construction, so a new Font with the same family name is
        // built.
        Font fontReplacement = new Font(font.getName(), fontSize);
        appFonts.remove(controlName);
        appFonts.put(controlName, fontReplacement);

        // Default flag set
        this.isDefaults = true;
        // The flag is recomputed over all controls, so returning the last changed size to its
        // default sets it true again. Only integer sizes are compared.
        for (Map.Entry<String, Font> entry : appFonts.entrySet()) {
            // Every key in appFonts must also exist in appFontDefaults, or this throws
            // NullPointerException.
            int defaultFontSize = (int) appFontDefaults.get(entry.getKey()).getSize();
            if(defaultFontSize != (int) entry.getValue().getSize()) {
                this.isDefaults = false;
            }
        }

        // Fired after the map and flag are updated, so listeners reading back see the new state.
        ControlFont controlFont = new ControlFont(controlName, fontReplacement);
        registeredListeners.fire(controlFont);
        return true;
    }

    /**
     * States if current fonts are set to defaults.
     * 
     * @return boolean
     */
    public boolean isDefaults() {
        return isDefaults;
    }

    /**
     * Get default font.
     * 
     * @param controlName Name of control.
     * @return Font.
     */
    public Font getDefaultFont(String controlName) {
        return appFontDefaults.get(controlName);
    }

    /**
     * Get default font size for particular control.
     * 
     * @param controlName Control name (key).
     * @return Default font size, -1 if no such control.
     */
    public int getDefaultFontSize(String controlName) {
        Font font = appFontDefaults.get(controlName);
        if(font == null) {
            return -1;
        }

        return (int) font.getSize();
    }

    /**
     * Add a listener. When a control font changes or the fonts are restored
     * to defaults, the listener will be notified.
     * 
     * @param cl Listener object to add.
     */
    public void addListener(QChangeListener<ControlFont> cl) {
        registeredListeners.addListener(cl);
    }

    /**
     * Remove a listener already added to this class.
     * 
     * @param cl Listener object to remove.
     */
    public void removeListener(QChangeListener<ControlFont> cl) {
        registeredListeners.removeListener(cl);
    }
}
