package testSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

// The JavaFX thread for the tests: started once for the whole run, and work handed to it and waited for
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
		try
		{
			Platform.startup(() -> started.complete(null));
		}
		catch (IllegalStateException alreadyRunning)
		{
			started.complete(null);
		}
		started.get(10, TimeUnit.SECONDS);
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
		return done.get(10, TimeUnit.SECONDS);
	}

	public static void run(Task work) throws Exception
	{
		call(() -> {
			work.run();
			return null;
		});
	}

	// whether the condition, evaluated on the FX thread, becomes true within 100 tries 100 ms apart
	public static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			if (call(condition))
			{
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
