/*
 * Plain record of one supply channel: its name, type, linked physical channel and voltage limits,
 * where a nominal voltage of NaN means unset.
 */
package zenteRix.virtualDevice;

public class VChannel {
  public enum ChannelType {Physical, Alternate};
  public final String name;
  public String linkedPhysicalChannelName;
  public ChannelType type;
  public boolean isPhysical = false;
  public double minVoltage;
  public double maxVoltage;
  public double nominalVoltage;

  public VChannel(String name) {
    nominalVoltage = Double.NaN;
    this.name = name;
  }

  /**
   * Only the exact names 3V3, 5V and 12V get a default; any other name, including lower-case ones,
   * leaves the value NaN.
   */
  public void setDefaultNominalVoltage() {
    switch (name) {
      case "3V3":
        nominalVoltage = 3.3;
        break;
      case "5V":
        nominalVoltage = 5;
        break;
      case "12V":
        nominalVoltage = 11.998;
        break;
      default:

    }
  }

  public boolean isNominalVoltageValid() {
    return !Double.isNaN(nominalVoltage);
  }







}
