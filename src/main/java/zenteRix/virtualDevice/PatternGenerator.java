/*
 * Holds four pattern settings, set by the constructor and changed through plain accessors: the
 * point count, the time resolution and maximum time as unparsed strings, and a cycle maximum.
 */
package zenteRix.virtualDevice;

public class PatternGenerator {
  private int points = 0;
  private String timeResolution = "";
  private String maxTime = "";
  private int cycleMax = 0;

  /**
   * Stores the arguments as given, with no range, null or format check.
   */
  public PatternGenerator(int points, String timeResolution, String maxTime, int cycleMax)
  {
    this.points = points;
    this.timeResolution = timeResolution;
    this.maxTime = maxTime;
    this.cycleMax = cycleMax;
  }

  public int getPoints()
  {
    return points;
  }

  public void setPoints(int points)
  {
    this.points = points;
  }

  public String getTimeResolution()
  {
    return timeResolution;
  }

  public void setTimeResolution(String timeResolution)
  {
    this.timeResolution = timeResolution;
  }

  public String getMaxTime()
  {
    return maxTime;
  }

  public void setMaxTime(String maxTime)
  {
    this.maxTime = maxTime;
  }

  public int getCycleMax()
  {
    return cycleMax;
  }

  public void setCycleMax(int cycleMax)
  {
    this.cycleMax = cycleMax;
  }
}
