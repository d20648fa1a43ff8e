/*
 * addAtXml returns null when it accepts an annotation and a "Fail:" message when it refuses one.
 */
package annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

// The scripting interface's "$annotate ... <<xml>>" import: AnnotationsXMLSchema.xsd lets a well-formed annotation in and refuses a malformed one
class AnnotationsXmlImportTest
{
	@Test
	void schemaAcceptsAnAnnotationAndRefusesAValueOutOfRange()
	{
		Annotations annotations = new Annotations();
		// The count is taken first, since a new Annotations may not start empty.
		int before = annotations.getObservableAnnotationList().size();

		assertNull(annotations.addAtXml(AnnotationTypes.ANNOTATION, 0, List.of("<<text>Power on</text><yPos>50</yPos>>")));
		assertEquals(before + 1, annotations.getObservableAnnotationList().size());

		// A yPos of 150 is refused, and the list size stays at before + 1.
		String refused = annotations.addAtXml(AnnotationTypes.ANNOTATION, 0, List.of("<<yPos>150</yPos>>"));
		assertTrue(refused.startsWith("Fail:"), refused);
		assertEquals(before + 1, annotations.getObservableAnnotationList().size());
	}
}
