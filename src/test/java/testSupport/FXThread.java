package testSupport;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

// The JavaFX thread for the tests: started once for the whole run, work handed to it and waited for, and its windows found by title
public final class FXThread
{
	public interface Task
	{
		void run() throws Exception;
	}

	private FXThread()
	{
	}

	public static void start() throws Exception
	{
		CompletableFuture<Void> started = new CompletableFuture<>();
		// Platform.startup throws IllegalStateException when the toolkit is already running, as it
		// is for every test class after the first in the same JVM, so that case also counts as
		// started.
		try
		{
			Platform.startup(() -> started.complete(null));
		}
		catch (IllegalStateException alreadyRunning)
		{
			started.complete(null);
		}
		started.get(60, TimeUnit.SECONDS);
		// Without this the FX runtime exits when the last window closes, as LiveModule.close()
		// closes them, and the next test class's work would never run.
		Platform.setImplicitExit(false);
	}

	public static <T> T call(Callable<T> work) throws Exception
	{
		CompletableFuture<T> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try
			{
				done.complete(work.call());
			}
			catch (Throwable t)
			{
				done.completeExceptionally(t);
			}
		});
		// Never call this from the FX thread itself: the queued work could not run, and get would
		// wait the full 60 s and then throw TimeoutException.
		return done.get(60, TimeUnit.SECONDS);
	}

	public static void run(Task work) throws Exception
	{
		call(() -> {
			work.run();
			return null;
		});
	}

	// whether the condition, evaluated on the FX thread, becomes true within 60 s, tried 100 ms apart (a loaded machine may be slow)
	public static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; )
		{
			if (call(condition))
			{
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	// the showing window with the title (on the FX thread)
	public static Optional<Stage> window(String title)
	{
		return Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).map(w -> (Stage) w).findFirst();
	}
}
