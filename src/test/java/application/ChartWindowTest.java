package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ElraVio.FXChart2d;

import appBase.IconsFX;

import dataSource.SyntheticRecording;

import gartaLin.GartaLinControls;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// A recording opened in the chart window is drawn whole on the main chart and the timeline; zoom and pan move the main chart
class ChartWindowTest
{
	private static final int RECORDS = 20000;

	private static ChartWindow win;

	@BeforeAll
	static void openRecording() throws Exception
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

		File dir = Files.createTempDirectory("chartwin").toFile();
		String recording = SyntheticRecording.write(dir, "rec", RECORDS);

		onFX(() -> {
			Globals.applicationIcons = IconsFX.getAppIcons();
			StackPane root = new StackPane();
			Globals.primaryStage = new Stage();
			Globals.primaryStage.setScene(new Scene(root, 1200, 800));
			win = new ChartWindow(new TreeFileEntry(recording), null);
			root.getChildren().add(win.pane);
			Globals.primaryStage.show();
		});
	}

	@AfterAll
	static void close() throws Exception
	{
		onFX(() -> {
			win.shutdown();
			Globals.primaryStage.close();
		});
	}

	private static void onFX(Runnable r) throws Exception
	{
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try { r.run(); done.complete(null); } catch (Throwable t) { done.completeExceptionally(t); }
		});
		done.get(10, TimeUnit.SECONDS);
	}

	private static boolean waitFor(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			CompletableFuture<Boolean> result = new CompletableFuture<>();
			Platform.runLater(() -> result.complete(condition.getAsBoolean()));
			if (result.get(10, TimeUnit.SECONDS))
			{
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void drawsTheRecordingAndZoomsAndPans() throws Exception
	{
		ChartWindowController cwc = win.getChartWindowController();
		FXChart2d main = cwc.getMainChart2dCanvas();
		FXChart2d timeline = cwc.getTimelineCanvas();
		GartaLinControls navigation = cwc.getMainNavigation();

		// whole recording on both charts
		assertTrue(waitFor(() -> main.firstDataDrawn && main.getMaxXRecNo() >= RECORDS - 2 && timeline.getMaxXRecNo() >= RECORDS - 2));
		assertEquals(0, main.getMinXRecNo());
		assertEquals(RECORDS, cwc.getDatasetEndRecNo().get());

		// zoom to a record range
		onFX(() -> navigation.setChartRecRange(5000, 7000));
		assertTrue(waitFor(() -> Math.abs(main.getMinXRecNo() - 5000) < 100 && Math.abs(main.getMaxXRecNo() - 7000) < 100));

		// pan right by part of the range, keeping its width
		onFX(navigation::doScrollBarPanRight);
		assertTrue(waitFor(() -> main.getMinXRecNo() > 5100 && Math.abs((main.getMaxXRecNo() - main.getMinXRecNo()) - 2000) < 200));
	}
}
