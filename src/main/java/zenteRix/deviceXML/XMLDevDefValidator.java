package zenteRix.deviceXML;

import java.util.List;

import javafx.util.Pair;

import src.com.quarch.utils.UnitConverter;

/**
 * @class This class has utility functions for working with Device Definitions
 */
public class XMLDevDefValidator extends XMLValidator {

  /**
   * All lookups below read the Supply section of this definition.
   */
  private XMLDeviceDefinition xmlDevDef;

  /**
   * Init from a given module definition
   * @param xmlDevDef
   */
  public XMLDevDefValidator(XMLDeviceDefinition xmlDevDef) {
    this.xmlDevDef = xmlDevDef;
  }

  /**
   * Tells if the device definition is for a PPM or not
   * @return
   */
  public boolean isPPM() {
    return xmlDevDef.Identity.isPPM();
  }
  
  /**
   * Tells if the device definition is for a PAM or not
   * @return
   */
  public boolean isPAM() {
    return xmlDevDef.Identity.isPAM();
  }
  
  /**
   * Return the MinVoltage value of the channel
   * 
   * @param channel
   * @return
   */
  public Pair<Double, UnitConverter.Unit>  minSupplyVoltage(String channel) {

    String minVoltageUnitStr = null;

    //get the supply object
    Supply supply = xmlDevDef.supply;

    //get the channel list in this supply
    List<Channel> channels = supply.getSupplyChannels();


    //search for the channel
    for (Channel chan : channels) {
      // Names match exactly and are case-sensitive. Every supply channel must have a non-null
      // name, or this throws.
      if (chan.getName().equals(channel)){

        //get a list of params in this channel
        List<Param> paramList = chan.getParam();

        // get the MinVoltage param value
        for (Param param : paramList) {
            // There is no break, so if the channel or MinVoltage repeats, the last match wins.
            if (param.getName().equals("MinVoltage")) {
              minVoltageUnitStr = param.getValue();
            }
        }
      }
    }

    // Null covers both an unknown channel and a channel without a MinVoltage param.
    if ( minVoltageUnitStr == null) {
      //something went wrong
      return null;
    }

    //split the value and unit
    Pair<Double,UnitConverter.Unit> minVoltage = UnitConverter.valueUnit(minVoltageUnitStr);

    //return
    return minVoltage;
  }

  /**
   * Return the MaxVoltage value of the channel
   *
   * @param channel
   * @return
   */
  public Pair<Double, UnitConverter.Unit>  maxSupplyVoltage(String channel) {

    String maxVoltageUnitStr = null;

    //get the supply object
    Supply supply = xmlDevDef.supply;

    //get the channel list in this supply
    List<Channel> channels = supply.getSupplyChannels();


    //search for the channel
    for (Channel chan : channels) {
      if (chan.getName().equals(channel)){

        //get a list of params in this channel
        List<Param> paramList = chan.getParam();

        // get the MaxVoltage param value
        for (Param param : paramList) {
          // There is no break, so the last matching MaxVoltage wins.
          if (param.getName().equals("MaxVoltage")) {
            maxVoltageUnitStr = param.getValue();
          }
        }
      }
    }

    // Null covers both an unknown channel and a channel without a MaxVoltage param.
    if ( maxVoltageUnitStr == null) {
      //something went wrong
      return null;
    }

    //split the value and unit
    Pair<Double,UnitConverter.Unit> maxVoltage = UnitConverter.valueUnit(maxVoltageUnitStr);

    //return
    return maxVoltage;
  }

  /**
   * Return the MinCurrent value of the channel
   *
   * @param channel
   * @return
   */
  public Pair<Double, UnitConverter.Unit>  minSupplyCurrent(String channel) {

    //ToDo: Implement this function as above if we start using MinCurrent in the XML
    return new Pair<Double, UnitConverter.Unit>(0.0, UnitConverter.Unit.mA);
  }

  /**
   * Return the MaxCurrent value of the channel
   *
   * @param channel
   * @return
   */
  public Pair<Double, UnitConverter.Unit>  maxSupplyCurrent(String channel) {

    String maxCurrentUnitStr = null;

    //get the supply object
    Supply supply = xmlDevDef.supply;

    //get the channel list in this supply
    List<Channel> channels = supply.getSupplyChannels();


    //search for the channel
    for (Channel chan : channels) {
      if (chan.getName().equals(channel)){

        //get a list of params in this channel
        List<Param> paramList = chan.getParam();

        // get the MaxCurrent param value
        for (Param param : paramList) {
          if (param.getName().equals("MaxCurrent")) {
            maxCurrentUnitStr = param.getValue();
          }
        }
      }
    }

    // Null covers both an unknown channel and a channel without a MaxCurrent param.
    if ( maxCurrentUnitStr == null) {
      //something went wrong
      return null;
    }

    //split the value and unit
    Pair<Double,UnitConverter.Unit> maxCurrent = UnitConverter.valueUnit(maxCurrentUnitStr);

    //return
    return maxCurrent;
  }

  /**
  * Checks if a given voltage level is valid for a specific channel
  * @param channel Channel to check
  * @param value Voltage value to set
  * @return whether the set voltage is in the correct allowed range
  */
  public boolean isValidIntegerVoltage(String channel, String value, String unit) {
    //try to parse the string as en int
    int valueDouble; //unitless...

    //set unitless value
    try {
      // Only plain integers pass, so "3.3" or "3V" are treated as parse failures.
      valueDouble = Integer.parseInt(value);
    }
    catch (NumberFormatException err) {
      // A parse failure is recorded with no suggested value and the last flag set.
      validtyResult.set(value, unit, false, null, true);
      return false;
    }

    // Both bounds must be present or the check fails as a definition error.
    String minVoltageUnitStr = null;
    String maxVoltageUnitStr = null;

    //get the supply object
    Supply supply = xmlDevDef.supply;

    //get the channel list in this supply
    List<Channel> channels = supply.getSupplyChannels();


    //search for the channel
    for (Channel chan : channels) {
      if (chan.getName().equals(channel)){

        //get a list of params in this channel
        List<Param> paramList = chan.getParam();

        // get the MinVoltage and MaxVoltage param values
        for (Param param : paramList) {
          if (param.getName().equals("MinVoltage")) {
            minVoltageUnitStr = param.getValue();
          }
          if (param.getName().equals("MaxVoltage")) {
            maxVoltageUnitStr = param.getValue();
          }
        }
      }
    }

    //check for device def internal errors
    if (minVoltageUnitStr == null || maxVoltageUnitStr == null) {
      //something went wrong
      validtyResult.set(value, unit, false, null, true);
      return false;
    }


    //new unit converter
    UnitConverter unitConverter = new UnitConverter(unit);


    //split the value and unit
    Pair<Double,UnitConverter.Unit> minVoltage = unitConverter.convertToBaseUnits(minVoltageUnitStr);
    Pair<Double,UnitConverter.Unit> maxVoltage = unitConverter.convertToBaseUnits(maxVoltageUnitStr);

    //check for unit conversion errors
    if (minVoltage == null || maxVoltage == null) {
      // A bound that cannot be converted is reported the same way as a missing bound.
      validtyResult.set(value, unit, false, null, true);
      return false;
    }

    //convert to int - NOTE: this forces a round down
    int minVolt = (int)(minVoltage.getKey() + 0.0);
    // The cast truncates. A min of 3.3 becomes 3, so 3 is accepted; a max of 12.7 becomes 12, so
    // 13 is rejected with "12" suggested.
    int maxVolt = (int)(maxVoltage.getKey() + 0.0);

    // The three branches cover every int, so retVal is always assigned.
    boolean retVal = true;
    //perform comparison
    if (valueDouble >= minVolt && valueDouble <= maxVolt) {
      //yes
      validtyResult.set(value, unit, true, value, false);
      retVal = true;
    }
    else if (valueDouble < minVolt){
      // When the value is out of range, the nearest bound is passed back as the suggested value.
      validtyResult.set(value, unit, false, Integer.toString(minVolt), false);
      retVal = false;
    }
    else if (valueDouble > maxVolt){
      validtyResult.set(value, unit, false, Integer.toString(maxVolt), false);
      retVal = false;
    }

    return retVal;
  }

  /**
   * Checks if a given voltage level is valid for a specific channel
   * @param channel Channel to check
   * @param value Voltage value to set
   * @return whether the set voltage is in the correct allowed range
   */
  public boolean isValidDoubleVoltage(String channel, String value, String unit) {
    // parseDouble also accepts "NaN", exponents such as "1e3", and surrounding whitespace.
    double valueDouble;
    try {
      //try to parse the string as a double
      valueDouble = Double.parseDouble(value);
    } catch (NumberFormatException err) {
      //nope
      validtyResult.set(value, unit,false, null, true);
      return false;
    }


      String minVoltageUnitStr = null;
      String maxVoltageUnitStr = null;

      //get the supply object
      Supply supply = xmlDevDef.supply;

      //get the channel list in this supply
      List<Channel> channels = supply.getSupplyChannels();


      //search for the channel
      for (Channel chan : channels) {
        if (chan.getName().equals(channel)){

          //get a list of params in this channel
          List<Param> paramList = chan.getParam();

          // get the MinVoltage and MaxVoltage param values
          for (Param param : paramList) {
            if (param.getName().equals("MinVoltage")) {
              minVoltageUnitStr = param.getValue();
            }
            if (param.getName().equals("MaxVoltage")) {
              maxVoltageUnitStr = param.getValue();
            }

          }
        }
      }

      //check for device def internal errors
      if (minVoltageUnitStr == null || maxVoltageUnitStr == null) {
        //something went wrong
        validtyResult.set(value, unit, false, null, true);
        // Both bounds are required, as in the integer check.
        return false;
      }


      //new unit converter
      UnitConverter unitConverter = new UnitConverter(unit);


      //split the value and unit
      Pair<Double,UnitConverter.Unit> minVoltage = unitConverter.convertToBaseUnits(minVoltageUnitStr);
      Pair<Double,UnitConverter.Unit> maxVoltage = unitConverter.convertToBaseUnits(maxVoltageUnitStr);

      //check for unit conversion errors
      if (minVoltage == null || maxVoltage == null) {
        validtyResult.set(value, unit, false, null, true);
        return false;
      }

      //get double values
      double minVolt = minVoltage.getKey();
      // Bounds are compared unrounded here, unlike the integer version.
      double maxVolt = maxVoltage.getKey();

      boolean retVal = true;
      //perform comparison
      if (valueDouble >= minVolt && valueDouble <= maxVolt) {
        //yes
        validtyResult.set(value, unit,true, value, false);

        retVal = true;
      }
      else if (valueDouble < minVolt){
        // Double.toString may give scientific notation; for example, 0.0001 becomes "1.0E-4".
        validtyResult.set(value, unit,false, Double.toString(minVolt), false);
        retVal = false;
      }
      else if (valueDouble > maxVolt){
        validtyResult.set(value, unit,false, Double.toString(maxVolt), false);
        retVal = false;
      }
      else {
        //not comparable (NaN)
        retVal = false;
      }

      return retVal;
  }

}
