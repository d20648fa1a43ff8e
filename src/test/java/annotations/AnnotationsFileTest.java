/*
 * A single annotation with extra text is saved to an annotations.xml file in a temporary folder,
 * then read back from it.
 */
package annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// A recording's annotations.xml, written when it is saved, brings its annotations and their extra text back when the recording is opened
class AnnotationsFileTest
{
	@Test
	void annotationsSavedWithARecordingLoadBack(@TempDir Path recording)
	{
		String file = recording.resolve(Annotations.annotationFileName).toString();
		Annotations annotations = new Annotations();
		// Cleared first so that only the annotation added here is saved.
		annotations.getObservableAnnotationList().clear();
		// Start record 1220; an end record of -1.
		Annotation mark = new Annotation(AnnotationTypes.ANNOTATION, 1220, -1, "Edited mark");
		mark.setAdditionText(List.of("More about it"));
		annotations.add(mark);
		assertTrue(annotations.saveToFile(file));

		// Cleared again, so whatever the assertions find can only have come from the file.
		annotations.getObservableAnnotationList().clear();
		assertTrue(annotations.loadFromFile(file));

		List<Annotation> loaded = annotations.getObservableAnnotationList();
		assertEquals(1, loaded.size());
		assertEquals(List.of("Edited mark"), loaded.get(0).getText());
		assertEquals(1220, loaded.get(0).getStartRecordNumber());
		assertEquals(List.of("More about it"), loaded.get(0).getAdditionText());
	}
}
