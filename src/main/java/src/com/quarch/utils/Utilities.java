package src.com.quarch.utils;

import application.userMessages.UserMessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.paint.Color;
import javafx.util.Pair;

import src.com.quarch.utils.comparators.ChannelNameComparator;
import src.com.quarch.utils.pairs.IntIntPair;

/**
 * Static helpers with no state apart from the two public comparators.
 */
@SuppressWarnings("javadoc")
public final class Utilities {
	
	/**
	 * Returns the smallest power of 2 greater than or equal to <code>n</code>.
	 * @param n 
	 * @return the smallest power of 2 greater than or equal to <code>n</code>
	 */
	public static int nextPowerOf2(int n) {
		// The decrement keeps an exact power unchanged. 8 becomes 7 (0b111), the shifts leave it
		// at 7, and the increment gives 8 again. 5 becomes 4, the shifts fill it to 7, and the
		// result is 8.
		int v = n;
	  	v--;
	  	v |= v >> 1;
	  	v |= v >> 2;
	  	v |= v >> 4;
	  	v |= v >> 8;
	  	// Five shifts fill every bit of a 32-bit int. The result fits an int only for n up to
	  	// 2^30.
	  	v |= v >> 16;
	  	v++;
	  	return v;
	}
	
	/**
	 * Returns the largest power of 2 less than or equal to <code>n</code>.
	 * @param n 
	 * @return the largest power of 2 less than or equal to <code>n</code>
	 */
	public static int prevPowerOf2(int n) {
	  	// Smearing the top set bit downward and then subtracting the upper half leaves only that
	  	// bit. For example, 20 (0b10100) becomes 31, and 31 - 15 = 16. Zero and every negative
	  	// input return 0, because a negative value smears to -1.
	  	n |= n >> 1;
	  	n |= n >> 2;
	  	n |= n >> 4;
	  	n |= n >> 8;
	  	n |= n >> 16;
	  	return n - (n >> 1);
	}
	
	/**
	 * Returns the string representation of the largest power of 2 less than or equal to the given number.
	 * Method is used in the read data dialog for the number of averaging samples parameter.
	 * The largest power of 2 less than or equal to the given number is computed and its string representation returned.
	 * The value returned is capped to 32k, so may actually return a power of 2 smaller than the input <code>n</code>.  
	 * @param n 
	 * @return the string representation of the largest power of 2 less than or equal to the given number <code>n</code>.
	 */
	public static String averagingNumberSamplesNearestPowerOf2(final int n) {
		// Inputs of 0 or below come back as 0 and the cap bounds the top, so the switch always
		// matches a case. For example, 40000 becomes 32768 and then "32k", and 1500 becomes 1024
		// and then "1k".
		int prevPowerOf2 = prevPowerOf2(n);		
		if(prevPowerOf2>32768) {
			prevPowerOf2=32768;
		}
		String retVal = null;
		switch(prevPowerOf2) {
			case 0:
				retVal="0";
				break;
			case 1:
				retVal="0";
				break;
			case 2:
				retVal="2";
				break;
			case 4:
				retVal="4";
				break;
			case 8:
				retVal="8";
				break;
			case 16:
				retVal="16";
				break;
			case 32:
				retVal="32";
				break;
			case 64:
				retVal="64";
				break;
			case 128: 
				retVal="128";
				break;
			case 256:
				retVal="256";
				break;
			case 512:
				retVal="512";
				break;
			case 1024:
				retVal="1k";
				break;
			case 2048:
				retVal="2k";
				break;
			case 4096:
				retVal="4k";
				break;
			case 8192:
				retVal="8k";
				break;
			case 16384:
				retVal="16k";
				break;
			case 32768:
				retVal="32k";
				break;
		}
		return retVal;
	}
	
	/**
	 * Parses a <code>String</code> to a <code>Number</code> and back to a <code>String</code>.
	 * Effectively, this is a relatively robust number format validation and number parsing method.
	 * @param stringNumber 
	 * @param numberClass - the number format class, eg <code>Integer.class</code>, <code>Long.class</code>, <code>Double.class</code>
	 * @return 
	 */
	public static String parseNumber(final String stringNumber, final Class<?> numberClass) {
		String parsedNumber = null;
		Number number;
		try {
			 // NumberFormat.getInstance() follows the default locale, so the grouping and decimal
			 // separators depend on it. parse reads only the leading number, so "12abc" yields 12
			 // rather than failing.
			 number = NumberFormat.getInstance().parse(stringNumber);
		} catch (ParseException impE) {
			return null;
		}
		/*
		 * Apart from Byte, the number is converted to the given number class and then written as a double string.
		 */
		if(numberClass.getSimpleName().equals("Byte")) {
			parsedNumber=Byte.toString(number.byteValue());
		} else if(numberClass.getSimpleName().equals("Double")) {
			parsedNumber = Double.toString(number.doubleValue());
		} else if(numberClass.getSimpleName().equals("Float")) {
			parsedNumber = Double.toString(number.floatValue());
		} else if(numberClass.getSimpleName().equals("Integer")) {
			parsedNumber = Double.toString(number.intValue());
		} else if(numberClass.getSimpleName().equals("Long")) {
			parsedNumber = Double.toString(number.longValue());
		} else if(numberClass.getSimpleName().equals("Short")) {
			parsedNumber = Double.toString(number.shortValue());
		}  else {
			parsedNumber = null;
		}
		return parsedNumber;
	}
	
	/**
	 * Is the given double an `integer' number. The mod function method is used, so the input number
	 * can be outside the range of either eg <code>Integer.MAX_VALUE</code> or <code>Integer.MIN_VALUE</code>.  
	 * @param number - to test as integer
	 * @return true if the number is an integer. 
	 */
	public static boolean isInteger(double number) {
		// NaN and the infinities leave a NaN remainder, so they are not integers. Every finite
		// double of magnitude 2^52 or more is one.
		if(number%1 == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if the input integer is even. 
	 * @param number - integer value
	 * @return true if the input integer is even; false otherwise.
	 */
	public static boolean isEven(int number) {
		// Testing the low bit handles negatives in two's complement: -3 is odd, although -3 % 2
		// would give -1.
		if((number&1)==0) {
			return true;
		}
		return false;
	}
		
	/**
	 * Return true if the input integer is odd.
	 * @param number - integer value
	 * @return true if the input integer is odd; false otherwise.
	 */
	public static boolean isOdd(int number) {
		return !isEven(number);
	}
	
	/**
	 * Test if the given <code>String</code> is a valid integer.
	 * @param string number to be tested
	 * @return true if the string is an optionally signed sequence of digits.
	 */
	public static boolean isInteger(final String string) {
	    if (string == null) {
	    	return false;
	    }
	    String stringTrimmed = string.trim();
	    if (stringTrimmed.isEmpty()) { 
	    	return false;
	    }
	    // A leading minus needs at least one digit after it, so "-" is rejected. Plus signs,
	    // decimal points and inner spaces are not accepted. The number of digits is not limited,
	    // so a match can still exceed the int range.
	    if (stringTrimmed.startsWith("-")) {
	    	return stringTrimmed.substring(1).matches("[0-9]+"); //number could be signed
	    }
	    return stringTrimmed.matches("[0-9]*"); //don't allow mixed digits/other characters strings
	}
	
	/**
	 * Test if the given <code>String</code> is a valid integer.
	 * @param string number to be tested
	 * @return the string converted to integer if it's a valid integer, else null.
	 */
	public static Integer toInteger(final String string) {
		// A null string gives an empty Optional and so a null result, not an exception.
		Optional<Integer> result =  Optional.ofNullable(string)
								         	.filter(Utilities::isInteger)
										 	.map(Integer::parseInt);
		if(result.isPresent() == false) {
			return null;
		}
		else {
				return result.get();
		}
	}

	/**
	 * Encode a string to be inserted into URI.
	 * @param in
	 * @return
	 */
    public static String uriEncode(String in) {
        String out = new String();
        // Every character that is not a letter or digit becomes %XX of its char code, e.g. space
        // becomes %20 and '&' becomes %26, so the subject and body cannot break the mailto query.
        // Non-ASCII letters and digits pass through unchanged, and null input throws
        // NullPointerException.
        for(char ch : in.toCharArray()) out += Character.isLetterOrDigit(ch) ? ch : String.format("%%%02X", (int) ch);
        return out;
    }
    
    /**
     * Start user's email client with the given subject and message body.
     * @param receiver email address
     * @param subject for e-mail
     * @param body for e-mail
     */
	public static void startEmail(String receiver, String subject, String body) {
		// The receiver is added unencoded. Runtime.exec(String) splits the command on whitespace,
		// so only the encoded subject and body are sure to stay inside one argument.
		String mailto = "mailto:" + receiver;
		mailto += "?subject=" + uriEncode(subject);
		mailto += "&body=" + uriEncode(body);
		String cmd = "";
		// The Windows test runs first. Each branch hands the mailto URI to the platform's default
		// handler.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) {
			cmd = "rundll32 url.dll,FileProtocolHandler " + mailto;
		} else if (os.contains("mac")) {
			cmd = "open " + mailto;
		} else if (os.contains("nix") || os.contains("aix") || os.contains("nux")) {
			cmd = "xdg-open " + mailto;
		} else {
			UserMessageDialog.showInfo("Emailer launch failed", "Unable to open the default emailer from within Quarch Power Studio");
			return;
		}
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (IOException ex) {
			  UserMessageDialog.showInfo("Emailer launch failed", "Unable to open the default emailer from within Quarch Power Studio");
		}
	}
	
	/**
	 * Open the default web browser with the given URL.
	 * @param url web address
	 */
	public static void startBrowser(String url) {
		String os = System.getProperty("os.name").toLowerCase();
	    Runtime rt = Runtime.getRuntime();
	    try {
		    if (os.indexOf("win") >= 0) {
		        // The URL is appended to a single command string, which Runtime.exec splits on
		        // whitespace. A URL containing spaces therefore reaches the handler as several
		        // arguments.
		        rt.exec("rundll32 url.dll,FileProtocolHandler " + url);
		    } else if (os.indexOf("mac") >= 0) {
		        rt.exec("open " + url);
		    } else if (os.indexOf("nix") >=0 || os.indexOf("nux") >=0) {
		        // Build a list of browsers to try, in this order.
		        String[] browsers = {"epiphany",  "firefox", "mozilla", "konqueror", "netscape", "opera", "links", "lynx"};
		        // Build a command string which looks like "browser1 "$1" || browser2 "$1" ||...", the url being passed as $1
		        StringBuffer cmd = new StringBuffer();
		        for (int i = 0; i < browsers.length; i++) {
		            cmd.append( (i == 0  ? "" : " || " ) + browsers[i] +" \"$1\" ");
		        }
		        // The URL goes in as a separate argument: "sh" fills $0 and url becomes $1, so the
		        // shell never parses the URL text. The || chain tries each browser in order until
		        // one exits with status 0.
		        rt.exec(new String[]{"sh", "-c", cmd.toString(), "sh", url});
		    } else {
		    	UserMessageDialog.showInfo("Browser launch failed", "Unable to open the default browser from within Quarch Power Studio");
		    }
	    } catch(Exception e) {
	    	UserMessageDialog.showInfo("Browser launch failed", "Unable to open the default browser from within Quarch Power Studio");
	    }
	}
	
	/**
	 * Extracts the filename extension from the given <code>filename</code>.
	 * @param filename from which the extension is to be extracted
	 * @return the file extension, otherwise empty if no extension is present (or cannot be found).
	 */
	public static Optional<String> extension(final String filename) {
	    // filename must not be null, because replace runs before Optional.ofNullable. Quotes are
	    // stripped first. "a.b.txt" gives "txt", "name." gives a present empty string, and a name
	    // with no dot gives an empty Optional.
	    String filenameNoQuotes = filename.replace("\"", "");
		return Optional.ofNullable(filenameNoQuotes)
					   .filter(f -> f.contains("."))
					   .map(f -> f.substring(filenameNoQuotes.lastIndexOf(".") + 1));
	}
	
	
	/**
	 * Extracts the filename w/o the extension from the given full <code>filename</code>.
	 * @param filename full filename w extension.
	 * @return the filename w/o the extension. Returns Null if no extension can be found.
	 */
	public static String filenameNoExtension(final String filename) {
		Optional<String> ext = extension(filename);
		if( ext.isPresent() ) {
			// String.replace removes every occurrence of ".ext", not only the trailing one, so
			// "a.txt.txt" gives "a".
			String fn = filename.replace("." + ext.get(), "");
			return fn;
		} else {
			return null;
		}
	}
	
	/**
	 * Make the first letter of the string capitalised, ie upper case.
	 * @param str the string
	 * @return the string with the first character capitalised.
	 */
	public static String capitaliseFirstLetter(final String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		String cap = str.substring(0, 1).toUpperCase() + str.substring(1);
		return cap;
    }
	
	/**
	 * Test if two <code>String</code>s are the same, with case sensitivity.
	 * @param s1
	 * @param s2
	 * @return true if same; false otherwise.
	 */
	public static boolean isSameCaseSensitive(final String s1, final String s2) {
		// A null s1 throws NullPointerException; a null s2 just gives false.
		return s1.equals(s2);
	}
	
	/**
	 * Test if two <code>String</code>s are the same, without case sensitivity.
	 * Both strings are converted to upper case, before the comparison is done.
	 * @param s1
	 * @param s2
	 * @return true if same; false otherwise.
	 */
	public static boolean isSameCaseInsensitive(final String s1, final String s2) {
		// Upper-casing uses the default locale, and a null in either argument throws.
		return s1.toUpperCase().equals(s2.toUpperCase());
	}
	
	/**
	 * Does a string contains the sub string, with case sensitivity.
	 * @param s1 string
	 * @param s2 sub string
	 * @return true if <code>s1</code> contains <code>s2</code>.
	 */
	public static boolean containsCaseSensitive(final String s1, final String s2) {
		return s1.contains(s2);
	}

	/**
	 * Does a string contains the sub string, without case sensitivity.
	 * Both strings are converted to upper case, before the comparison is done.
	 * @param s1 string
	 * @param s2 sub string
	 * @return true if <code>s1</code> contains <code>s2</code>.
	 */
	public static boolean containsCaseInsensitive(final String s1, final String s2) {
		return s1.toUpperCase().contains(s2.toUpperCase());
	}

	/**
	 * Are two values equal with some tolerance.
	 * @param value1 first value
	 * @param value2 second value
	 * @param tolerance acceptable tolerance
	 * @return true if <code>value1</code> comes within the tolerance of <code>value2</code>, otherwise false.
	 */
	public static boolean eq(final double value1, final double value2, double tolerance) {
		// The comparison is strict. A difference exactly equal to tolerance does not count, so a
		// tolerance of 0 never matches, and any NaN gives false.
		if(Math.abs(value1-value2)<tolerance) {
			return true;
		}
		return false;
	}

	/**Is a value less than or equal to or within some tolerance of another value.
	 * @param value1 first value
	 * @param value2 second value
	 * @param tolerance acceptable tolerance
	 * @return true if <code>value1</code> is less-than or equal-to or within the tolerance, otherwise false.
	 */
	public static boolean lteq(final double value1, final double value2, double tolerance) {
		if((value1<value2) || (eq(value1, value2, tolerance))) {
			return true;
		}
		return false;
	}

	/**Is a value greater-than or equal-to or within some tolerance of another value.
	 * @param value1 first value
	 * @param value2 second value
	 * @param tolerance acceptable tolerance
	 * @return true if <code>value1</code> is greater-than or equal-to or within the tolerance, otherwise false.
	 */
	public static boolean gteq(final double value1, final double value2, double tolerance) {
		if((value1>value2) || (eq(value1, value2, tolerance))) {
			return true;
		}
		return false;
	}

	/**
	 * Clamp value between min and max. 
	 * @param val - value to be clamped.
	 * @param min - lowest possible value.
	 * @param max - highest possible value.
	 * @return
	 */
	public static int clamp(int val, int min, int max) {
	    // If min exceeds max the result is always min, because Math.max is applied last: clamp(5,
	    // 10, 0) gives 10.
	    return Math.max(min, Math.min(max, val));
	}
	
	/**
	 * Clamp value between min and max.
	 * @param val value to be clamped.
	 * @param min - lowest possible value.
	 * @param max - highest possible value.
	 * @return
	 */
	public static long clamp(long val, long min, long max) {
	    return Math.max(min, Math.min(max, val));
	}
	
	/**
	 * Clamp value between min and max.
	 * @param val double value to be clamped.
	 * @param min - lowest possible value.
	 * @param max - highest possible value.
	 * @return
	 */
	public static double clamp(double val, double min, double max) {
	    // A NaN val passes through Math.min and Math.max, so NaN is returned.
	    return Math.max(min, Math.min(max, val));
	}
	
	public static Comparator<String> channelNameComparator = new ChannelNameComparator();
	
	public static Comparator<Pair<String,String>> channelStateComparator = new Comparator<Pair<String,String>>() {
	    @Override
	    public int compare(Pair<String,String> p1, Pair<String,String> p2) {
	       // Only the keys are compared. Pairs with the same channel name order as equal whatever
	       // their values.
	       return new ChannelNameComparator().compare((String) p1.getKey(),(String) p2.getKey());
	    }
	};

	/**
	 * Returns <code>time</code> in the given <code>units</code> converted to the largest of nS, uS, mS, S that keeps the value at or above 1, e.g 1234 Units.nS -> uS. The real units of the converted time are appended. 
	 * @param time time to be displayed in human readable format
	 * @param units current time units, eg nS
	 * @param numDecimalPlaces how many decimal places should be used in the displayed time value, eg <code>5.000</code> 3 d.p. 
	 * @return <code>time</code> in the given <code>units</code> converted to nS, uS, mS or S.
	 */
	@SuppressWarnings("unused")
	public static String timeHumanReadable(final long time,
										   final String units,
										   int numDecimalPlaces) {
		// The converter's base unit is nS, and the key of the returned pair is used as the time in
		// nanoseconds.
		UnitConverter uc = new UnitConverter(UnitConverter.Unit.nS);
		Pair<Double, UnitConverter.Unit> timsNS = uc.convertToBaseUnits(time, UnitConverter.Unit.makeUnit(units));
		double newValue = timsNS.getKey();
		String newUnits = "nS";
		// Each step divides by 1000 while the value is at least 1000, stopping at seconds. For
		// example, 1234 uS is 1234000 nS, then 1234 uS, then 1.234 mS. Values of 1000 S or more
		// stay in seconds.
		if(newValue>=1000) {
			newValue = newValue/1000.0;
			newUnits = "uS";
		}
		if(newValue>=1000) {
			newValue = newValue/1000.0;
			newUnits = "mS";
		}
		if(newValue>=1000) {
			newValue = newValue/1000.0;
			newUnits = "S";
		}
		String result;
		// Whole values print without decimals, so 2000 nS gives "2uS". Other values use
		// numDecimalPlaces, so 1500 nS at 3 places gives "1.500uS".
		if(isInteger(newValue)) {
			int newValueInt = (int) newValue;
			result = newValueInt+newUnits;
		} else {
			result = toNDecimalPlaces(newValue, numDecimalPlaces) +newUnits;
		}
		return result;
	}
	
	/**
	 * Sort Files array by timestamp, either creation time or last modified time.
	 * @param files array
	 * @param lastModifiedTime timestamp to use
	 * @return sorted by timestamp, oldest first, newest last.
	 */
	public static ArrayList<File> sortByTimestamp(File[] files, final boolean lastModifiedTime) {
		// The input array is copied into a new list and its own order is left as it was.
		ArrayList<File> filesSorted = new ArrayList<File>();
		if((files==null) || (files.length==0)) {
			return filesSorted;
		} else if(files.length==1) {
				filesSorted.add(files[0]);
				return filesSorted;
		}
		for(int i=0;i<files.length;i++) {
			filesSorted.add(files[i]);
		}
		// Attributes are re-read on every comparison, so each comparison touches the file system.
		// A file whose attributes cannot be read compares equal to everything. Collections.sort is
		// stable, so equal timestamps keep their array order.
		Collections.sort(filesSorted, new Comparator<File>() {
			  public int compare(File file1, File file2) {
				  try {
					    Path file1Path	 	 = Paths.get(file1.getAbsolutePath());
					    BasicFileAttributes file1Attributes = Files.readAttributes(file1Path, BasicFileAttributes.class);
					    Path file2Path       = Paths.get(file2.getAbsolutePath());
					    BasicFileAttributes file2Attributes = Files.readAttributes(file2Path, BasicFileAttributes.class);
					    long file1MS, file2MS;
						// On file systems that do not record creation time, creationTime returns
						// an implementation-specific default.
						if(lastModifiedTime) {
							//last modified time.
							file1MS      = file1Attributes.lastModifiedTime().toMillis();
							file2MS      = file2Attributes.lastModifiedTime().toMillis();
						} else {
							//creation time.
							file1MS      = file1Attributes.creationTime().toMillis();
							file2MS      = file2Attributes.creationTime().toMillis();
						}
					    int retVal;
						if(file1MS<file2MS) {
							retVal = -1;
						} else if (file1MS>file2MS) {
							retVal = +1;
						} else {
							retVal = 0;
						}
						return retVal;
				  } catch(IOException ioException) {
					  return 0;
				  }
			  }
		});
		return filesSorted;
	}
	
	/**
	Return true if the hex colour code is valid
	*/
	public static boolean isValidHexCode(String hexString) {
		// Accepts "#RGB" and "#RRGGBB" in either case. An empty string throws from charAt(0)
		// before the length check.
		if(hexString.charAt(0)!='#'){
			return false ;
		}
		if(hexString.length() !=4 && hexString.length() !=7) {
			return false;
		}
		for (int i=1;i<hexString.length(); i++) {
			if(  ( hexString.charAt(i)<'0' ||  hexString.charAt(i)>'9' ) &&
					( hexString.charAt(i)<'a' ||  hexString.charAt(i)>'f' ) &&
					( hexString.charAt(i)<'A' ||  hexString.charAt(i)>'F' ) ) {  // not 0 to 9 not a to f not A to F
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Converts hex colour code to RGB.
	 * @param hexColour
	 * @return RGB Colour of the given hex colour code as a Color, or null if the code is not a valid hex number.
	 */
	public static Color hex_2_rgb(final String hexColour) {
        int r, g, b;
        try {
	        // Requires the seven-character "#RRGGBB" form; a shorter string makes substring throw
	        // StringIndexOutOfBoundsException. Non-hex digits give null.
	        r = Integer.valueOf(hexColour.substring(1, 3), 16);
	        g = Integer.valueOf(hexColour.substring(3, 5), 16);
	        b = Integer.valueOf(hexColour.substring(5, 7), 16);
        } catch (NumberFormatException exception) {
        	return null;
        }
	    return Color.rgb(r, g, b);
    }
	
	/**
	 * Convert RGB Color to hex number.
	 * @param Colour
	 * @return Hex number
	 */
	public static String rgb_2_hex(final Color colour) {
		// Components are scaled by 255 and truncated, not rounded, so 0.5 gives 127 (7F). Opacity
		// is dropped.
		int r = (int) (255*colour.getRed());
		int g = (int) (255*colour.getGreen());
		int b = (int) (255*colour.getBlue());
		String hex = String.format("#%02X%02X%02X", r, g, b);
	    return hex;
	 }
	
	/**
	 * Get the complementary colour of the given colour in RGB format.
	 * In computing you might need to determine a complementary (opposite) colour to a given colour.
	 * For example, in photoshop if you have a Red colour, its complementary colour would be Cyan. To find a complementary colour you need to calculate it. You basically have to inverse colour positions in a colour spectrum (a circle). Unlike photoshop, which has a 0 to 1 (0% to 100%) scheme of things, computers rely on hexadecimal system. Hexadecimal system starts from decimal 0 and ends with decimal 255. Simply put, to find a complementary colour a given colour can be subtracted from 255.
		For example, given this #C0E1B3 (decimal: R192 G225 B179) we will subtract RGB colours from 255:
		255 - 192 = 63
		255 - 225 = 30
		255 - 179 = 76
		Complementary colour for #C0E1B3 would be #3F1E4C (decimal: R63 G30 B76)
	 * @param colour
	 * @return
	 */
	public static Color complementaryColour(final Color colour) {
		// This uses the same truncation as rgb_2_hex. Color.rgb returns a fully opaque colour
		// whatever the input's opacity.
		int cc_r = 255 - (int) (255*colour.getRed());
		int cc_g = 255 - (int) (255*colour.getGreen());
		int cc_b = 255 - (int) (255*colour.getBlue());
		Color cc = Color.rgb(cc_r, cc_g, cc_b);
		return cc;
	}
	
	/**
	 * Get the contrast colour of the given colour in hex format.
	 * If the colour's value, read as a hex number, is above 0x7fffff (half of 0xffffff) then use black; else use white.
	 * @param hexColour input colour in hexadecimal format
	 * @return the contrast colour.
	 */
	public static Color contrastColour50(String hexColour) {
		//Convert hex to dec
		String hStr = hexColour.replace("#", "");
		// convert hex string to int
		int hI = Integer.parseInt(hStr, 16);
		    // check threshold
		if (hI > 0x7fffff) {
			// The whole 24-bit value is compared, so the red byte dominates: #800000 gives black
			// and #7FFFFF gives white.
			return Color.BLACK;
		}else {
			return Color.WHITE;
		}
    }
	
	
	/**
	 * Get the contrast colour of the given colour in hex format
	 * The basis for the method is if the Y of the colour in the YIQ colour space is at or above 128 then use black; else use white.
	 * @param hexColour input colour in hexadecimal format
	 * @return the contrast colour.
	 */
	public static Color contrastColourYIQ(String hexColour) {
		// Requires "#RRGGBB". The luma weights sum to 1000, so the integer division keeps yiq in
		// 0..255. #808080 gives 128 and black; #7F7F7F gives 127 and white.
		int r = Integer.valueOf(hexColour.substring(1, 3), 16);
        int g = Integer.valueOf(hexColour.substring(3, 5), 16);
        int b = Integer.valueOf(hexColour.substring(5, 7), 16);
		//Convert to YIQ
		int yiq = ((r * 299) + (g * 587) + (b * 114)) / 1000;
		// check threshold
		if (yiq >= 0x80){
			return Color.BLACK;
		}else {
			return Color.WHITE;
		}
    }
	
	/**
	 * Returns the linear interpolation of <code>v0</code> and <code>v1</code> ... return v0 + t(v1-v0).
	 * @param v0 value 1
	 * @param v1 value 2
	 * @param t parametric value in the range 0.0 to 1.0
	 * @return the linear interpolation of <code>v0</code> and <code>v1</code> ... return v0 + t(v1-v0).
	 */
	public static double lerp(final double v0, final double v1, final double t) {
		// Values of t outside [0,1] extrapolate: lerp(2, 6, 1.5) is 8.
		return v0+t*(v1-v0);
	}
	
	/**
	 * Returns the parametric value <code>t</code>, clamped to [0,1] if <code>clamp_t==true</code>, for
	 * v=v0+(v1-v0)t, ie the parametric interpolation of <code>v</code>, lying between <code>v0</code> and
	 * <code>v1</code>, to the interval [0,1].
	 * <p>
	 * t=(v-v0)/(v1-v0)
	 * <p>
	 * NB: do NOT clamp <code>t</code> if you plan to interpolate by varying <code>v1</code> and/or <code>v0</code>.   	 
	 * <p>
	 * For example, the following will have v interpolate down to around elipseMidBackTopY/2 as t goes to 1.0 
	 * 		double vBacktopY = elipseMidBackTopY/(1+1*(1-t)); 
	 * 		double v = elipseMidTopY+(vBackTopY-elipseMidTopY)*t;
	 * Whereas the following will have v interpolate down to elipseMidBackTopY as t goes to 1.0
	 * 		double v = elipseMidTopY+(elipseMidBackTopY-elipseMidTopY)*t;
	 * @param v0 value 1
	 * @param v1 value 2
	 * @param v 
	 * @param clamp_t if true clamp <code>t</code> to [0,1], otherwise do not clamp.  
	 * @return
	 */	
	public static double parametric_t(final double v0, final double v1, final double v, final boolean clamp_t) {
		double t;
		// When v0 and v1 are within 1E-6 of each other, the division is avoided and t is fixed at
		// 1 whatever v is. Otherwise v0=2, v1=6, v=3 gives 0.25, and v=8 gives 1.5 unless clamped.
		if(Math.abs(v1-v0)<1E-6) {	
			t = 1;
		} else {
			t = (v-v0)/(v1-v0);
		}
		if(clamp_t) {
			t=clamp(t, 0, 1);
		}
		return t;
	}
	
	
	/**
	 * Returns the remainder <code>x % n</code>.
	 * @param x
	 * @param n
	 * @return
	 * @throws IllegalArgumentException if <code>n</code> is (near) zero
	 */
	public static double mod(final double x, final double n) throws IllegalArgumentException {
		if(Math.abs(n)<1E-6) {
			throw new IllegalArgumentException("mod(...,n,...); n=0");
		}
		// Java's % on doubles keeps the sign of x, so mod(-5.5, 2) is -1.5.
		return x%n;
	}
	
    /**
     * Returns the absolute fractional part of a number.
     * @param n
     * @return
     */
	public static double fractionalPart(final double n) {
		// Math.abs makes the result non-negative, so -2.75 gives 0.75. NaN or infinite n gives
		// NaN.
		return Math.abs(mod(n,1));
	}
	
	/**
	 * Formats a number as a string printed to `numberDecimalPlaces' decimal place.
	 * @param number number that is to be formatted to N decimal places
	 * @param numberDecimalPlaces number of digits to the right of the decimal point to be displayed while formatting the input number. Numbers will round correctly. 
	 * @return a string of the number with numberDecimalPlaces decimal places.
	 */
	public static String toNDecimalPlaces(final double number, final int numberDecimalPlaces) {
		// numberDecimalPlaces must not be negative, or the array allocation throws
		// NegativeArraySizeException.
		char[] chars = new char[numberDecimalPlaces];
		Arrays.fill(chars, '0');
		String digits = new String(chars);
		String pattern = "0."+digits; //number is to numberDecimalPlaces decimal places.
		// DecimalFormat rounds half-even with the default locale's symbols, so 0.125 at 2 places
		// gives "0.12".
		DecimalFormat df = new DecimalFormat(pattern);
		String numberFormatted  = df.format(number);
		return numberFormatted;
	}

	/**
	 * Number of lines in the given file.
	 * @param file of interest.
	 * @return number of lines in the file.
	 */
	public static int numberLinesInFile(final File file) {
		int lines = 0;
        // A read error stops the count and returns the lines counted so far, so an unreadable file
        // reports 0. A last line without a terminator still counts.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (reader.readLine() != null) {
            	lines++;
            }
        } catch (IOException exception) {
             exception.printStackTrace();
        }
        return lines;
	}
	
	/**
	 * Returns the contents of the file as a String, with the line endings indicated by the characters '\n' regardless of operating system.
	 * @param file
	 * @return the file contents, or null if the file cannot be read.
	 */
	public static String fileToString(final File file) {
        Path filePath = file.toPath();
        StringBuilder contentBuilder = new StringBuilder();
        try (Stream<String> stream = Files.lines(filePath, StandardCharsets.UTF_8)){
        	// Every line, including the last, gets a "\n", so a file with no final newline gains
        	// one. An empty file gives "".
        	stream.forEach(s -> contentBuilder.append(s).append("\n"));
        } catch (IOException exception) {
            return null;
        }
        String fileContent = contentBuilder.toString();
        return fileContent;
	}
	

	/**
	 * Return minimum and maximum of array values.
	 * @param array
	 * @return a <code>double</code> array containing minimum value and maximum value.
	 */
	public static double[] min_max(double[] array) {
	    // An empty array returns {Double.MAX_VALUE, -Double.MAX_VALUE}. NaN fails every
	    // comparison, so NaN entries never become min or max.
	    double min                  = Double.MAX_VALUE;
	    double max                  = -Double.MAX_VALUE;
	    for (int i = 0; i < array.length; i++) {
	        if(array[i]<min) {
	        	min=array[i];
	        }
	        if(array[i]>max) {
	        	max=array[i];
	        }
	    }
	    return new double[] {min,max};
	}
	
	/**
	 * Return the identity hash code of the object.
	 * @param object - a reference to the object
	 * @return the identity hash code of the object as a hexadecimal <code>String</code>.
	 */
	public static String objectReference(final Object object) {
		// Identity hash codes are not guaranteed unique, so two live objects can produce the same
		// string.
		return Integer.toHexString(System.identityHashCode(object));
	}

	/**
	 * Count the number of occurrences of character <code>ch</code> in the input <code>string</code>.
	 * @param string 
	 * @param ch
	 * @return the number of times ch occurs in string.
	 */
	public static int numberOccurrencesOf(String string, char ch) {
		   int count = 0;
		   for (int i=0; i < string.length(); i++) {
		       if (string.charAt(i) == ch) {
		    	   count++;
		       }
		   }
		   return count;
	}
	
	
	/**
	 * Replace the substring in the input string, returning a new string. The following relationship holds: string.length() = string_original.length() + newSubString.length() - (endIndex - startIndex). 
	 * @param string
	 * @param startIndex inclusive
	 * @param endIndex exclusive
	 * @param newSubstring
	 */
	public static String replaceSubstring(String string, int startIndex, int endIndex, String newSubstring){
		// Requires 0 <= startIndex <= string.length() and 0 <= endIndex <= string.length(). If
		// startIndex exceeds endIndex, the characters between them appear twice: "abcdef" with 4,
		// 2, "X" gives "abcdXcdef".
		String left  = string.substring(0, startIndex);
		String right = string.substring(endIndex); //by definition will return to the end of the string
		String s	 = left+newSubstring+right;
		return s;
	}
	
	/**
	 * Are all values of the input array distinct?
	 * @param values
	 * @return true if all values are distinct; false otherwise.
	 */
	public static boolean isAllValuesDistinct(long[] values) {
		List<Long> valuesList = Arrays.stream(values).boxed().collect(Collectors.toList());
		Set<Long>  set   	  = new HashSet<Long>(valuesList);
		// An empty array counts as all distinct.
		boolean sameSizes     = (set.size() == values.length);
		return sameSizes;
	}
	
	/**
	 * Returns a <code>File</code> instance from the given file path, which may contain white spaces.
	 * Quotes are removed, back slashes are turned into forward slashes and spaces are escaped (%20), then a 
	 * <code>file:///</code> <code>URI</code> is built and used to make the <code>File</code> instance. 
	 * @param file
	 * @return A <code>File</code> instance for the given path. Null if unable to successfully create <code>URI</code> from the given input <code>String</code>.
	 */
	public static File fileWithSpaces(final String file) {
		File outputFile;
		try {
			String fileURI = file.replace("\"", "");
			fileURI = fileURI.replace("\\", "/");
			fileURI = "file:///" + fileURI.replaceAll(" ", "%20");
			URI outputURI = new URI(fileURI);
			outputFile = new File(outputURI);
		} catch (URISyntaxException exception) {
			outputFile = null;
		} 
		return outputFile;
	}
	
	public static boolean isValidFilePath(String filePath) {
		File f = new File(filePath);
		try {
			// Valid here only means the path can be canonicalised; the file need not exist. A null
			// path throws from the File constructor.
			f.getCanonicalPath();
		} catch (IOException exception) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns basic statistics of the <code>values</code> array.
	 * @param values
	 * @return the numbers of values, minimum, maximum, average, rms, sum, sumsqs 
	 */
	public static double[] basicStats(double[] values) {
		// The result layout is [count, min, max, mean, rms, sum, sumSqs]. For {3, 4} it is [2, 3,
		// 4, 3.5, 3.5355, 7, 25].
		int numValues = values.length;
		if(numValues==0) {
			// For empty input, min and max are NaN and the other entries are 0.
			return new double[] {0,Double.NaN,Double.NaN,0,0,0,0};
		}
		double count  = (double) numValues;
		double min    = Double.MAX_VALUE;
		double max    = -Double.MAX_VALUE;
		double mean   = 0.0; 
		double rms    = 0.0;
		double sum    = 0.0;
		double sumSqs = 0.0;
	    for ( int i = 0; i < numValues; i++ ) {
	        double value = values[i];
	        // NaN values are skipped by min and max but make mean, rms, sum and sumSqs NaN.
	        if (value < min) {
	        	min = value;
	        }
	        if (values[i] > max) {
	        	max=values[i];
	        }
	        mean += value;
	        rms  += (value*value);
	        sum  += value;
	        sumSqs += (value*value);
	    }
	    mean = mean/ (double) numValues;
	    rms  = rms/ (double) numValues;
	    rms  = Math.sqrt(rms);
	    return new double[] {count, min, max, mean, rms, sum, sumSqs};
	}
	
	public static long count(double[] values) {
		return values.length;
	}
	
	/**
	 * Each accessor here runs the full pass of basicStats, so call basicStats once when several
	 * statistics are needed.
	 */
	public static double min(double[] values) {
		return basicStats(values)[1];
	}
	
	public static double max(double[] values) {
		return basicStats(values)[2];
	}
	
	public static double mean(double[] values) {
		return basicStats(values)[3];
	}
	
	public static double rms(double[] values) {
		return basicStats(values)[4];
	}
	
	public static double sum(double[] values) {
		return basicStats(values)[5];
	}

	public static double sumSqs(double[] values) {
		return basicStats(values)[6];
	}
	
	/**
	 * Add <code>ch</code>s to left side of <code>string</code> until length is <code>length</code>.
	 * @param string
	 * @param length
	 * @param ch
	 * @return padded string left side
	 */	
	public static String padLeft(String string, int length, char ch) {
		if(string.length()>=length) { 
			return string;
		} else {
			StringBuilder sb = new StringBuilder();
	        // Prepends length - string.length() copies of ch, so padLeft("7", 3, '0') gives "007".
	        // Longer inputs are returned without truncation.
	        while (sb.length() < length - string.length()) {
	            sb.append(ch);
	        }
	        sb.append(string);
			return sb.toString();
	    }
	}
	
	/**
	 * Add <code>ch</code>s to right side of <code>string</code> until length is <code>length</code>.
	 * @param string
	 * @param length
	 * @param ch
	 * @return padded string right side
	 */
	public static String padRight(String string, int length, char ch) {
		if(string.length()>=length) { 
			return string;
		} else {
			StringBuilder sb = new StringBuilder(string);
			 for (int i = string.length(); i < length; i++) {
		            sb.append(ch);
		     }
			return sb.toString();
	    }
	}
	
	/*
	 * Formatting a fixed width string 
	 * @param string to be fixed width
	 * @param length new width of string
	 * @param padLeft pad left (true) or right (false)
	 */
	public static String fixedLengthString(final String string, final int length, final boolean padLeft) {
	    String s;
		if(padLeft) {
			// length is spliced into the format string, so it must be at least 1. %s pads but
			// never truncates, and a null string prints as "null".
			s = String.format("%"+length+"s", string);
		} else {
			s = String.format("%-"+length+"s", string);
		}
	    return s;
	}
	
	/** 
	 * Returns a string of <code>length</code> copies of <code>ch</code>.
	 * @param ch fill character
	 * @param length width of string
	 */
	public static String filledString(final char ch, final int length) {
		// length must not be negative, or the allocation throws NegativeArraySizeException.
		char[] chars = new char[length];
		Arrays.fill(chars, ch);
		String s 	 = new String(chars);
	    return s;
	}

	/**Interpolate the indices of <code>array2</code> or <code>j</code> as a function of another array's <code>i</code> indices.
	 * Interpolation is performed with respect to the first array's highest index.
	 * <p>
      * Often an array j with index range 0 to n is required interpolated as a function of another array i's index ranges 0 to a, with a more than n, 
      * and the ranges of the two arrays may be mapped though a simple interpolation method. 
      * Such interpolation methods are needed by video 
      * and image transform functions, whereby an output pixel corresponds to multiple input pixels.  
      * <p>
      * Simply taking the left or right edge of array i's interpolated indices will not work, since the two arrays many not map start or end index together and because 
      * of rounding errors. i's indices may not cover the full range or j's; they may 
      * fill i's index range but don't start at 0 or end at the i's last index.  
      * Ideally she j's to i's should be continuous; however, interpolation will often make the indices split into two or more groups, which makes 
      * the mapping discontinuous. In this case some j's will not be used, some j's will be used once and some may be used more than once.   
	 * @param array1Length
	 * @param array1Index
	 * @param array2Length
	 * @return gives the left and right j array indices for a give i array index 
	 * @throws IllegalArgumentException
	 */
	public static IntIntPair array2IndexRange(int array1Length, int array1Index, int array2Length) throws IllegalArgumentException {
		// Returns an inclusive array2 index range for array1Index. It requires 0 < array1Length <=
		// array2Length and 0 <= array1Index < array1Length, and throws IllegalArgumentException
		// otherwise.
		if(array1Length<=0) {
			throw new IllegalArgumentException("array1Length must be greater than 0");
		}
		if(array2Length<=0) {
			throw new IllegalArgumentException("array2Length must be greater than 0");
		}
		if(array1Index<0) {
			throw new IllegalArgumentException("array1Index must be greater than or equal to 0");
		}
		if(array1Length>array2Length) {
			throw new IllegalArgumentException("array1Length must be less than or equal to array2Length");
		}
		if(array1Index>array1Length-1) {
			throw new IllegalArgumentException("array1Index out of range [0:array1Length-1]");
		}
		if(array1Length==array2Length) { //do not except case array1Length == array2Length, eg if arrays same length but filled differently
			return new IntIntPair(array1Index,array1Index);
		}
		int remainder  = (int) (array2Length % array1Length);
		if(remainder==0) { //thus a division by array1Length is exact; so it's a fixed step size
			// Fixed step: array1Length 4 and array2Length 12 give r = 3, so index 2 maps to [6,8].
			// The last index ends at (array1Length-1)*r + r-1 = array2Length-1, so the clamp below
			// never changes the result.
			int r     = (array2Length/array1Length);
			int ileft = array1Index*r;
			int iright= ileft+(r-1);
			if(iright>(array2Length-1)) {
				iright = array2Length-1; 
			}
			return new IntIntPair(ileft,iright);
		} else { //thus a division by array1Length is  not exact; variable step size
			/**
			 * Are we in the interior of j's range; (1, array1Length-2) or at either the right (array1Length-1) or left edge (0) of the j array? Handle these cases considering rounding and errors specially.
			 */
			/**
			 * Make i range between 0 and array2Length-1 and j range between 0 and array1Length-1. Map j's position in this range; get start and end indices. 
			 */
			Interval iInterval = new Interval(0, array2Length-1);
			// Both intervals end at the last index here. array2IndexRanges ends them at the
			// lengths instead, so the two methods need not return the same pairs for the same
			// inputs.
			Interval jInterval = new Interval(0, array1Length-1); 
			int ileft, iright;
			if(array1Index==0) { 
				/**
				 * Left edge handling.
				 * Map the 0.0 position to the i range; get start corresponding index; an integer.
				 * Map the 1.0 position to the i range; get the next corresponding index; an integer.
				 * Thus the two indices do not overlap, check this and correct if needed.
				 */
				int i     = (int) jInterval.mappedPoint(0,iInterval);
				int i1    = (int) jInterval.mappedPoint(1,iInterval); 
				ileft     = i;
				iright    = i1 - 1; //as i1     = mapped j position for array1Index+1
				// The int casts truncate, so i1-1 can fall below i when mapped points are less
				// than one index apart. The range is then the single index i.
				if(iright<ileft) {
					iright=ileft; 
				}
			} else if(array1Index==(array1Length-1)) {
				/**
				 * Right edge handling.
				 * Map the array1Index position to the i range; get start corresponding index; an integer.
				 * Also ileft must be greater than the previous j's iright: use previous j's iright+1.
				 */
				IntIntPair iPrev  = array2IndexRange(array1Length, array1Index-1, array2Length);
				// The recursive call above goes back one index per level until it reaches index 0.
				// Stack depth and work both grow linearly with array1Index, so asking for every
				// range in turn costs quadratic work.
				int iPrevRight    = (int)iPrev.getQ();
				int i             = (int)jInterval.mappedPoint(array1Length -1,iInterval);
				int i1            = (int)jInterval.mappedPoint(array1Length-2,iInterval); 
				iright    		  = i;
		        ileft             = i1 + 1; //as i1     = mapped j position for array1Index-1
		        // Starting after iPrevRight keeps consecutive ranges from sharing an array2 index.
		        if(!(ileft>iPrevRight)) { //correct this j's ileft against previous j's iright
		        	ileft = iPrevRight+1; 
		        }
		        // If ileft has been pushed past iright, both ends collapse onto iright.
		        if(ileft>iright) {
		        	ileft=iright;
		        }
			} else { //try to get indices in a compact range.
				/**
				 * Interior handling
				 * Check this j's ileft is > previous j's right; thus get needed info; correct if required.
				 */
				IntIntPair iPrev  = array2IndexRange(array1Length, array1Index-1, array2Length);
				int iPrevRight    = (int)iPrev.getQ();
				int i  			  = (int)jInterval.mappedPoint(array1Index,iInterval);
				int i1            = (int)jInterval.mappedPoint(array1Index + 1,iInterval); 
				ileft             = i;
		        iright            = i1 - 1; //as i1     = mapped j position for array1Index+1
		        // This is the same rule as at the right edge: each range starts after the previous
		        // one ends.
		        if(!(ileft>iPrevRight)) {
		        	ileft = iPrevRight+1; 
		        }
		        // Raising iright to ileft keeps a range at least one index wide when the truncated
		        // mapped points are equal or adjacent.
		        if(iright<ileft) {
		        	iright=ileft; //for unusual cases; eg n and m are adjancent
		        }
			}
			return new IntIntPair(ileft,iright);
		}		
	}
	
	/**
	 * Create an array of left and right j array indices for a give i array index.
	 * 
	 * @param arrayjLength
	 * @param arrayiLength
	 * @return gives the left and right j array indices for a give i array index 
	 * @throws IllegalArgumentException
	 */
	public static IntIntPair[] array2IndexRanges(int arrayjLength, int arrayiLength) throws IllegalArgumentException {
		// Returns one inclusive array-i range per j index, built in a single pass without the
		// recursion of array2IndexRange.
		if(arrayjLength<=0) {
			throw new IllegalArgumentException("arrayjLength must be greater than 0");
		}
		if(arrayiLength<=0) {
			throw new IllegalArgumentException("arrayiLength must be greater than 0");
		}
		if(arrayjLength>arrayiLength) {
			throw new IllegalArgumentException("arrayjLength must be less than or equal to arrayiLength");
		}
	    IntIntPair[] array2IndexRanges = new IntIntPair[arrayjLength];

		if(arrayjLength==arrayiLength) { //do not except case arrayjLength == arrayiLength, eg if arrays same length but filled differently
			for(int j=0;j<arrayjLength;j++) {
				array2IndexRanges[j]=new IntIntPair(j,j);
			}
			return array2IndexRanges;
		}
		int remainder  = (int) (arrayiLength % arrayjLength);
		if(remainder==0) { //thus a division by arrayjLength is exact; so it's a fixed step size
			// This is the same fixed-step mapping as array2IndexRange. For example, lengths 4 and
			// 12 give [0,2], [3,5], [6,8], [9,11].
			for(int j=0;j<arrayjLength;j++) {
				int r     = (arrayiLength/arrayjLength);
				int ileft = j*r;
				int iright= ileft+(r-1);
				if(iright>(arrayiLength-1)) {
					iright = arrayiLength-1; 
				}
				IntIntPair pair = new IntIntPair(ileft,iright);
				array2IndexRanges[j]=pair;
			}
			return array2IndexRanges;
		} 
		else { //thus a division by arrayjLength is  not exact; variable step size
				/**
				 * Are we in the interior of j's range; (1, arrayjLength-2) or at either the right (arrayjLength-1) or left edge (0) of the j array? Handle these cases considering rounding and errors specially.
				 */
				/**
				 * Make i range between 0 and n. Map j's position in this range; get start and end indices. 
				 * So if j was of length 4 and i was of length 13 then the i's range would go from 0 to 13 and the j's from 0 to 4. 
				 */
				Interval iInterval = new Interval(0, arrayiLength);
				// The intervals run to the lengths themselves. iright is the truncated mapped
				// point for j+1, which is also the next range's ileft, so neighbouring ranges can
				// share their boundary index.
				Interval jInterval = new Interval(0, arrayjLength); 
				for(int j=0;j<arrayjLength; j++) {
					int ileft, iright;
					double i, i1;
					if(j==0) { 
						/**
						 * Left edge handling.
						 * Map the 0.0 position to the i range; get start corresponding index.
						 * Map the 1.0 position to the i range; get the next corresponding index.
						 */
						i     = jInterval.mappedPoint(0,iInterval);
						i1    = jInterval.mappedPoint(1,iInterval); 
					} else if(j==(arrayjLength-1)) {
						/**
						 * Right edge handling.
						 * Map the j position to the i range; get start corresponding index; the end index is i's last index.
						 */
						i    	  = jInterval.mappedPoint(j,iInterval);
						// The last range always ends at arrayiLength-1, which covers whatever
						// truncation left over.
						i1 		  = arrayiLength-1; 
					}  else { //try to get indices in a compact range.
						/**
						 * Interior handling
						 */
						i  		  = jInterval.mappedPoint(j,iInterval);
						i1        = jInterval.mappedPoint(j + 1,iInterval); 
					}
					ileft     = (int) i;
			        iright    = (int) i1;
					// Keeps iright inside array i whatever the mapped point for j+1 came to.
					if(iright>(arrayiLength-1)) {
						iright = arrayiLength-1; 
					}
					IntIntPair pair = new IntIntPair(ileft,iright);
					array2IndexRanges[j]=pair;
				}
		}
		return array2IndexRanges;		
	}
	
	/**
	 * Convert a list of <code>Double</code>'s to an array of <code>double</code>'s.
	 * @param list
	 * @return
	 */
	public static double[] toDoubleArray(List<Double> list) {
		return list.stream().mapToDouble(Double::doubleValue).toArray();
	}
	
	/**
	 * Convert a list of <code>Strings</code>'s to an array of <code>String</code>'s.
	 * @param list
	 * @return
	 */
	public static String[] toStringArray(List<String> list) {
		return list.stream().toArray(String[]::new);
	}
	
	/**
	 * Return an array without non-finite values e.g <code>NaN</code>, infinity.
	 * <p>
	 * TODO
	 * Maybe also remove values outside N standard deviations of average of last M points?  
	 * @param values
	 * @param numValues how many of the values array are valid?
	 * @return a new array with only finite numbers.
	 */
	public static double[] finiteValues(double[] values, int numValues) {
		List<Double> finiteValuesList = new ArrayList<Double>();
		// Only the first numValues entries are read, so numValues must not exceed values.length.
		// Finite values keep their order.
		for(int i=0;i<numValues;i++) {
			double value = values[i];
			if(Double.isFinite(value)&&!Double.isNaN(value)) {
				finiteValuesList.add(value);
			}
		}
		return toDoubleArray(finiteValuesList);
	}

	/**
	 * Return a human readable file size for a file of <code>fileSizeBytes</code> rounded to numberDecimalPlaces; see {@link #toNDecimalPlaces(double, int)}.
	 * Units are powers of 1000.
	 * @param fileSizeBytes size in bytes
	 * @param numberDecimalPlaces number of decimal places
	 * @return readable file size with at most numberDecimalPlaces decimal places.
	 */
	public static String readableFileSize(long fileSizeBytes, int numberDecimalPlaces) {
	    // Zero and negative sizes both print as "0B".
	    if(fileSizeBytes <= 0) return "0B";
	    double value = (double) fileSizeBytes;
		String u;
	    // Units are decimal powers of 1000. 1536000 bytes at 2 places is 1.536 MB, printed
	    // "1.54MB", and 1000 bytes prints "1kB" after trimming.
	    if(fileSizeBytes < 1000) {
	     	u="B";
	    } else if((fileSizeBytes >= 1000) && (fileSizeBytes < 1E6)) {
	    	value = value/1E3;
	    	u="kB";
	    } else if((fileSizeBytes >= 1E6) && (fileSizeBytes < 1E9)) {
	    	value = value/1E6;
	    	u="MB";
	    } else if((fileSizeBytes >= 1E9) && (fileSizeBytes < 1E12)) {
	    	value = value/1E9;
	    	u="GB";
	    } else if((fileSizeBytes >= 1E12) && (fileSizeBytes < 1E15)) {
	    	value = value/1E12;
	    	u="TB";
	    } else { //(fileSizeBytes >= 1E15)
	    	value = value/1E15;
	    	u="PB";
	    }
	    String v = toNDecimalPlaces(value, numberDecimalPlaces);
	    /**
	     * Remove trailing zero to the right of the decimal point;
	     * search for the decimal point, see if the remaining digits are all 0. 
	     */
	    int decimalIndex = v.indexOf('.');
	    // Only an all-zero fraction is trimmed, so "2.00" becomes "2" while "1.50" stays as is.
	    if(decimalIndex!=-1) {
	    	String digits = v.substring(decimalIndex+1);
	    	boolean isInteger=true;
	    	for(int i=0;i<digits.length();i++) {
	    		if(digits.charAt(i)!='0') {
	    			isInteger=false;
	    			break;
	    		}
	    	}
	    	if(isInteger) { //digits all zeros
	    		v=v.substring(0,decimalIndex);
	    	}
	    }
	    String vu = v+u;
		return vu ;
	}
	
	/**
	 * Recursively get a directory size, i.e. the number of bytes that are in the <tt>dir</tt> directory or its sub-directories.
	 * @param dir
	 * @return the directory size, or -1 if passed in directory is <tt>null</tt> or not a dir.
	 */
	public static long dirSizeBytes(final File dir) {
		if(Objects.isNull(dir) || (!dir.isDirectory())) {
			return -1;
		}
		File[] files = dir.listFiles();
		// listFiles returns null on an I/O error, which is reported as -1, the same as for a
		// non-directory.
		if(files==null) {
			return -1;
	    }
	    long total = 0;
	    int numFiles = files.length;
	    for(int i=0; i<numFiles; i++) {
	        File f = files[i];
	        if(f.isFile()) {
	            total += f.length();
	        } else {
	            total += dirSizeBytes(f);
	        }
	    }
	    return total;
	}		
	
	
	/**
	 * Major Java version.
	 * For example, for version "1.8.0_271" the major is 8, for version "11.3" the major is 11.
	 * @return Major Java version.
	 */
	public static int javaMajorVersion() {
		String version = System.getProperty("java.version");
		return javaMajorVersion(version);
	}
	
	/**
	 * Major Java version.
	 * For example, for version "1.8.0_271" the major is 8, for version "11.3" the major is 11.
	 * @param javaVersionString version String
	 * @return Major Java version.
	 */
	public static int javaMajorVersion(final String javaVersionString) {
		String[] versionElements = javaVersionString.split("\\.");
		int discard = Integer.parseInt(versionElements[0]);
		int version;
		// Versions before 9 use the "1.x" scheme, where the second element is the major; from 9 on
		// it is the first element. "17" has no dots and gives 17. The first element must be plain
		// digits, so "17-ea" makes parseInt throw NumberFormatException.
		if(discard==1) {
			version = Integer.parseInt(versionElements[1]);
		} else {
			version = discard;
		}
		return version;
	}
	
	/**
	 * Case insensitive comparison of two lists of strings, with elements trimmed and in matching order.
	 * @param a
	 * @param b
	 * @return true if List a and b are case insensitive equal, with matching element order.
	 */
	public static boolean stringListEqualsIgnoreCase(final List<String> a, final List<String> b) {
		// Elements are trimmed and lower-cased with the default locale before List.equals, so size
		// and order must match. A null element throws.
		List<String> testA = a.stream().map(String::trim).map(String::toLowerCase).collect(Collectors.toList());
		List<String> testB = b.stream().map(String::trim).map(String::toLowerCase).collect(Collectors.toList());
    	return testA.equals(testB);
	}
	
	/**
	 * Are we in debug mode?
	 * @return true if debugging.
	 */
	public static boolean isDebugMode() {
		// Looks for the JDWP agent among the JVM start-up arguments. The result is true whenever
		// the process was launched with a debug agent, even if no debugger is attached.
		boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("jdwp") >= 0;
		return isDebug;
	}

}
