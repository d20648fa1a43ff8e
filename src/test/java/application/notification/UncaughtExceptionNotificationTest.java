package application.notification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import application.Globals;
import application.QPSUncaughtExceptionHandler;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import testSupport.FXThread;

// An exception no code catches, on a thread of its own, shows the notification that offers its report, and the report is written
// once the thread has ended
class UncaughtExceptionNotificationTest
{
	@Test
	void anExceptionOnABackgroundThreadShowsItsNotification() throws Exception
	{
		FXThread.start();
		FXThread.run(() -> {
			// The notification needs a shown primary stage, made on the FX thread.
			Globals.primaryStage = new Stage();
			Globals.primaryStage.show();
			// Clears the flag, so a notification left over from earlier can't make the check pass.
			NotificationHandler.getInstance().setIsNotificationShowing(false);
		});
		QPSUncaughtExceptionHandler.registerHandler();
		try
		{
			IllegalStateException exception = new IllegalStateException("not caught");
			Thread thread = new Thread(() -> {
				throw exception;
			});
			thread.start();
			// A thread's uncaught-exception handler runs before it ends, so after join the handler
			// has run.
			thread.join();

			assertTrue(FXThread.call(() -> NotificationHandler.getInstance().isNotificationShowing()));
			assertTrue(FXThread.call(() -> new UncaughtExceptionLog(thread, exception).generate("now")));
		}
		finally
		{
			// Unregistered even when a check fails, so later tests' uncaught exceptions are not
			// routed here.
			QPSUncaughtExceptionHandler.unregisterHandler();
		}
	}
}
