/*
 * Installs one process-wide default handler that prints the stack trace of any uncaught throwable
 * and then shows an error notification carrying the failing thread and exception. registerHandler
 * must be called for it to take effect, and unregisterHandler clears it again.
 */
package application;

import application.notification.NotificationHandler;

import javafx.util.Duration;

import src.com.quarch.utils.javafx.JavaFXUtilities;

public class QPSUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private static QPSUncaughtExceptionHandler instance; 
	
	public static void registerHandler() {
		instance = new QPSUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(instance);
	}
	
	public static void unregisterHandler() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		printToConsole(exception);
		
		String title = "QPS - Unexpected Application Exception";
		String text = "An unexpected exception has occurred.\n" + 
				"Click this notification to generate a log report.\n" + 
				"Use the log report to provide feedback.";
		Duration duration = Duration.seconds(42);
		NotificationHandler.ShowType showType = NotificationHandler.ShowType.SHOW_ERROR;
		
		// The failing thread may not be the JavaFX thread, so the notification is posted through
		// runOnFxThread.
		JavaFXUtilities.runOnFxThread(() -> NotificationHandler.getInstance().showUncaughtExceptionNotification(title, text, duration, showType, thread, exception));
	}

	private void printToConsole(Throwable exception) {
		exception.printStackTrace();
	}

}
