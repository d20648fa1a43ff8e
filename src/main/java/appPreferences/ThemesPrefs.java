/*
 * Builds the "Themes" preferences page from ThemesPrefs.fxml and hands its controller the colour
 * map from AppProperties. Each time the page opens, onBeforeShow reloads the list of saved themes
 * and selects the current one, or "None" for a stock theme. It then resets or loads the colours
 * unless ThemesPrefsController.colourChangeFlag is set, refreshes the colour pickers, takes a
 * snapshot, and passes onBeforeShow on to its sub-items. The controller keeps the snapshot, and
 * restoreInitialValues undoes edits through it and through each sub-item.
 */
package appPreferences;

import solteLor.ColorThemes;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;

import properties.AppProperties;
import properties.PreferencesEditItem;

public class ThemesPrefs extends PreferencesEditItem {

    private ThemesPrefsController controller;

    public ThemesPrefs(){
        name = "Themes";

        FXMLLoader fxmlLoader = new FXMLLoader();
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        URL url = this.getClass().getResource("ThemesPrefs.fxml");
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            pane = (AnchorPane) fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
            // The controller receives the colour map held by AppProperties, which it edits through
            // its colour pickers.
            controller.initalise(AppProperties.getInstance().getColorMap());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        addToolTips();
    }

    private void addToolTips(){
        controller.comboBox_Themes.setTooltip(new Tooltip("Saved theme name"));
        controller.btn_SaveNewTheme.setTooltip(new Tooltip("Saves a non-stock theme"));
    }

    public void onClose(){
    }

    @Override
    public void onOKPressed() {
    }

    public void saveInitialValues(){
        controller.saveInitialValues();
    }
    public void restoreInitialValues(){
        controller.restoreInitialValues();
        // Only restoring is passed on to sub-items; they take their own snapshots in the
        // onBeforeShow calls made at the end of onBeforeShow below.
        for (PreferencesEditItem pei : subItems) pei.restoreInitialValues();
    }
    public void onBeforeShow(){
        // Clearing first keeps repeated openings from adding the same theme names twice.
        controller.comboBox_Themes.getItems().clear();
        controller.comboBox_Themes.getItems().addAll(controller.getXMLThemes());
        // For example, a current theme of "defaultdark" matches DEFAULT_DARK_FILENAME, so the box
        // shows "None" and the chart colours go back to the dark defaults.
        if(AppProperties.getInstance().getColortheme().equalsIgnoreCase(ThemeConstants.DEFAULT_DARK_FILENAME)){
            controller.comboBox_Themes.getSelectionModel().select(ThemeConstants.NONE_THEME_NAME);
            // When colourChangeFlag is true the reset is skipped, so colour edits that are still
            // pending survive reopening the page.
            if(ThemesPrefsController.colourChangeFlag == false){ controller.chartColorMap.resetDefaultColors();}
            controller.refreshColorPickers();}
        else if(AppProperties.getInstance().getColortheme().equalsIgnoreCase(ThemeConstants.DEFAULT_WHITE_FILENAME)){
            controller.comboBox_Themes.getSelectionModel().select(ThemeConstants.NONE_THEME_NAME);
            if(ThemesPrefsController.colourChangeFlag == false){ controller.chartColorMap.resetLightThemeColors();}
            controller.refreshColorPickers();}
        else {
            controller.comboBox_Themes.getSelectionModel().select(AppProperties.getInstance().getColortheme());
            // A theme that is not stock is reloaded from its own XML file by name, unless
            // colourChangeFlag keeps the current colours.
            if (ThemesPrefsController.colourChangeFlag == false) { ColorThemes.getInstance().loadThemeFromXMLPropFile(AppProperties.getInstance().getColortheme()); }
            controller.refreshColorPickers();}
        // The snapshot is taken after the colours are settled, so a restore returns to what the
        // user saw on opening.
        saveInitialValues();
        for (PreferencesEditItem pei : subItems) pei.onBeforeShow();
    }

    /**
     * Package-private, so only classes in this package can reach the controller.
     */
    ThemesPrefsController getController(){ return controller; }

}
