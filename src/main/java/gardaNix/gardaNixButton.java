/*
 * Keeps a ToggleButton's action, per-state image and caption, visibility and disabled flag apart
 * from the control, and pushes differences to it as queued lambdas. Each setter stores its value
 * and calls setButtonProperties, which compares every property with the control and queues only
 * those that differ. setButtonAndProperties instead reads the control's current values in as state
 * 0.
 */
package gardaNix;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;

public class gardaNixButton extends gardaNixBase{
	private ToggleButton button = null;

	List<ImageView> images = new ArrayList<ImageView>();
	List<String> captions = new ArrayList<String>();
	
	private IntegerProperty stateProperty = new  SimpleIntegerProperty();
	private boolean visible;
	private boolean disable;

	EventHandler<ActionEvent> guiOnAction = null;
	gardaNixCommand  cmdAction = null;
	
	public gardaNixButton(ConcurrentLinkedQueue<gardaNixThreadUpdateCall> guiUpdateQ) {
		setGuiUpdateQueue(guiUpdateQ);
	}
	
	public void setGUIOnAction(EventHandler<ActionEvent> evh) {
		guiOnAction = evh;
		if (isGUIiLinked()) 
			updateOnAction();
	}
	
	public void setCmdOnAction(gardaNixCommand cmdAction) {
		this.cmdAction = cmdAction;
	}
	
	public void fireCmdAction(boolean userInteractionExpected) {
		if (cmdAction != null)
			cmdAction.execute(userInteractionExpected);
	}

	/**
	 * Returning early while unlinked lets state be set before a button or queue exists; setButton
	 * later queues every difference.
	 */
	private void setButtonProperties () {
		if (!isGUIiLinked())
			return;
		
		updateOnAction();
		updateImage();
		updateCaption();
		updateVisible();
		updateDisabled();
	}
	
	/**
	 * guiOnAction is assigned directly, but setVisible and setDisable trigger a sync, so the state
	 * 0 image and caption are stored before that happens.
	 */
	private void copyButtonProperties() {
		ToggleButton toggle = getButton();
		
		guiOnAction = toggle.getOnAction();
		setImageForState(0, (ImageView) toggle.getGraphic());
		setCaptionForState(0,  toggle.getText());
		setVisible(toggle.isVisible());
		setDisable(toggle.isDisable());
	}
	
	private final boolean isGUIiLinked() {
		return getButton() != null && getGuiUpdateQueue() != null;
	}
	
	private final void updateOnAction() {
		// Compared by identity; the lambda reads guiOnAction when it runs, so a change made before
		// the queue is drained is picked up.
		if (getButton().getOnAction() != guiOnAction) {
			getGuiUpdateQueue().add(() -> {getButton().setOnAction(guiOnAction);return 0;});
		}
	}
	
	private final void updateImage() {
		ImageView val = getImageForState(getState());
		if (getButton().getGraphic() != val) {
			getGuiUpdateQueue().add(() -> {getButton().setGraphic(val);return 0;});
		}
	}

	private final void updateCaption() {
		String val = getCaptionForState(getState());
		// Captions are compared by reference, so an equal but distinct String still queues an
		// update.
		if (getButton().getText() != val) {
			getGuiUpdateQueue().add(() -> {getButton().setText(val);return 0;});
		}
	}
	
	private void updateVisible () {
		if (getButton().isVisible() != isVisible()) {
			getGuiUpdateQueue().add(() -> {getButton().setVisible(isVisible());return 0;});
		}
	}

	private void updateDisabled () {
		if (getButton().isDisable() != isDisable()) {
			getGuiUpdateQueue().add(() -> {getButton().setDisable(isDisable());return 0;});
		}
	}

	public ImageView getImageForState(int index) {
		// States without a stored image fall back to the control's current graphic. For example,
		// state 2 with two stored images returns getButton().getGraphic(), so updateImage sees no
		// difference.
		return (images.size() > index) ? images.get(index) : (ImageView) getButton().getGraphic();
	}
	
	public void setImageForState(int index, ImageView val) {
		// Pads with nulls so any index can be set. Setting index 3 on an empty list leaves slots 0
		// to 2 null, and a null slot clears the graphic once that state is shown.
		while (index >= images.size()) {
			images.add(null);
		}
		images.set(index, val);
	}

	public String getCaptionForState(int index) {
		return (captions.size() > index) ? captions.get(index) : getButton().getText();
	}

	public void setCaptionForState(int index, String val) {
		while (index >= captions.size()) {
			captions.add(null);
		}
		captions.set(index, val);
	}

	public IntegerProperty getStateProperty() {
		return stateProperty;
	}
	public void setStateProperty(IntegerProperty stateProperty) {
		this.stateProperty = stateProperty;
	}
	
	/**
	 * Changing state re-syncs every property, so the image and caption for the new index are
	 * queued.
	 */
	public void setState(int state) {
		stateProperty.set(state);
		setButtonProperties();
	}
	
	public int getState() {
		return stateProperty.get();
	}

	public ToggleButton getButton() {
		return button;
	}

	public void setButton(ToggleButton button) {
		this.button = button;
		setButtonProperties();
	}
	
	public void setButtonAndProperties(ToggleButton button) {
		this.button = button;
		copyButtonProperties();
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
		setButtonProperties();
	}

	public boolean isVisible() {
		return visible;
	}

	
	public void setVisible(boolean visible) {
		this.visible = visible;
		setButtonProperties();
	}
}
