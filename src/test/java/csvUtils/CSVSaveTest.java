package csvUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.Globals;

import java.util.ArrayList;

import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testSupport.FXThread;

// The Export to CSV dialog (csvSave.fxml with CSVSaveController) opens showing the data set's size
class CSVSaveTest
{
	@BeforeAll
	static void startFX() throws Exception
	{
		FXThread.start();
	}

	@Test
	void dialogOpensWithTheDataSetLinesAndSingleFileChosen() throws Exception
	{
		CSVSave csvSave = FXThread.call(() -> {
			if (Globals.applicationIcons == null)
				Globals.applicationIcons = new ArrayList<>();
			CSVOptions csvOptions = new CSVOptions();
			csvOptions.dataSetLines = 1234;
			CSVSave dialog = new CSVSave(null, csvOptions, true);
			dialog.stage.getScene().getRoot().applyCss();		// builds the titled panes' content
			return dialog;
		});

		assertEquals("1234", ((Label) csvSave.stage.getScene().lookup("#lbDataSetLines")).getText());
		assertTrue(((RadioButton) csvSave.stage.getScene().lookup("#rbSingleFile")).isSelected());
	}
}
