package src.com.quarch.utils;

/**
 * This produces display strings for record times and record numbers from a time base in
 * nanoseconds.
 */
public interface IFTimeFormatRecordStrings {

  /**
   * getter
   * @return
   */
  public String[] getFormattedStrings();

  /**
   * getter
   * @param timeBase_nS
   * @return
   */
  public String getFormattedTimeString(long timeBase_nS);

  /**
   * getter
   * @param timeBase_nS
   * @return
   */
  public String getFormattedRecNoString(long timeBase_nS);

}
