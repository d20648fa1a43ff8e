/*
 * Holds the control sizes and button image as plain public fields; VoltageSwitchClone reads only
 * the two width and height pairs.
 */
package application.chartWindow.tabPanes.controls;

import javafx.scene.image.Image;

public class VoltageSwitchCloneSetup {
    public double toggleButtonWidth, toggleButtonHeight;
    public Image toggleButtonImage;
    public double toggleButtonImageWidth, toggleButtonImageHeight;
    public double toggleStateButtonWidth, toggleStateButtonHeight;
}
