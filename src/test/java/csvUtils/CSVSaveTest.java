package csvUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.Globals;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The Export to CSV dialog (csvSave.fxml with CSVSaveController) opens showing the data set's size
class CSVSaveTest
{
	@BeforeAll
	static void startFX() throws Exception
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

	@Test
	void dialogOpensWithTheDataSetLinesAndSingleFileChosen() throws Exception
	{
		CompletableFuture<CSVSave> opened = new CompletableFuture<>();
		Platform.runLater(() -> {
			if (Globals.applicationIcons == null)
				Globals.applicationIcons = new ArrayList<>();
			CSVOptions csvOptions = new CSVOptions();
			csvOptions.dataSetLines = 1234;
			CSVSave csvSave = new CSVSave(null, csvOptions, true);
			csvSave.stage.getScene().getRoot().applyCss();		// builds the titled panes' content
			opened.complete(csvSave);
		});
		CSVSave csvSave = opened.get(10, TimeUnit.SECONDS);

		assertEquals("1234", ((Label) csvSave.stage.getScene().lookup("#lbDataSetLines")).getText());
		assertTrue(((RadioButton) csvSave.stage.getScene().lookup("#rbSingleFile")).isSelected());
	}
}
