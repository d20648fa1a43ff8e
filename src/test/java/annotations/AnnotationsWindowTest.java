package annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IO.QISIOServer;

import application.ChartWindow;
import application.Globals;
import application.TreeDeviceEntry;
import application.TreeFileEntry;
import application.chartWindow.tabPanes.AnnotationsTabPane;

import dataSource.SyntheticRecording;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testSupport.ChartWindows;
import testSupport.FXThread;

// The annotation data is one for the whole program: a chart window that closes takes its recording's annotations with it,
// and the next recording opens with its own. The Annotations tab, built once the window is made, lists them and those added later, and edits them.
class AnnotationsWindowTest
{
	private static String marked(File dir) throws Exception
	{
		String marked = SyntheticRecording.write(dir, "marked", 1000);
		Files.writeString(Path.of(marked, Annotations.annotationFileName), "<dataAnnotations><annotations><annotation><ATF><text>mark</text></ATF>"
				+ "<Type>ANNOTATION</Type><endRecordNumber>-1</endRecordNumber><startRecordNumber>500</startRecordNumber></annotation></annotations></dataAnnotations>");
		return marked;
	}

	// the tab's two trees, annotation types and annotations, as the main window builds the tab
	private static List<TreeView<?>> annotationsTab(ChartWindow win)
	{
		HBox hb = new AnnotationsTabPane(0, win.getChartWindowController(), null).getController().getHbTabAnnotations();
		List<Node> boxes = ((VBox) hb.getChildren().get(0)).getChildren();
		return boxes.subList(boxes.size() - 2, boxes.size()).stream()
				.<TreeView<?>>map(box -> (TreeView<?>) ((TitledPane) ((HBox) box).getChildren().get(0)).getContent()).toList();
	}

	@Test
	void theNextRecordingOpensWithoutTheLastOnesAnnotations(@TempDir File dir) throws Exception
	{
		String marked = marked(dir);
		String plain = SyntheticRecording.write(dir, "plain", 1000);

		ChartWindow first = ChartWindows.open(marked);
		int firstCount = FXThread.call(() -> Globals.annotations.getAnnotationList().size());
		ChartWindow next = FXThread.call(() -> {
			first.shutdown();
			return new ChartWindow(new TreeFileEntry(plain), null);
		});
		int nextCount = FXThread.call(() -> Globals.annotations.getAnnotationList().size());
		ChartWindows.close(next);

		assertEquals(List.of(1, 0), List.of(firstCount, nextCount));
	}

	@Test
	void anAnnotationAddedToAReopenedRecordingIsListedWithItsType(@TempDir File dir) throws Exception
	{
		String marked = marked(dir);

		// the main window builds the tab as it makes the window, before the recording's annotations are set
		AtomicReference<List<TreeView<?>>> trees = new AtomicReference<>();
		ChartWindow win = ChartWindows.open(() -> {
			ChartWindow opened = new ChartWindow(new TreeFileEntry(marked), null);
			trees.set(annotationsTab(opened));
			return opened;
		});
		int[] listed = FXThread.call(() -> {
			Globals.annotations.add(new Annotation(AnnotationTypes.COMMENT, 800, -1, "added"));
			return new int[] { trees.get().get(0).getRoot().getChildren().size(), trees.get().get(1).getRoot().getChildren().size() };
		});
		ChartWindows.close(win);

		// types Annotation and Comment; annotations mark and added
		assertEquals(2, listed[0]);
		assertEquals(2, listed[1]);
	}

	@Test
	void addBeforeALiveWindowsFirstRecordingListsTheAnnotation() throws Exception
	{
		// a QIS address nobody answers on: the window is open, no stream has started
		QISIOServer qisIO = new QISIOServer();
		qisIO.connectTCP("localhost:1");
		ChartWindow win = ChartWindows.open(() -> new ChartWindow(new TreeDeviceEntry(qisIO, "TCP::QTL1999-02-001", "QTL1999-02-001", true), null));
		List<Object> shownAndListed = FXThread.call(() -> {
			TreeView<?> annotations = annotationsTab(win).get(1);
			annotations.getContextMenu().getItems().stream().filter(item -> "Add".equals(item.getText())).findFirst().get().fire();
			boolean shown = FXThread.window("Add Annotation / Comment").filter(Stage::isShowing).isPresent();
			// the dialog's OK adds the annotation to the window's list
			Globals.annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 0, -1, "early"));
			return List.of(shown, annotations.getRoot().getChildren().size());
		});
		ChartWindows.close(win);
		qisIO.close();

		assertEquals(List.of(true, 1), shownAndListed);
	}

	@Test
	void editBeforeALiveWindowsFirstRecordingShowsTheEditWindow() throws Exception
	{
		QISIOServer qisIO = new QISIOServer();
		qisIO.connectTCP("localhost:1");
		ChartWindow win = ChartWindows.open(() -> new ChartWindow(new TreeDeviceEntry(qisIO, "TCP::QTL1999-02-001", "QTL1999-02-001", true), null));
		boolean shown = FXThread.call(() -> {
			Annotation early = new Annotation(AnnotationTypes.ANNOTATION, 0, -1, "early");
			Globals.annotations.add(early);
			// the Annotations tab's Edit Annotation
			Globals.annotations.edit(early);
			Stage edit = FXThread.window("Annotation Edit").filter(Stage::isShowing).orElse(null);
			if (edit != null)
			{
				edit.close();
			}
			return edit != null;
		});
		ChartWindows.close(win);
		qisIO.close();

		assertTrue(shown);
	}
}
