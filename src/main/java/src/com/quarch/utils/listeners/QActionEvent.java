package src.com.quarch.utils.listeners;

import javafx.event.ActionEvent;

/**
 * Adds an optional sender, associated object and message to a JavaFX action event; any of the
 * three may be null.
 */
public class QActionEvent extends ActionEvent {
	private static final long serialVersionUID = 1L;

	// the sender of the event; can be null
	private Object sender = null;
	
	// the object that generated / is associated with the event; can be null
	private Object eventObject;

	// the event description; e.g. "File saved"; can be empty or null
	private String eventMessage = "";


	public QActionEvent() {
		sender = null;
		eventMessage = "";
	}

	public QActionEvent(String eventMessage) {
		this.sender = null;
		this.eventMessage = eventMessage;
	}

	public QActionEvent(Object sender, String eventMessage) {
		this.sender = sender;
		this.eventMessage = eventMessage;
	}

	/**
	 * This constructor and setEventObject are the only places that set eventObject; the other
	 * constructors leave it null.
	 */
	public QActionEvent(Object sender, Object eventObject, String eventMessage) {
		this.sender = sender;
		this.eventObject = eventObject;
		this.eventMessage = eventMessage;
	}

	public Object getSender() {
		return sender;
	}

	public void setSender(Object sender) {
		this.sender = sender;
	}

	public Object getEventObject() {
		return eventObject;
	}

	public void setEventObject(Object eventObject) {
		this.eventObject = eventObject;
	}

	public String getEventMessage() {
		return eventMessage;
	}

	public void setEventMessage(String eventMessage) {
		this.eventMessage = eventMessage;
	}
}
