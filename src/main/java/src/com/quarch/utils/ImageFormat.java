package src.com.quarch.utils;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The ImageFormat enum, an enumeration of image file formats
 */
public enum ImageFormat {
	/**
	 * The code is the lowercase file extension. toString returns the code, so getAllAsStringList
	 * gives "jpg" and "png", not the descriptions.
	 */
	JPG( "jpg", "Joint Photographic Experts Group" ), //$NON-NLS-1$ $NON-NLS-2$
	PNG( "png", "Portable Network Graphics" ); //$NON-NLS-1$ $NON-NLS-2$

  private String code;
  private String text;

  private ImageFormat( String code, String text ) {
    this.code = code;
    this.text = text;
  }

  public String getCode() {
    return this.code;
  }

  public String getText() {
    return this.text;
  }

  /**
   * 
   * @param code
   * @return the ImageFormat with the given code, or null
   */
  public static ImageFormat getByCode( String code ) {
    // The match is case-sensitive: "JPG" gives null.
    for (ImageFormat tu : ImageFormat.values()) {
      if ( tu.code.equals( code ) ) { return tu; }
    }
    return null;
  }

  /**
   * get all enum constants as a Java Collection of strings
   */
  public static ArrayList<String> getAllAsStringList() {
    ArrayList<String> retVal = new ArrayList<String>();
    for (ImageFormat m : EnumSet.allOf(ImageFormat.class)) {
      retVal.add( m.toString() );
    }
    return retVal;
  }
  
  /**
   * toString()
   * 
   */
  @Override
  public String toString() {
    return this.code;
  }

}
