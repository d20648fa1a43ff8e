/*
 * Writes a table as delimited text: the header line first, then each next line until an empty one
 * is returned, to a BufferedWriter or a StringBuilder, with the given terminator after each.
 * Doubles are formatted through one shared pattern.
 */
package csvUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public interface CSVIOif {
	
	public String csvGetHeaderLine(String delim) ;
	public String csvGetNextLine();
	public void csvTidyUp();

	default public void csvSaveToFile (BufferedWriter out, String delim, String lineTerminator  ) throws IOException {
		String line = this.csvGetHeaderLine(delim);
		String endOfLineChars = lineTerminator;
		// An empty line ends output, so an empty header writes nothing.
		while (!line.isEmpty()) {
			out.write(line);
			out.write(endOfLineChars);
			line = this.csvGetNextLine();
		}
	}

	default public void csvSaveToStringBuilder (StringBuilder sb, String delim, String lineTerminator  )   {
		String line = this.csvGetHeaderLine(delim);
		String endOfLineChars = lineTerminator;
		while (!line.isEmpty()) {
			sb.append(line + endOfLineChars);
			line = this.csvGetNextLine();
		}
	}

	/**
	 * Up to six decimals, trailing zeros dropped, with the root locale's decimal point: 2.50 gives
	 * "2.5", 1.0 gives "1".
	 */
	public final static DecimalFormat defaulFormat = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
	
	default public String toCSVString(double d) {
		return CSVIOif.toCSVStringStatic(d);
	}

	public static String toCSVStringStatic(double d) {
		// NaN and infinities give an empty string.
		if (Double.isFinite(d))
			return defaulFormat.format(d);
			
		return "";
	}
}
