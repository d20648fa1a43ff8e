package annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appBase.IconsFX;

import application.ChartWindow;
import application.Globals;
import application.TreeFileEntry;

import dataSource.SyntheticRecording;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testSupport.FXThread;

// The annotation data is one for the whole program: a chart window that closes takes its recording's annotations with it,
// and the next recording opens with its own
class AnnotationsWindowTest
{
	@Test
	void theNextRecordingOpensWithoutTheLastOnesAnnotations(@TempDir File dir) throws Exception
	{
		String marked = SyntheticRecording.write(dir, "marked", 1000);
		String plain = SyntheticRecording.write(dir, "plain", 1000);
		Files.writeString(Path.of(marked, Annotations.annotationFileName), "<dataAnnotations><annotations><annotation><ATF><text>mark</text></ATF>"
				+ "<Type>ANNOTATION</Type><endRecordNumber>-1</endRecordNumber><startRecordNumber>500</startRecordNumber></annotation></annotations></dataAnnotations>");

		FXThread.start();
		List<Integer> counts = FXThread.call(() -> {
			Globals.applicationIcons = IconsFX.getAppIcons();
			Globals.primaryStage = new Stage();
			Globals.primaryStage.setScene(new Scene(new StackPane()));
			ChartWindow first = new ChartWindow(new TreeFileEntry(marked), null);
			int firstCount = Globals.annotations.getAnnotationList().size();
			first.shutdown();
			ChartWindow next = new ChartWindow(new TreeFileEntry(plain), null);
			int nextCount = Globals.annotations.getAnnotationList().size();
			next.shutdown();
			return List.of(firstCount, nextCount);
		});

		assertEquals(List.of(1, 0), counts);
	}
}
