package src.com.quarch.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * little class for holding the details of format
 *
 */
public final class UnitsFormatRecord {
	public String units;
	public double divisor;
	public DecimalFormat decimalFormat;
	public final DecimalFormat sciNotation = new DecimalFormat("0.0##E0");
	/**
	 * Read once at class load from the default locale and shared by all instances; a later locale
	 * change is not reflected.
	 */
	public static char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();;

	/**
	 * constructor
	 * 
	 * @param units
	 *            string with units
	 * @param divisor
	 *            double e.g. value of 100 pF then divisor = 1e-12
	 * @param formatString
	 *            string format output e.g. "####0.0##" gives up to 3 decimal
	 *            places
	 */
	public UnitsFormatRecord(String units, double divisor, String formatString) {
		this.units = units;
		this.divisor = divisor;
		this.decimalFormat = new DecimalFormat(formatString);
	}

	/**
	 * format the value by applying the divisor and the decimal format
	 * 
	 * @param value
	 *            initial value
	 * @return formatted string
	 */
	public String format(double value) {
		// E.g. 100 pF is formatted from a value of 1e-10 with divisor 1e-12.
		double d = value / this.divisor;
		String retVal = this.decimalFormat.format(d);

		// a non-zero value that rounds to zero is shown in scientific notation
		if (d != 0) {
			// Checks for any nonzero digit: with pattern "0.0##", 0.00001 formats as "0.0", so it
			// is shown as "1.0E-5" instead.
			if (!retVal.matches(".*[1-9].*")) {
				retVal = this.sciNotation.format(d);
			}
		}
		return (retVal);

	}

	/**
	 * get decimal format string, e.g. "####0.0##"
	 * 
	 * @return formatString
	 */
	public String getDecimalFormat() {
		return this.decimalFormat.toPattern();
	}

	/**
	 * set decimal format string, e.g. "####0.0##"
	 * 
	 * @param newFormatString
	 */
	public void setDecimalFormat(String newFormatString) {
		this.decimalFormat.applyPattern(newFormatString);

	}

}
