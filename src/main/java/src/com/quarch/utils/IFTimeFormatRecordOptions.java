package src.com.quarch.utils;

import telvaLio.XAxisModes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

public interface IFTimeFormatRecordOptions {
  
  /**
   * The x-axis mode is offered both as plain accessors and as an ObjectProperty for JavaFX
   * binding.
   */
  public XAxisModes getxAxisMode();

  public void setxAxisMode( XAxisModes xAxisMode );

  public ObjectProperty<XAxisModes> getxAxisModeProperty();
  
  
  /**
   * @return the useHHMMSS
   */
  public boolean isUseHHMMSS();

  /**
   * @param useHHMMSS the useHHMMSS to set
   */
  public void setUseHHMMSS(boolean useHHMMSS);

  /**
   * @return the useHHMMSSProperty
   */
  BooleanProperty getUseHHMMSSProperty();


  /**
   * @param timeBase_nS the timeBase to set
   */
  public void setTimeBase_nS(long timeBase_nS);

  /**
   * @param fractionDigits the number of fraction digits to set
   */
  public void setFractionDigits(int fractionDigits);

}
