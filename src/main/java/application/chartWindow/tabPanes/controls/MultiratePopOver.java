/*
 * Base class for the multirate settings pop-overs. It holds the device, the settings button, the
 * summary label, and a QChangeHandler through which subclasses fire GroupSampleTimes to listeners
 * added with addListener. Subclasses create popOver, and isShowing dereferences it with no null
 * check. show toggles the pop-over and places it just below the owner.
 */
package application.chartWindow.tabPanes.controls;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.controlsfx.control.PopOver;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.javafx.JavaFXUtilities;
import src.com.quarch.utils.listeners.QChangeHandler;
import src.com.quarch.utils.listeners.QChangeListener;

public abstract class MultiratePopOver {
	
	protected VirtualDevice virtualDevice;
	protected Button settingsButton;
	protected Label groupSampleTimesLabel;
	
	protected PopOver popOver;
	
	/* internal handling of QChangedListners, not JavaFx Pcl's */
	protected QChangeHandler<GroupSampleTimes> registeredListeners;
	
	public MultiratePopOver(VirtualDevice virtualDevice, Button settingsButton, Label groupSampleTimesLabel) {
		this.virtualDevice = virtualDevice;
		this.settingsButton = settingsButton;
		this.groupSampleTimesLabel = groupSampleTimesLabel;
		
		registeredListeners = new QChangeHandler<GroupSampleTimes>();
	}
	
	public boolean isShowing() {
		return popOver.isShowing();
	}
	
	/**
	 * Calling this again while the pop-over is showing hides it. Otherwise the pop-over opens
	 * below the owner, its x at the owner's horizontal midpoint. For example, a button at (200,
	 * 300) that is 31 wide and 24 high gives x = 200 + 16 = 216 and y = 300 + 24 + 6 = 330.
	 */
	public void show(Node owner) {
		
		boolean isAlreadyShowing = false;
		if(popOver == null) {
			isAlreadyShowing = false;
		}
		else {
			isAlreadyShowing = popOver.isShowing();
		}
		
		if(isAlreadyShowing) { // toggle
			popOver.hide();
		}
		else {
			Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);
			
			double settingsButtonX = screenBounds.getMinX();
			double settingsButtonY = screenBounds.getMinY();
			// The owner must be a Button, otherwise the cast throws a ClassCastException.
			double settingsButtonW = ((Button)owner).getWidth();
			double settingsButtonW2 = Math.ceil(settingsButtonW / 2.0);
			double settingsButtonH  = ((Button)owner).getHeight();

			double popOverX = settingsButtonX + settingsButtonW2;
			double popOverY = settingsButtonY + settingsButtonH + 6; /* SPACER */
			popOver.show(owner, popOverX, popOverY);
		}
    }
	
	/**
	 * Only the settings button is disabled; a pop-over that is already showing stays open.
	 */
	public void setDisable(boolean disable) {
		settingsButton.setDisable(disable);
	}
	
	public void addListener(QChangeListener<GroupSampleTimes> cl) {
		registeredListeners.addListener(cl);
	}
	
	public abstract List<ComboBox<String>> comboBoxes();

}
