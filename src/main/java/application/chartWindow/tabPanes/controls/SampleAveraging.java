package application.chartWindow.tabPanes.controls;

import java.text.DecimalFormat;

import javafx.util.Pair;

import src.com.quarch.utils.UnitConverter;
import src.com.quarch.utils.Utilities;

/**
 * 
 * @brief Class to handle converting from/to RecAve commands from/to times like 250uS etc.  
 *
 */
public class SampleAveraging 
{
	/**
	 * Used as the divisor when converting sample counts to times, so it is expected to be
	 * non-zero.
	 */
	private int baseRateHZ;
	private double sampleTimeUS;
	/**
	 * Defaults to 3 for the first two constructors. Only the three-argument constructor and the
	 * setter enforce the [0:3] range, which format() relies on.
	 */
	private int numberDecimalPlaces = 3;
	
	/**
	 * Constructor
	 * @param baseRateHz Base rate supported by this device module.
	 */
	public SampleAveraging(int baseRateHz)
	{
		this.baseRateHZ = baseRateHz;
	}
	
	/**
	 * Constructor
	 * @param baseRateHz Base rate of the module
	 * @param sampleTimeUs Existing sample time in uS
	 */
	public SampleAveraging(int baseRateHz, double sampleTimeUs) 
	{
		this.baseRateHZ = baseRateHz;
		this.sampleTimeUS = sampleTimeUs;
	}

	/**
	 * Constructor
	 * @param baseRateHz Base rate of the module
	 * @param sampleTimeUs Existing sample time in uS
	 * @param numberDecimalPlaces Number of decimal places to display (0-3)
	 * @throws IllegalArgumentException If `numberDecimalPlaces` is not in the range [0:3]
	 */
	public SampleAveraging(int baseRateHz, double sampleTimeUs
							, int numberDecimalPlaces) throws IllegalArgumentException
	{
		if(( numberDecimalPlaces < 0 ) || ( numberDecimalPlaces > 3 ))
		{
			throw new IllegalArgumentException("Argument numberDecimalPlaces should be in the range [0:3]");
		}
		
		this.baseRateHZ = baseRateHz;
		this.sampleTimeUS = sampleTimeUs;
		this.numberDecimalPlaces = numberDecimalPlaces;
	}

	/**
	 * Get the base rate in Hz
	 * @return The base rate in Hz
	 */
	public int getBaseRateHz() {
		return baseRateHZ;
	}

	/**
	 * Set the base rate in Hz
	 * @param baseRate The base rate to set
	 */
	public void setBaseRateHz(int baseRate) {
		this.baseRateHZ = baseRate;
	}

	/**
	 * Get the sample time in microseconds
	 * @return The sample time in microseconds
	 */
	public double getSampleTimeUS() {
		return sampleTimeUS;
	}

	/**
	 * Set the sample time in microseconds
	 * @param sampleTimeUS The sample time in microseconds to set
	 */
	public void setSampleTimeUS(double sampleTimeUS) {
		this.sampleTimeUS = sampleTimeUS;
	}

	/**
	 * Get the number of decimal places to display for the sample time
	 * @return The number of decimal places to display (0-3)
	 */
	public int getNumberDecimalPlaces() {
		return numberDecimalPlaces;
	}

	/**
	 * Set the number of decimal places to display for the sample time
	 * @param numberDecimalPlaces The number of decimal places to display
	 * @throws IllegalArgumentException  If `numberDecimalPlaces` is not in the range [0:3]
	 */
	public void setNumberDecimalPlaces(int numberDecimalPlaces) throws IllegalArgumentException
	{
		if(( numberDecimalPlaces < 0 ) || ( numberDecimalPlaces > 3 ))
		{
			throw new IllegalArgumentException("Argument numberDecimalPlaces should be in the range [0:3]");
		}
		
		this.numberDecimalPlaces = numberDecimalPlaces;
	}
	
	/**
	 * Get the sample time string with units (e.g. "500uS")
	 * @return The sample time string with units
	 */
	public String sampleTimeUnitString()
	{
		return sampleTimeUnitString_double();
	}
	
	/**
	 * Get sample time with units (single/multi-rate) [e.g. "500uS" ...]
	 * float version is the default
	 * @param integer Whether to use just Integer or Float
	 */
	public String sampleTimeUnitString(boolean integer) 
	{
		String result;
				
		if(integer)
		{
			result = sampleTimeUnitString_int();
		}
		else 
		{
			result = sampleTimeUnitString_double();
		}
		
		return result;
	}
	
	/**
	 * Get the sample time integer with symbol prefix (e.g. "32uS")
	 */
	private String sampleTimeUnitString_int()
	{
		Pair<Double,String> pair = reduceTime(sampleTimeUS, "uS");
		// intValue truncates toward zero, so a reduced value of 1.5 mS prints as "1mS".
		int timInt = ( (Double) pair.getKey()).intValue();
		String result = timInt + ((String) pair.getValue());
		return result;	
	}
	
	/**
	 * Get the sample time as a floating point (as appropriate) (e.g. "32uS")
	 */
	private String sampleTimeUnitString_double()
	{
		Pair<Double,String> pair = reduceTime(sampleTimeUS, "uS");
		
		// 250 uS stays (250, "uS") and gives "250uS"; 1500 uS reduces to (1.5, "mS") and gives
		// "1.5mS".
		String timeFormatted = format((Double) pair.getKey());
		String result = timeFormatted + ((String) pair.getValue());
		return result;	
	}
	
	/**
	 * Is passed a rec:ave string with a ":" in it, in the form "<rec>:<ave>".
	 * The <rec> part (a number of samples, e.g. "1k", "2k", "4k" etc) is used
	 * together with the base rate to set the sample time in uS.
	 */
	public void fromRecAve(String recAve) throws IllegalArgumentException
	{
		// Only the part before the first colon is used; the ave part is ignored.
		int colonIndex = recAve.indexOf(":");
		
		if(colonIndex == -1 )
		{
			throw new IllegalArgumentException("Invalid Rec:Ave string");
		}
		
		String preColon = recAve.substring(0, colonIndex);
		preColon = preColon.trim();
		
		// Matching is exact and case sensitive, with k meaning 1024. "1K" falls through to
		// parseInt and fails.
		if(preColon.equals( "1k"))
		{
		      preColon = "1024";
		} 
		else if (preColon.equals("2k"))
		{
		      preColon = "2048";
		}
		else if ( preColon.equals( "4k"))
		{
			 preColon = "4096";
		}
		else if (preColon.equals("8k"))
		{
		      preColon = "8192";
		}
		else if ( preColon.equals( "16k"))
		{
			 preColon = "16384";
		}
		else if (preColon.equals("32k"))
		{
		      preColon = "32768";
		}
		
		// parseInt throws NumberFormatException on text that is not a number. That exception is an
		// IllegalArgumentException, which matches the declared throws clause.
		double rateUS = Integer.parseInt(preColon);
		
		// A count of zero is treated as one sample, so the stored time is never zero.
		if(rateUS == 0 )
		{
			rateUS = 1;
		}
		
		// Figure out sample time in uS
		rateUS = rateUS / baseRateHZ;
		// For example, "1k:16" with a base rate of 4096 Hz gives 1024 / 4096 = 0.25 s, which is
		// 250000 uS.
		sampleTimeUS = rateUS * 1000000;
	}
	
	/**
	 * Convert even hw sample count to Time units
	 * @param samples input string of format eg: 8hw
	 * @return string of relevant time unit eg: 40uS
	 */
	public String hwSamplesToTimeUints(String samples)
	{
		double time = -1.0;
		
		// Exact, case sensitive match, so "8HW" is not recognised. "0hw" is treated as one sample,
		// like a zero count in fromRecAve.
		switch(samples)
		{
			case "0hw":
			time = (1.0 / baseRateHZ) * 1000000;
			break;
			case "2hw":
			time = (2.0 / baseRateHZ) * 1000000;
			break;
			case "4hw":
			time = (4.0 / baseRateHZ) * 1000000;
			break;
			case "8hw":
			time = (8.0 / baseRateHZ) * 1000000;
			break;
			case "16hw":
			time = (16.0 / baseRateHZ) * 1000000;
			break;
			case "32hw":
			time = (32.0 / baseRateHZ) * 1000000;	
			break;
			case "64hw":
			time = (64.0 / baseRateHZ) * 1000000;	
			break;
			case "128hw":
			time = (128.0 / baseRateHZ) * 1000000;	
			break;
			case "256hw":
			time = (256.0 / baseRateHZ) * 1000000;	
			break;
			case "512hw":
			time = (512.0 / baseRateHZ) * 1000000;	
			break;
			case "1khw":
			time = (1024.0 / baseRateHZ) * 1000000;	
			break;
			case "2khw":
			time = (2048.0 / baseRateHZ) * 1000000;
			break;
			case "4khw":
			time = (4096.0 / baseRateHZ) * 1000000;	
			break;
			case "8khw":
			time = (8192.0 / baseRateHZ) * 1000000;
			break;
			case "16khw":
			time = (16384.0 / baseRateHZ) * 1000000;
			break;
			case "32khw":
			time = (32768.0 / baseRateHZ) * 1000000;
			break;
			default:
				time = -1.0;

		}
		
		// hw samples not recognized
		if(time == -1)
		{
			// Any unmatched string gives null, so callers must handle a null result.
			return null;
		}
		
		// Convert from double to int and write out text
		int timeInt = (int) time;		
		// The cast drops fractional microseconds. 8hw at 250000 Hz is exactly 32 uS, but at 300000
		// Hz 26.67 uS becomes 26 uS.
		String timeStr = Utilities.timeHumanReadable(timeInt, "uS", numberDecimalPlaces);
		return timeStr;
	}
	
	/**
	 * Converts to nS then up to Seconds if appropriate and returns 
	 * (Double, SymbolString) ...eg (250, "uS") etc  
	 */
	public Pair<Double,String> reduceTime( double time, String units )
	{
		// Convert to nS
		UnitConverter uc = new UnitConverter(UnitConverter.Unit.nS);
		// Starting from nS lets the ladder below only ever scale upward.
		Pair<Double,UnitConverter.Unit> timsNS = uc.convertToBaseUnits(time, UnitConverter.Unit.makeUnit(units));
		
		double newValue = (Double) timsNS.getKey();
		
		String newUnits = "nS";
		
		// Each step divides by 1000 while the value is at least 1000, stopping at S. 2500 uS
		// becomes 2500000 nS, then 2500 uS, then 2.5 mS. Values of 1000 S or more stay in S.
		if( newValue >= 1000)
		{
			newValue = newValue / 1000;
			newUnits = "uS";
		}
		
		if( newValue >= 1000)
		{
			newValue = newValue / 1000;
			newUnits = "mS";
		}
		
		if( newValue >= 1000)
		{
			newValue = newValue / 1000;
			newUnits = "S";
		}
		
		Pair<Double, String> pair = new Pair<Double,String>(newValue, newUnits);
		return pair;	
	}
	
	/**
	 * Convert from seconds onwards
	 * return (Double,SymbolString)
	 */
	public Pair<Double ,String> expandTime( double time, String units )
	{
		// Convert to S
		UnitConverter uc = new UnitConverter(UnitConverter.Unit.S);
		Pair<Double,UnitConverter.Unit> timsS = uc.convertToBaseUnits(time, 
				UnitConverter.Unit.makeUnit(units));
		
		double newValue = (Double) timsS.getKey();
		
		String newUnits = "S";
		
		// The test is <= 1, so exactly 1 S becomes 1000 mS rather than "1S". 0.0005 S becomes 0.5
		// mS and then 500 uS. nS is the smallest unit.
		if( newValue <= 1) 
		{
			newValue = newValue * 1000;
			newUnits = "mS";
		}
				
		if( newValue <= 1)
		{
			newValue = newValue * 1000;
			newUnits = "uS";
		}
		
		if( newValue <= 1)
		{
			newValue = newValue * 1000;
			newUnits = "nS";
		}
		
		Pair<Double, String> pair = new Pair<Double,String>(newValue, newUnits);
		return pair;	
	}
	
	/**
	 * Format a double to be integer-like if possible, otherwise with up to the set number of decimal places (0 to 3)
	 */
	public String format(double number)
	{
		// Integer values print without decimals whatever numberDecimalPlaces is.
		if(Utilities.isInteger( number ))
		{
			String s = String.valueOf((int)number);
			return s;
		}
		
		// If we get here then number is not an integer, so if the number of decimal places is set to 0, we can just return int string
		if (numberDecimalPlaces == 0)
		{
			// The cast truncates rather than rounds, so 2.9 gives "2".
			String s = String.valueOf((int)number);
			return s;
		}
		
		String pattern = null;
		
		// "#" drops trailing zeros, so 2.50 prints as "2.5". DecimalFormat rounds HALF_EVEN by
		// default.
		if(numberDecimalPlaces == 1) 
		{
			pattern = "#.#";
		}
		else if(numberDecimalPlaces == 2) 
		{
			pattern = "#.##";
		}
		else if( numberDecimalPlaces == 3) 
		{
			pattern = "#.###";
		}
		
		DecimalFormat df = new DecimalFormat( pattern );
		String formatted = df.format( number );
		return formatted;
	}

	/**
	 * Parse the numberSamples command and convert to Time Region Of Interest
	 * @param numberSamples cmdString eg "audio.stream.numberSamples == 1023"
	 * @return [0]: number eg 99.9, [1]: unit as string like "uS"
	 */
	public String[] numberSamplesToTimeUnits(String numberSamples)
	{
		String cmdStr = numberSamples.trim();
		
		// Find the last white space
		int lastWSIndex = cmdStr.lastIndexOf(" ");
		
		if( lastWSIndex == -1 )
		{
			return null;
		}
		
		// Grab just the sample numbers
		cmdStr = cmdStr.substring( lastWSIndex+1);
		
		if(cmdStr.isEmpty())
		{
			return null;
		}
		
		// Now call to lookup function
		String[] timeUnits = this.numberSamplesToTime_from_samples(cmdStr);
		
		return timeUnits;
	}

	/**
	 * Convert from stream numberSamples command response to samples:duration ratio
	 * eg ->   "audio.stream.numberSamples == 1023" -> 250 uS
	 * @param numberSamples String of stream.number samples value (eg 1023 or 8k (= 8192))
	 * @return [0]: number eg 99.9, [1]: unit as string like "uS"
	 */
	private String[] numberSamplesToTime_from_samples(String numberSamples) 
	{
		// Fold ?k to integer 
		String numSamples = numberSamples;
		
		if(numSamples.equals( "1k"))
		{
			 numSamples = "1024";
		} 
		else if (numSamples.equals("2k"))
		{
			 numSamples = "2048";
		}
		else if ( numSamples.equals( "4k"))
		{
			numSamples = "4096";
		}
		else if (numSamples.equals("8k"))
		{
			numSamples = "8192";
		}
		else if ( numSamples.equals( "16k"))
		{
			 numSamples = "16384";
		}
		else if (numSamples.equals("32k"))
		{
			numSamples = "32768";
		}
		
		// Draw the samples as a number from string
		double rateUS = 0;
		
		try
		{
			// Unlike fromRecAve, an unparsable count returns null here instead of throwing.
			rateUS = Integer.parseInt(numSamples);
		}
		catch( NumberFormatException exception )
		{
			return null;
		}
		
		// Number of samples must be non-zero
		if(rateUS == 0)
		{
			rateUS = 1;
		}

		// Figure out sample time in uS
		rateUS = rateUS / baseRateHZ;
		double sampleTime_uS = rateUS * 1000000;
		
		// If the sample time is <= 100uS then show in uS, otherwise in mS
		double time;
		String units;
		
		// 100 samples at 1000000 Hz stays as "100.0" uS. 1024 samples at 4096 Hz is 250000 uS,
		// shown as "250.0" mS.
		if( sampleTime_uS <= 100 )
		{
			time = sampleTime_uS;
			units = "uS";
		}
		else //> 100uS so convert to mS
		{
			time = sampleTime_uS / 1000;
			units = "mS";
		}

		String timeStr = String.valueOf(time);
		String[] tu = {timeStr, units};
		return tu;
	}
	
	/**
	 * Helper Function call that grabs the group from a recording stream
	 * 
	 * @param recAvCmd - the command 
	 * @return returns int - the group found
	 */
	public static int groupFromRecAvCommand(String recAvCmd)
	{
		
		// Lowercased so that "GROUP" or "Gro" still match. The group number is the token after the
		// first space following "gro", and another token must follow it; otherwise -1 is returned.
		String recAvCmdLower = recAvCmd.trim().toLowerCase();
		
		// See if we are looking at a group command or a single command here
		boolean isGroupVersion = false;
		
		if( recAvCmdLower.contains("group") || recAvCmdLower.contains("gro") )
		{
			isGroupVersion = true;
		}
		
		// Not a group command
		if( !isGroupVersion )
		{
			// -1 is the "no group found" result for every failure path.
			return -1;
		}
		
		// If it is the group version, find the "gro" token
		int groupIndex = recAvCmdLower.indexOf("gro");
		
		if( groupIndex == -1 )
		{
			return -1;
		}
		
		// Find the next white space after that.
		int wsIndex = recAvCmdLower.indexOf(" ", groupIndex);
		
		if( wsIndex == -1 )
		{
			return -1;
		}
		
		// Grab the remaining stuff
		String subCmd = recAvCmdLower.substring(wsIndex);
		subCmd = subCmd.trim();
		
		// Find the next white space
		wsIndex = subCmd.indexOf(" ");
		
		if( wsIndex == -1 )
		{
			return -1;
		}
		
		// Grab the substring between them
		String groupStr = subCmd.substring(0, wsIndex);
		
		// Convert to int
		try
		{
			int group = Integer.parseInt(groupStr);
			return group;
		}
		catch( NumberFormatException exception )
		{
			return -1;
		}
	}
}
