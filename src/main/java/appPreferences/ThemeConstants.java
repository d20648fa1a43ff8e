/*
 * String constants for the theme settings: the display name used when no saved theme applies, the
 * keys for chart parts, comments and nine series, and the file names of the stock dark and white
 * themes. ThemesPrefs compares the current theme against those two file names, ignoring case, and
 * shows NONE_THEME_NAME for either of them.
 */
package appPreferences;

public class ThemeConstants {

    private ThemeConstants() {
        // This class is not instantiable.
    }

    public static final String NONE_THEME_NAME = "None";

    public static final String AXIS = "axis";
    public static final String DATA_BACKGROUND = "dataBackground";
    public static final String BACKGROUND = "background";
    public static final String GRID = "grid";

    public static final String ANNOTATIONS = "annotations";
    public static final String COMMENTS = "comments";

    public static final String SERIES_01 = "series01";
    public static final String SERIES_02 = "series02";
    public static final String SERIES_03 = "series03";
    public static final String SERIES_04 = "series04";
    public static final String SERIES_05 = "series05";
    public static final String SERIES_06 = "series06";
    public static final String SERIES_07 = "series07";
    public static final String SERIES_08 = "series08";
    public static final String SERIES_09 = "series09";

    /**
     * A current theme equal to either name, in any letter case, counts as a stock theme and is not
     * looked up in the saved theme list.
     */
    public static final String DEFAULT_DARK_FILENAME="DefaultDark";
    public static final String DEFAULT_WHITE_FILENAME="DefaultWhite";
}
