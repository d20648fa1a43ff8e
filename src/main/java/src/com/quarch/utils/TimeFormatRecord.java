/*
 * Turns a range of record numbers into x-axis label strings, either as plain numbers followed by a
 * unit or as hh:mm:ss text. Each instance keeps its own time unit and min/max record numbers,
 * which setValues sets together. The time base, axis mode, HH:MM:SS flag, precision and number
 * format live in a TimeFormatRecordOptions object that other records may share, so an option
 * changed through one record is seen by every record holding the same object. getFormattedStrings,
 * getMidpointString and recNoToCorrespondingTimeString turn record numbers into nanoseconds with
 * the time base, then pass them to getCorrespondingTimeString, which chooses between HH:MM:SS and
 * unit formatting. getFormattedStrings returns null until setValues has supplied a time unit.
 */
package src.com.quarch.utils;

import telvaLio.XAxisModes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

public final class TimeFormatRecord implements IFTimeFormatRecordOptions, IFTimeFormatRecordStrings {

	/**
	 * Options object passed in by the constructor and possibly shared; every option setter and
	 * getter here reads or writes it rather than keeping a copy.
	 */
	private TimeFormatRecordOptions timeFormatRecordOptions;

	private TimeUnit timeUnits;
	/**
	 * Record range being labelled, written only through setValues.
	 */
	private long minRecNo, maxRecNo;

	// TODO: check accuracy
	static final long constnS_secs  = 1_000_000_000;
	/**
	 * Nanoseconds per minute, hour and day, matching the seconds constant above; toHHMMSS divides
	 * by them from largest to smallest.
	 */
	static final long constnS_mins  = 60_000_000_000L;
	static final long constnS_hours = 3_600_000_000_000L;
	static final long constnS_Days  = 86_400_000_000_000L;

	public TimeFormatRecord(TimeFormatRecordOptions timeFormatRecordOptions) {
		this.timeFormatRecordOptions = timeFormatRecordOptions;
	}

	public String format(long value) {
		return null;
	}

	@Override
	public void setTimeBase_nS(long timeBase_nS) {
		timeFormatRecordOptions.setTimeBase_nS(timeBase_nS);
	}

	
	/**
	 * Wraps the enum in a new TimeUnit on each call, so the unit and the range always change
	 * together.
	 */
	public void setValues(TimeUnit.TimeUnits timeUnits, long minRecNo, long maxRecNo) {
		setTimeUnits(new TimeUnit(timeUnits));
		setMinRecNo(minRecNo);
		setMaxRecNo(maxRecNo);
	}
	
	// TODO: TIME property needs updating after change

	public void setDisplayMode(XAxisModes xAxisMode) {
		timeFormatRecordOptions.setxAxisMode(xAxisMode);
	}

	/**
	 * The HH:MM:SS flag is checked first, so it yields "HMS" even in COUNT mode; otherwise COUNT
	 * gives "Rec#", and the other modes give the unit name, or "N.A." before setValues has run.
	 */
	public String getUnitsString() {
		if (isUseHHMMSS()) {
			return "HMS";
		} if (getxAxisMode() == XAxisModes.COUNT) {
			return "Rec#";
		} else {
			if (getTimeUnits() == null)
				return "N.A.";
			else
				return getTimeUnits().getUnit().toString();
		}
	}
	
	public int getDecimalPrecision() {
		return timeFormatRecordOptions.getDecimalPrecision();
	}
	

	public XAxisModes getxAxisMode() {
		return timeFormatRecordOptions.getxAxisMode();
	}

	public void setxAxisMode(XAxisModes xAxisMode) {
		timeFormatRecordOptions.setxAxisMode(xAxisMode);
	}

	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return timeFormatRecordOptions.getxAxisModeProperty();
	}

	public boolean isUseHHMMSS() {
		return timeFormatRecordOptions.isUseHHMMSS();
	}
	public void setUseHHMMSS(boolean useHHMMSS) {
		timeFormatRecordOptions.setUseHHMMSS(useHHMMSS);
	}
	public BooleanProperty getUseHHMMSSProperty() {
		return timeFormatRecordOptions.getUseHHMMSSProperty();
	}

	@Override
	public void setFractionDigits(int timePrecision) {
		timeFormatRecordOptions.setFractionDigits(timePrecision);
	}

	public String[] getFormattedStrings() {
		return getFormattedStrings(0);
	}

	/**
	 * 	Returns formatted XAxis strings
	 */
	// TODO: lengthly - simplify- combine repeated elements
	// TODO: better error handling
	public String[] getFormattedStrings(long initialTime_nS) { // creates new
																// element for
																// current
																// values
		long timePerCount_nS, minXValue_L, maxXValue_L;
		double minXValue_D, maxXValue_D;
		String[] retVal = null;
		boolean allOkay = true;

		// With no time unit there is nothing to label, so the method returns null before any mode
		// is looked at; callers must treat null as no labels.
		if (this.getTimeUnits() == null)
			return null;

		// Nanoseconds per record, taken from the shared options and defaulting to 1.
		timePerCount_nS = getTimeBase();

		// In HH:MM:SS mode COUNT cannot be shown as a time, so allOkay goes false and null is
		// returned.
		if (timeFormatRecordOptions.isUseHHMMSS()) {
			minXValue_L = 0;
			maxXValue_L = 0;

			switch (getxAxisMode()) {
			case COUNT:
				allOkay = false;
				break;			// not supported in this mode
			case ABSOLUTE:
				// ABSOLUTE adds the caller's start time. For example, with a start of 0, records
				// 10..20 and a 1_000_000 ns base, the result is 10_000_000..20_000_000 ns.
				minXValue_L = initialTime_nS + getMinRecNo() * timePerCount_nS;
				maxXValue_L = initialTime_nS + getMaxRecNo() * timePerCount_nS;
				break;
			case RELATIVE:
				minXValue_L = 0;
				// RELATIVE always starts at zero. With records 10..20 and a 1_000_000 ns base,
				// this gives 0..10_000_000 ns.
				maxXValue_L = (getMaxRecNo() - getMinRecNo()) * timePerCount_nS;
				break;
			default:
				allOkay = false;
				break;
			}

			if (allOkay) {
				// Only the double overload exists, so the long values widen to double here;
				// toHHMMSS casts them back.
				String minXStr = getCorrespondingTimeString(minXValue_L);
				String maxXStr = getCorrespondingTimeString(maxXValue_L);
				retVal = new String[2];
				retVal[0] = minXStr;
				retVal[1] = maxXStr;
			}
		} else {
			
			// In the numeric branch, COUNT passes raw record numbers through, and
			// getCorrespondingTimeString then prints them without dividing.
			minXValue_D = 0;
			maxXValue_D = 0;

			switch (getxAxisMode()) {
			case COUNT:
				minXValue_L = getMinRecNo();
				maxXValue_L = getMaxRecNo();
				minXValue_D = minXValue_L;
				maxXValue_D = maxXValue_L;
				break;
			case ABSOLUTE:
				minXValue_L = initialTime_nS + getMinRecNo() * timePerCount_nS;
				maxXValue_L = initialTime_nS + getMaxRecNo() * timePerCount_nS;
				minXValue_D = minXValue_L;
				maxXValue_D = maxXValue_L;
				break;
			case RELATIVE:
				minXValue_L = 0;
				maxXValue_L = (getMaxRecNo() - getMinRecNo()) * timePerCount_nS;
				minXValue_D = 0;
				maxXValue_D = maxXValue_L;
				break;
			default:
				allOkay = false;
				break;
			}

			if (allOkay) {
				String minXStr = getCorrespondingTimeString(minXValue_D);
				String maxXStr = getCorrespondingTimeString(maxXValue_D);
				// Index 0 holds the minimum label and index 1 the maximum; the array stays null
				// when the mode is unknown.
				retVal = new String[2];
				retVal[0] = minXStr;
				retVal[1] = maxXStr;
			}
		}

		return retVal;
	}

	/**
	 * HH:MM:SS mode truncates the value to whole nanoseconds and uses toHHMMSS. Otherwise the
	 * value is divided by the unit's order relative to nanoseconds and formatted with the shared
	 * NumberFormat, so its fraction digits follow setFractionDigits. The unit name comes last.
	 */
	public String getCorrespondingTimeString(double time_ns) {
		String retVal = "";
		boolean allOkay = true;

		if (timeFormatRecordOptions.isUseHHMMSS()) {
			retVal = toHHMMSS((long) time_ns);
		} else {
			// Read before the mode switch, so a time unit must be set even for COUNT mode.
			String timeUnitsStr = getTimeUnits().getUnit().toString();

			String minMaxXValueModifiedUnits = "";
			long nsRelativeTimebaseOrder = getTimeUnits().orderRelativeToNS();

			switch (getxAxisMode()) {
			case COUNT:
				minMaxXValueModifiedUnits = "RecNo";
				// A divisor of 1 leaves record numbers unscaled, and "RecNo" replaces the unit
				// name.
				nsRelativeTimebaseOrder = 1;	// no division for counts mode
				break;
			case ABSOLUTE:
				minMaxXValueModifiedUnits = timeUnitsStr;
				break;
			case RELATIVE:
				minMaxXValueModifiedUnits = timeUnitsStr;
				break;
			default:
				allOkay = false;
				break;
			}

			// If the mode is unknown, the empty string set above is returned.
			if (allOkay)
				retVal = this.timeFormatRecordOptions.getTimeNumberFormat().format(time_ns / (double) nsRelativeTimebaseOrder) + " " + minMaxXValueModifiedUnits;

		}

		return retVal;
	}

	/**
	 * Builds [Nd ]HH:MM:SS[.fff] from nanoseconds by taking out days, hours, minutes and seconds
	 * in turn. Trace for 3_723_500_000_000 ns: 1 hour gives "01:" with 123_500_000_000 left, 2
	 * minutes give "02:" with 3_500_000_000 left, 3 seconds give "03" with 500_000_000 left. With
	 * precision 1, a ".5" fraction gives "01:02:03.5".
	 */
	private String toHHMMSS(long value_ns) {
		long original_value_ns = value_ns;
		
		StringBuilder sb = new StringBuilder();

		if (value_ns >= constnS_Days) {
			value_ns = reduceAndSB(value_ns, constnS_Days, sb);
			// Days appear only when present, while hours, minutes and seconds always show, padded
			// with "00" when they are zero.
			sb.append("d ");
		}

		if (value_ns >= constnS_hours) {
			value_ns = reduceAndSB(value_ns, constnS_hours, sb);
			sb.append(":");
		} else sb.append("00:");

		if (value_ns >= constnS_mins) {
			value_ns = reduceAndSB(value_ns, constnS_mins, sb);
			sb.append(":");
		} else sb.append("00:");

		// TODO: rounding error when calculating seconds to 'x' decimal places
		if (value_ns >= constnS_secs) {
			value_ns = reduceAndSB(value_ns, constnS_secs, sb);
		} else
			sb.append("00");

		// seconds to fractional places
		if (value_ns != 0 && this.timeFormatRecordOptions.getDecimalPrecision() != 0) {
			// The fraction is taken from the total in seconds; it equals the fraction of the
			// remaining seconds because the removed units are whole seconds.
			double value_s = ((double)original_value_ns)/((double)constnS_secs);	// original len of capture in 's'
			double fractionalS = Utilities.fractionalPart(value_s);
			String factionalStr = Utilities.toNDecimalPlaces(fractionalS, this.timeFormatRecordOptions.getDecimalPrecision());
			int decimalIndex = factionalStr.indexOf(".");
			if (decimalIndex != -1)
			{
				// Only the text from the decimal point on is kept, because the whole seconds are
				// already in the builder.
				String s = factionalStr.substring(decimalIndex);
				sb.append(s);
			}
		}
		
		return sb.toString();
	}

	/**
	 * Appends the quotient padded to two digits and returns the remainder. Quotients of 100 or
	 * more, such as a large day count, print in full.
	 */
	private long reduceAndSB(long value, long constus, StringBuilder sb) {
		int x = (int) (value / constus);
		value -= x * constus;
		if (x < 10)
			sb.append("0");
		sb.append(Integer.toString(x));
		return value;
	}

	@Override
	public String getFormattedTimeString(long time) {
		return null;
	}

	@Override
	public String getFormattedRecNoString(long recdNo) {
		return null;
	}

	/**
	 * In COUNT mode the record number is printed as it is; otherwise it is scaled by the time base
	 * with no start-time offset, so the label is the time since record 0.
	 */
	public String recNoToCorrespondingTimeString(long recNo) {
		if (this.getxAxisMode() == XAxisModes.COUNT)
			return getCorrespondingTimeString(recNo);
		else
			return getCorrespondingTimeString(recNo * getTimeBase());
	}

	private long getTimeBase() {
		return this.timeFormatRecordOptions.getTimeBase_nS();
	}

	public String getMidpointString() {
		// Integer division rounds the midpoint down. For example, with min 3 and max 8, (8 - 3) /
		// 2 + 3 = 5.
		return recNoToCorrespondingTimeString((getMaxRecNo() - getMinRecNo()) / 2 + getMinRecNo());
	}

	private TimeUnit getTimeUnits() {
		return timeUnits;
	}

	private void setTimeUnits(TimeUnit timeUnits) {
		this.timeUnits = timeUnits;
	}

	public long getMinRecNo() {
		return minRecNo;
	}

	private void setMinRecNo(long minRecNo) {
		this.minRecNo = minRecNo;
	}

	public long getMaxRecNo() {
		return maxRecNo;
	}

	private void setMaxRecNo(long maxRecNo) {
		this.maxRecNo = maxRecNo;
	}

}
