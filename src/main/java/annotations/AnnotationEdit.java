/*
 * Declares an empty public class in the annotations package.
 */
package annotations;

public class AnnotationEdit {
}
