/*
 * Builds a supply channel from decoded XML channel data. The name is upper-cased, and each
 * recognised param fills a field of an inner VChannel, with voltage strings parsed into volts. A
 * channel whose params include MaxVoltage also gets a VoltageLevelChannel; addToContainer adds it
 * to a UI container, and refreshChannel asks it to read device data again. When no NominalVoltage
 * param is given, VChannel's name-based default is applied after all params are read.
 */
package zenteRix.virtualDevice;

import deviceUI.DeviceConnection;
import deviceUI.VoltageLevelChannel;
import deviceUI.VoltageSupplyChanContainer;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Param;

public class VConfiguredSupplyChannel {
  /**
   * These are the param names the constructor's switch compares, case-sensitively; params with any
   * other name are skipped.
   */
  final static String typeId = "Type";
  final static String physicalId = "Physical";
  final static String alternatelId = "Alternate";
  final static String physChanId = "PhysicalChannel";
  final static String minVoltageId = "MinVoltage";
  final static String maxVoltageId = "MaxVoltage";
  final static String nomimalVoltageId = "NominalVoltage";

  // fields
  private VChannel vChannel;
  final VirtualDevice virtualDevice;
  final DeviceConnection deviceConnection;
  private boolean hasLevelAdjustUI = false;
  private VoltageLevelChannel voltageLevelChannel = null;



  public VConfiguredSupplyChannel(VirtualDevice virtualDevice, Channel decodedXMLChannelData) {

    this.virtualDevice = virtualDevice;
    deviceConnection = virtualDevice.getDeviceConnection();
    vChannel = new VChannel(makeChannelName(decodedXMLChannelData.getName()));

    boolean hasLevelUI = false;
    // for each param
    for(Param param : decodedXMLChannelData.getParam()) {
      switch(param.getName()) {
        case(typeId):
          // valueOf throws IllegalArgumentException unless the value is exactly Physical or
          // Alternate.
          getvChannel().type = VChannel.ChannelType.valueOf(param.getValue());
          getvChannel().isPhysical = getvChannel().type == VChannel.ChannelType.Physical;
          break;
        case(physChanId):
          getvChannel().linkedPhysicalChannelName = makeChannelName(param.getValue());
          break;
        case(minVoltageId):
          getvChannel().minVoltage = decodeVoltage(param.getValue());
          break;
        case(maxVoltageId):
          getvChannel().maxVoltage = decodeVoltage(param.getValue());
          // Only MaxVoltage turns on the level-adjust UI; MinVoltage alone does not.
          hasLevelUI = true;
          break;
        case(nomimalVoltageId):
          getvChannel().nominalVoltage = decodeVoltage(param.getValue());
          break;
      }
    }
    // The default is applied after the loop, so an explicit NominalVoltage param always takes
    // precedence.
    if(Double.isNaN(getvChannel().nominalVoltage))
     getvChannel().setDefaultNominalVoltage();
    if(hasLevelUI)
    {
      hasLevelAdjustUI = true;
      voltageLevelChannel = new VoltageLevelChannel(virtualDevice, getvChannel());
    }

  }

  private String makeChannelName(String txt) {  return txt.toUpperCase(); }

  /**
   * Any "m" cuts the string and divides by 1000, otherwise the text before "V" is used. For
   * example, "500mV" gives 0.5, "3.3V" gives 3.3 and "12" gives 12. Text that will not parse
   * throws NumberFormatException.
   */
  private double decodeVoltage(String voltageStr) {
    double value = 0;
    int mVPos = voltageStr.indexOf("m");
    int VPos = voltageStr.indexOf("V");
    if(mVPos < 0) {
        if (VPos < 0) {
          value = Double.parseDouble(voltageStr);
        } else
          value = Double.parseDouble(voltageStr.substring(0, VPos));
    }
    else
      value = Double.parseDouble(voltageStr.substring(0, mVPos)) / 1000;
    return value;
  }

  public boolean isHasLeveAdjustlUI() { return hasLevelAdjustUI; }

  /**
   * getVoltageLevelChannel() is null unless a MaxVoltage param was read; isHasLeveAdjustlUI() says
   * which case applies.
   */
  public void addToContainer(VoltageSupplyChanContainer voltageLevelContainer) {
    voltageLevelContainer.addChannelUI(getVoltageLevelChannel());
  }

  public VoltageLevelChannel getVoltageLevelChannel() { return voltageLevelChannel; }

  public VChannel getvChannel() { return vChannel; }

  public boolean getIsPhysical() { return getvChannel().isPhysical; }




  public String getName() {
    return getvChannel().name;
  }

  public String getLinkedPhysicalChannelName() { return getvChannel().linkedPhysicalChannelName; }

  /**
   * Does nothing for channels built without a MaxVoltage param.
   */
  public void refreshChannel() {
    if(getVoltageLevelChannel() != null)
      getVoltageLevelChannel().getDeviceData();
  }
}
