/*
 * Click handler for an uncaught-exception notification. It fades the toast within a second and
 * clears the handler's showing flag and reset timer so new notifications may appear. It then opens
 * an UncaughtExceptionDialog for the thread and throwable it was built with.
 */
package application.notification;

import javafx.event.ActionEvent;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

public class UncaughtExceptionNotificaionAction extends NotificationAction {

	private Thread thread;
	
	private Throwable exception;

	
	public UncaughtExceptionNotificaionAction(NotificationHandler notificationHandler, Notifications notifications, Thread thread, Throwable exception) {
		
		super(notificationHandler, notifications);
		
		this.thread = thread;
		this.exception = exception;
	}

	
	@Override
	public void handle(ActionEvent event) {
		
		notifications.hideAfter(Duration.seconds(1));
		
		notificationHandler.setIsNotificationShowing(false);
		
		notificationHandler.cancelNotificationTimer();

		UncaughtExceptionDialog uncaughtExceptionDialog = new UncaughtExceptionDialog(this.thread, this.exception);
		uncaughtExceptionDialog.show();

	}
	
	
}
