package quataLio.betweenTimes;

import annotations.Annotation;
import annotations.AnnotationTypes;

/**
 * Class that extends the basic annotation class to provide any extra properties
 * specific to between times ranges.
 *
 */
public class BetweenTimesAnnotation extends Annotation {

  /**
   * Adds no fields. All arguments pass unchanged to Annotation.
   */
  public BetweenTimesAnnotation(AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, String text) {
    super(annoType, startRecordNumber, endRecordNumber, text);
  }

}
