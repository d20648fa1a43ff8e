/*
 * Base for click handlers on a notification: it holds the handler whose showing flag and timer
 * subclasses reset, and the notification they hide.
 */
package application.notification;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.controlsfx.control.Notifications;

public abstract class NotificationAction implements EventHandler<ActionEvent> {
	
	protected NotificationHandler notificationHandler;
	
	protected Notifications notifications;
	
	public NotificationAction(NotificationHandler notificationHandler, Notifications notifications) {
		
		this.notificationHandler = notificationHandler;
		
		this.notifications = notifications;
		
	}
	
}
