package testSupport;

import appBase.IconsFX;

import application.ChartWindow;
import application.Globals;

import application.TreeFileEntry;

import java.util.function.Supplier;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

// A chart window on a recording, shown in the main stage as the program's main window holds it
public final class ChartWindows
{
	private ChartWindows()
	{
	}

	public static ChartWindow open(String recording) throws Exception
	{
		return open(() -> new ChartWindow(new TreeFileEntry(recording), null));
	}

	// the chart window the supplier builds on the FX thread, as for a recording above
	public static ChartWindow open(Supplier<ChartWindow> chartWindow) throws Exception
	{
		FXThread.start();
		// The stage, scene and chart window are all made on the FX thread, as JavaFX requires for
		// a Stage.
		return FXThread.call(() -> {
			Globals.applicationIcons = IconsFX.getAppIcons();
			StackPane root = new StackPane();
			// Each open replaces Globals.primaryStage and close() closes the current one, so
			// windows are opened and closed one at a time.
			Globals.primaryStage = new Stage();
			Globals.primaryStage.setScene(new Scene(root, 1200, 800));
			// The supplier runs after the globals are set, so the chart window is built with an
			// icon set and a primary stage already present.
			ChartWindow win = chartWindow.get();
			root.getChildren().add(win.pane);
			Globals.primaryStage.show();
			return win;
		});
	}

	public static void close(ChartWindow win) throws Exception
	{
		FXThread.run(() -> {
			win.shutdown();
			Globals.primaryStage.close();
		});
	}
}
