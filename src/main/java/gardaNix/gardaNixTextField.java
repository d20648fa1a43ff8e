/*
 * Tracks a TextField's text and style for each integer state, and on each setState queues updates
 * for whichever of the two differ from the control. Per-state values sit in lists indexed by
 * state. An unset state falls back to the control's current value, which compares equal and queues
 * nothing.
 */
package gardaNix;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.TextField;

public class gardaNixTextField extends gardaNixBase {
	private TextField textField = null;

	List<String> captions = new ArrayList<String>();
	List<String> styles = new ArrayList<String>();
	
	private IntegerProperty stateProperty = new SimpleIntegerProperty();

	public gardaNixTextField(ConcurrentLinkedQueue<gardaNixThreadUpdateCall> guiUpdateQ) {
		setGuiUpdateQueue(guiUpdateQ);
	}

	/**
	 * There is no link check here: a text field and a queue must both be set before setState, and
	 * setTextField itself queues nothing.
	 */
	private void setTextFieldProperties() {
		updateCaption();
		updateStyle();
	}
		
	private final void updateCaption() {
		String val = getCaptionForState(getState());
		if (getTextField().getText() != val) {
			getGuiUpdateQueue().add(() -> {getTextField().setText(val);return 0;});
		}
	}
	
	private final void updateStyle() {
		String val = getStyleForState(getState());
		if (getTextField().getStyle() != val) {
			getGuiUpdateQueue().add(() -> {getTextField().setStyle(val);return 0;});
		}
	}
	
	public String getCaptionForState(int index) {
		return (captions.size() > index) ? captions.get(index) : getTextField().getText();
	}

	public void setCaptionForState(int index, String val) {
		// Padding with nulls allows sparse state indices; a null caption or style for the active
		// state is queued as null.
		while (index >= captions.size()) {
			captions.add(null);
		}
		captions.set(index, val);
	}

	public String getStyleForState(int index) {
		return (styles.size() > index) ? styles.get(index) : getTextField().getStyle();
	}

	public void setStyleForState(int index, String val) {
		while (index >= styles.size()) {
			styles.add(null);
		}
		styles.set(index, val);
	}

	public IntegerProperty getStateProperty() {
		return stateProperty;
	}
	public void setStateProperty(IntegerProperty stateProperty) {
		this.stateProperty = stateProperty;
	}
	
	/**
	 * Synchronized on this object, so setState calls from different threads do not interleave
	 * their queued updates.
	 */
	public synchronized void setState(int state) {
		stateProperty.set(state);
		setTextFieldProperties();
	}
	
	public synchronized int getState() {
		return stateProperty.get();
	}

	public TextField getTextField() {
		return textField;
	}

	public void setTextField(TextField textField) {
		this.textField = textField;
	}

}
