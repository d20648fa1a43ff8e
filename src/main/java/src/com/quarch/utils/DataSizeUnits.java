/*
 * Enumerates binary size units, each carrying a lookup code, display text and a byte multiplier
 * 1024 times the one before.
 */
package src.com.quarch.utils;

import java.util.ArrayList;
import java.util.EnumSet;

public enum DataSizeUnits {
	KB( "KB", "KB", 1024L), //$NON-NLS-1$ $NON-NLS-2$ 
	MB( "MB", "MB", 1024L*1024L), //$NON-NLS-1$ $NON-NLS-2$ 
	GB( "GB", "GB", 1024L*1024L*1024L), //$NON-NLS-1$ $NON-NLS-2$ 
	TB( "TB", "TB", 1024L*1024L*1024L*1024L); //$NON-NLS-1$ $NON-NLS-2$ 

  private String code;
  private String text;
  private long multiplier;

  private DataSizeUnits( String code, String text, long multiplier ) {
    this.code = code;
    this.text = text;
    this.multiplier = multiplier;
  }

  public String getCode() {
    return this.code;
  }

  public String getText() {
    return this.text;
  }

	public long getMultiplier() {
		return this.multiplier;
	}

	/**
	 * Matches case-sensitively against each constant's code and returns null when none matches, so
	 * callers must pass an exact code such as "MB".
	 */
	public static DataSizeUnits getByCode( String code ) {
    for (DataSizeUnits tu : DataSizeUnits.values()) {
      if ( tu.code.equals( code ) ) { return tu; }
    }
    return null;
  }

  /**
   * get all enum constants as a Java Collection of strings
   */
  public static ArrayList<String> getAllAsStringList() {
    ArrayList<String> retVal = new ArrayList<String>();
    // EnumSet iterates in declaration order, so the list runs KB, MB, GB, TB, each entry being the
    // display text returned by toString.
    for (DataSizeUnits m : EnumSet.allOf(DataSizeUnits.class)) {
      retVal.add( m.toString() );
    }
    return retVal;
  }
	
	@Override
	public String toString() {
		return this.text;
	}

}
