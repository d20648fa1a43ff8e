/*
 * Holds plain string constants in two groups, five prefixed tsStr and two prefixed ttStr; each
 * value equals its upper-case suffix.
 */
package application.chartWindow.tabPanes;

public class ChartWindowTabConstants{

	
	public static final String tsStrTHRESHOLD = "THRESHOLD";
	public static final String tsStrEXTERNAL = "EXTERNAL";
	public static final String tsStrMANUAL = "MANUAL";
	public static final String tsStrPOWER = "POWER";
	public static final String tsStrPATTERN = "PATTERN";
	
	public static final String ttStrLEVEL = "LEVEL";
	public static final String ttStrEDGE = "EDGE";
	
}
