package src.com.quarch.utils;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * a class to provide functions for dealing with time
 * 
 * time internally is held as a value and a time unit
 * 
 */
public final class TimeUnit {

	// level of abstraction to the ValueUnit class
	private ValueUnit valueUnit;

	// level of abstraction to the UnitConverter class
	private UnitConverter unitConverter;

	/**
	 * enumerates the time unit types nS - nano-seconds uS - micro-seconds mS -
	 * milli-seconds S - seconds
	 */
	public static enum TimeUnits {
		NANOSECONDS("nS"), MICROSECONDS("uS"), MILLISECONDS("mS"), SECONDS("S");

		private String unit;

		private TimeUnits(String unit) {
			this.unit = unit;
		}

		/**
		 * @return the string representation of the class
		 */
		public String getUnit() {
			return unit;
		}

		/**
		 * returns a valid TimeUnits enum from a string check for string that
		 * relate to the various units of time do not want to convert, or be
		 * required to accept the mu character for micro in the code and on
		 * command line micro = us or \u00B5s if string not set, or does not
		 * relate to time set default unit as SECONDS
		 **/
		public static TimeUnits makeTimeUnits(String unit) {
			// A null unit throws NullPointerException here; matching ignores case, and any other
			// string, including empty, yields SECONDS.
			String unitLower = unit.toLowerCase();

			TimeUnits tu;
			if (unitLower.equals("ns")) {
				tu = NANOSECONDS;
			} else if (unitLower.equals("us") || unitLower.equals(US.toLowerCase())) {
				tu = MICROSECONDS;
			} else if (unitLower.equals("ms")) {
				tu = MILLISECONDS;
			} else {
				tu = SECONDS;
			}
			return tu;
		}
	}

	public TimeUnit(double time, String unit) {
		this.valueUnit = new ValueUnit(time, unit);
		this.unitConverter = new UnitConverter(unit);
	}

	/**
	 * constructor
	 * 
	 * @param time
	 *            time interval
	 * @param unit
	 *            the time unit S, mS, uS, nS
	 **/
	public TimeUnit(double time, UnitConverter.Unit unit) throws IllegalArgumentException {
		// The converter is built first because isTime is called on it; if the check fails the
		// constructor throws before valueUnit is set.
		this.unitConverter = new UnitConverter(unit);

		if (!unitConverter.isTime(unit)) {
			throw new IllegalArgumentException("unit is not a time unit");
		}

		this.valueUnit = new ValueUnit(time, unit);

	}

	/**
	 * constructor
	 * 
	 * @param timeUnit
	 *            a value and time unit E.g. 1S 1mS 1uS 1nS
	 * @throws IllegalArgumentException
	 *             exception raised if value number of illegal format or time
	 *             units are not valid
	 */
	public TimeUnit(String timeUnit) throws IllegalArgumentException {

		String time = UnitConverter.removeUnits(timeUnit);
		String units = UnitConverter.removeNumber(timeUnit);

		double timeValue;
		try {
			// Parsing comes before the unit check, so a bad number is reported even when the unit
			// is also bad; NumberFormatException is rethrown as IllegalArgumentException so
			// callers catch one type.
			timeValue = Double.parseDouble(time);
		} catch (NumberFormatException exception) {
			throw new IllegalArgumentException("Invalid time value specified");
		}

		UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(units);

		this.unitConverter = new UnitConverter(unit);

		if (!unitConverter.isTime(unit)) {
			throw new IllegalArgumentException("Invalid time unit specified");
		}

		this.valueUnit = new ValueUnit(timeValue, unit);

	}

	/**
	 * constructor create a time with value 1 and unit nS, uS, mS or S
	 * 
	 * @param timeUnits
	 *            enum Time Units (NANOSECONDS, MICROSECONDS, MILLISECONDS,
	 *            SECONDS)
	 */
	public TimeUnit(TimeUnits timeUnits) {
		// A null argument falls through to the else branch and gives 1 S.
		if (timeUnits == TimeUnits.NANOSECONDS) {
			this.valueUnit = new ValueUnit(1.0, "nS");
			this.unitConverter = new UnitConverter("nS");
		} else if (timeUnits == TimeUnits.MICROSECONDS) {
			this.valueUnit = new ValueUnit(1.0, "uS");
			this.unitConverter = new UnitConverter("uS");
		} else if (timeUnits == TimeUnits.MILLISECONDS) {
			this.valueUnit = new ValueUnit(1.0, "mS");
			this.unitConverter = new UnitConverter("mS");
		} else {
			this.valueUnit = new ValueUnit(1.0, "S");
			this.unitConverter = new UnitConverter("S");
		}
	}

	/**
	 * return the time as a double
	 * 
	 * @return a double representing the time
	 */
	public double getTime() {
		return this.valueUnit.getValue();
	}

	/**
	 * set the value of the time
	 * 
	 * @param time
	 *            as a double
	 */
	public void setTime(double time) {
		this.valueUnit.setValue(time);
	}

	/**
	 * return enumerated Unit type: nS, uS, mS , S
	 */
	public UnitConverter.Unit getUnit() {
		return this.valueUnit.getUnit();
	}

	/**
	 * set the time unit by passing in an enumerated Unit
	 */
	public void setUnit(UnitConverter.Unit unit) {

		// The value's unit and the converter's base unit must be changed together to stay in step.
		this.valueUnit.setUnit(unit);

		// also set the base unit of the unit converter
		this.unitConverter.setBaseUnit(unit);
	}

	/**
	 * set the time unit by passing in a string
	 * 
	 * @param unit
	 *            a string representing the time unit either s mS uS nS or S mS
	 *            uS nS
	 * @throws IllegalArgumentException
	 *             invalid unit type
	 */
	public void setUnit(String unit) throws IllegalArgumentException {

		UnitConverter uc = new UnitConverter(unit);

		// The unit is validated before either field is changed, so on failure this object keeps
		// its old unit.
		if (!uc.isTime(UnitConverter.Unit.makeUnit(unit))) {
			throw new IllegalArgumentException("unit is not a time unit");
		}

		this.valueUnit.setUnit(UnitConverter.Unit.makeUnit(unit));

		// also set the base unit of the unit converter
		this.unitConverter.setBaseUnit(UnitConverter.Unit.makeUnit(unit));
	}

	/**
	 * return the enumerated time unit (TimeUnits) of this time
	 */
	public TimeUnits getTimeUnits() {

		TimeUnits tu;

		if (this.valueUnit.getUnit().is_nS()) {
			tu = TimeUnits.NANOSECONDS;
		} else if (this.valueUnit.getUnit().is_uS()) {
			tu = TimeUnits.MICROSECONDS;
		} else if (this.valueUnit.getUnit().is_mS()) {
			tu = TimeUnits.MILLISECONDS;
		} else {
			tu = TimeUnits.SECONDS;
		}

		return tu;
	}

	/**
	 * get the number of decimal places used when formatting the Value 0 = 123
	 * 1 = 123.4 2 = 123.45 3 = 123.456
	 * 
	 * @return an int representing the number of decimal places
	 */
	public int getNumberDecimalPlaces() {

		return this.valueUnit.getNumberDecimalPlaces();
	}

	/**
	 * set the number of decimal places used when formatting the Value
	 * 
	 * @param numberDecimalPlaces
	 *            0 = 123 1 = 123.4 2 = 123.45 3 = 123.456
	 * @throws IllegalArgumentException
	 *             invalid number specified
	 */
	public void setNumberDecimalPlaces(int numberDecimalPlaces) throws IllegalArgumentException {

		if (numberDecimalPlaces < 0 || numberDecimalPlaces > 3) {
			throw new IllegalArgumentException("numberDecimalPlaces range [0:3]");
		}

		this.valueUnit.setNumberDecimalPlaces(numberDecimalPlaces);
	}

	/**
	 * get the order of the UnitConverter multiplier
	 * 
	 * @return int signifying magnitude relative to the base nS 1000^2 = 1000000
	 */
	public int muliplierRelativeToNS() {
		return valueUnit.muliplierRelativeToNS();
	}

	/**
	 * same as muliplierRelativeToNS: get the order of the UnitConverter
	 * multiplier
	 * 
	 * @return int signifying magnitude relative to the base nS 1000^2 = 1000000
	 */
	public int orderRelativeToNS() {
		return (muliplierRelativeToNS());
	}

	/*
	 * get the formatted value as a string
	 */
	public String formattedTime() {
		return valueUnit.formattedValue();

	}

	/*
	 * get the formatted value and units as a string
	 */
	public String formattedTimeUnit() {
		return this.valueUnit.formattedValueUnit();
	}

	/**
	 * get the unit notation as a string "s" if unit value is in S, "mS" if unit
	 * value is in mS etc
	 * 
	 * @return string representing the unit type
	 */
	public String formattedUnit() {
		return this.valueUnit.formattedUnit();
	}

	/**
	 * return the time as nanoseconds as a long
	 * 
	 * @return long of time in nS
	 */
	public long to_nS() {

		// -1 is returned only when the unit is none of nS, uS, mS or S.
		long time_nS = -1;

		if (valueUnit.getUnit().is_nS()) {
			// The long cast drops any fraction of a nanosecond, truncating toward zero: 2.7 nS
			// gives 2.
			time_nS = (long) valueUnit.getValue();
		} else if (valueUnit.getUnit().is_uS()) {
			time_nS = (long) (1000 * valueUnit.getValue());
		} else if (valueUnit.getUnit().is_mS()) {
			time_nS = (long) (1000 * 1000 * valueUnit.getValue());
		} else if (valueUnit.getUnit().is_S()) {
			// 1000 * 1000 * 1000 is 1e9 and still fits an int; the product is a double, e.g. 1.5 S
			// gives 1500000000 nS. The cast clamps at Long.MAX_VALUE, about 292 years.
			time_nS = (long) (1000 * 1000 * 1000 * valueUnit.getValue());
		}
		return time_nS;
	}

	/**
	 * return the time as microseconds as a long
	 * 
	 * @return long of time in uS
	 */
	public long to_uS() {
		// Long division truncates toward zero: 1999 nS gives 1 uS, and the -1 marker gives 0.
		return this.to_nS() / 1000;
	}

	/**
	 * return the time as milliseconds as a long
	 * 
	 * @return long of time in mS
	 */
	public long to_mS() {
		return this.to_nS() / (1000 * 1000);
	}

	/**
	 * return the time as seconds as a long
	 * 
	 * @return long of time in S
	 */
	public long to_S() {
		return this.to_nS() / (1000 * 1000 * 1000);
	}

	/**
	 * convert time to a TimeHMS object see TimeHMS class
	 * 
	 * @return TimeHMS object
	 */
	public TimeHMS toHMS() {
		// Sub-second parts are dropped before building the HMS value: 2.9 S becomes 2 S.
		long time_S = this.to_S();
		TimeHMS timeHMS = new TimeHMS(time_S, TimeUnits.SECONDS);
		return timeHMS;
	}

	/**
	 * get the time in nanoseconds returns boolean checks to see if this time is
	 * less than the passed in time
	 * 
	 * @param timeUnit
	 *            time for comparison
	 * @return boolean {@code true} or {@code false}
	 */
	public boolean lt(TimeUnit timeUnit) {
		long this_nS = this.to_nS();
		long arg_nS = timeUnit.to_nS();
		return this_nS < arg_nS;
	}

	/**
	 * get the time in nanoseconds returns boolean checks to see if this time is
	 * greater than the passed in time
	 * 
	 * @param timeUnit
	 *            time for comparison
	 * @return boolean {@code true} or {@code false}
	 */
	public boolean gt(TimeUnit timeUnit) {
		long this_nS = this.to_nS();
		long arg_nS = timeUnit.to_nS();
		return this_nS > arg_nS;
	}

	/**
	 * get the time in nanoseconds returns boolean checks to see if this time is
	 * equal to the passed in time
	 * 
	 * @param timeUnit
	 *            time for comparison
	 * @return boolean {@code true} or {@code false}
	 */
	public boolean eq(TimeUnit timeUnit) {
		// Equality is tested on truncated whole nanoseconds, so 0.4 nS and 0 nS are equal; lt and
		// gt use the same truncation.
		long this_nS = this.to_nS();
		long arg_nS = timeUnit.to_nS();
		return this_nS == arg_nS;
	}

	/**
	 * returns boolean checks to see if this time is not equal to the passed in
	 * time
	 * 
	 * @param timeUnit
	 *            time for comparison
	 * @return boolean {@code true} or {@code false}
	 */
	public boolean neq(TimeUnit timeUnit) {
		return !eq(timeUnit);
	}

	/**
	 * returns a string of the time as a nice ASCII string
	 * 
	 * @param value
	 *            long representing the time
	 * @param units
	 *            string representing the units
	 * @return string nice ASCII readable time representation
	 */
	public static String timeHumanReadable(long value, String units) {
		return ValueUnit.humanReadable(value, units);
	}

	/**
	 * return hours mins and secs as nano seconds
	 * 
	 * @param hrs
	 *            input hours
	 * @param mins
	 *            input miniutes
	 * @param secs
	 *            input secs
	 * @return nS of the input
	 */
	public static long hours_mins_secs_to_nS(int hrs, int mins, int secs) {
		long nS = 0;

		// hrs * 60 * 60 is an int product before it is widened to double, so it stays exact only
		// while it fits an int; += narrows each double sum back to long. Example: 1, 1, 1 gives
		// 3661000000000 nS.
		nS += (hrs * 60 * 60 * 1E9);
		nS += (mins * 60 * 1E9);
		nS += (secs * 1E9);

		return nS;
	}

	/**
	 * truncates a date to the start of the day
	 * 
	 * @param date
	 *            input date
	 * @return Date truncated to the day start
	 */
	public static Date atStartOfDay(Date date) {
		LocalDateTime localDateTime = dateToLocalDateTime(date);
		// LocalTime.MIN sets the time to 00:00 on the same local date.
		LocalDateTime startOfDay = localDateTime.with(LocalTime.MIN);
		return localDateTimeToDate(startOfDay);
	}

	/**
	 * truncates a date to the end of the day
	 * 
	 * @param date
	 *            input date
	 * @return Date truncated to the day end
	 */
	public static Date atEndOfDay(Date date) {
		LocalDateTime localDateTime = dateToLocalDateTime(date);
		// LocalTime.MAX is 23:59:59.999999999; Date keeps only milliseconds, so the result is
		// 23:59:59.999.
		LocalDateTime endOfDay = localDateTime.with(LocalTime.MAX);
		return localDateTimeToDate(endOfDay);
	}

	private static LocalDateTime dateToLocalDateTime(Date date) {
		// Day boundaries follow the JVM default time zone, so the same Date can give a different
		// result on another host.
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	private static Date localDateTimeToDate(LocalDateTime localDateTime) {
		// A local time inside a daylight-saving gap is shifted forward by the gap length by
		// atZone.
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}
	
	// time unit strings for seconds and micro-seconds
	public static final String S = "s";
	/**
	 * The micro sign is written as an escape so the source file encoding does not alter it.
	 */
	public static final String US = "\u00B5s";

}
