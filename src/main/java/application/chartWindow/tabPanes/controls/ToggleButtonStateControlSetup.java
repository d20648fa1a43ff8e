/*
 * Holds the settings for a toggle button and its image, and for a state button's selected and
 * unselected text and styles. All fields are public with no logic.
 */
package application.chartWindow.tabPanes.controls;

import javafx.scene.image.Image;

public class ToggleButtonStateControlSetup {

	public double toggleButtonWidth;
	public double toggleButtonHeight;
	public Image toggleButtonImage;
	public double toggleButtonImageWidth;
	public double toggleButtonImageHeight;
	
	public double toggleStateButtonWidth;
	public double toggleStateButtonHeight;
	public String toggleStateButtonSelectedText;
	public String toggleStateButtonUnselectedText;
	public String toggleStateButtonSelectedStyle;
	public String toggleStateButtonUnselectedStyle;
	
	/**
	 * Whether the button begins in the selected state.
	 */
	public boolean initiallySelected;
	
}
