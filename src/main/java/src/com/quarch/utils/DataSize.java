/*
 * Converts a byte count into a value in the largest binary unit it strictly exceeds, keeping the
 * unit name and a three-decimal string; getRawValue turns a value and unit code back into bytes.
 */
package src.com.quarch.utils;

import java.text.DecimalFormat;

public class DataSize {
  public double value;
  public String units;
  public String valueStr;
  
  private final DecimalFormat df = new DecimalFormat("0.000"); //$NON-NLS-1$
  
  public DataSize( long byteSize ) {
	  // Comparisons are strict, so exactly 1048576 bytes stays in KB as 1024.000; anything up to
	  // one MB, including below 1024, falls to KB, e.g. 512 gives 0.500.
	  if ( byteSize > DataSizeUnits.TB.getMultiplier() ) {
      this.value = (double)byteSize / (double)DataSizeUnits.TB.getMultiplier();
      this.units = DataSizeUnits.TB.name();
	  } else if ( byteSize > DataSizeUnits.GB.getMultiplier() ) {
      this.value = (double)byteSize / (double)DataSizeUnits.GB.getMultiplier();
      this.units = DataSizeUnits.GB.name();
	  } else if ( byteSize > DataSizeUnits.MB.getMultiplier() ) {
      this.value = (double)byteSize / (double)DataSizeUnits.MB.getMultiplier();
      this.units = DataSizeUnits.MB.name();
	  } else {
      this.value = (double)byteSize / (double)DataSizeUnits.KB.getMultiplier();
      this.units = DataSizeUnits.KB.name();
	  }
	  this.valueStr = df.format( this.value );
  }
  
  /**
   * helper to get the raw byte value
   * @param value
   * @param units
   * @return
   */
  public static double getRawValue( double value, String units ) {
  	DataSizeUnits dsu = DataSizeUnits.getByCode(units);
  	return value * dsu.getMultiplier();
  }
  

  
}
