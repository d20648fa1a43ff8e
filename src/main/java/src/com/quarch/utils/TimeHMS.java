/*
 * Wraps a java.time.Duration built from a count in a named unit, from hours/minutes/seconds, or
 * from text such as "1d02:03:04.5", and converts it back to nS, uS, mS, S or hh:mm:ss text. Parsed
 * text keeps only microsecond resolution. A unit the constructors do not recognise leaves the
 * duration null. isHMS is a static check that text has the three-field h:m:s shape.
 */
package src.com.quarch.utils;

import java.time.Duration;

public class TimeHMS {
	private Duration duration;

	public TimeHMS(long time, TimeUnit.TimeUnits timeUnits) {
		if (timeUnits == TimeUnit.TimeUnits.NANOSECONDS)
			duration = Duration.ofNanos(time);
		else if (timeUnits == TimeUnit.TimeUnits.MICROSECONDS)
			duration = Duration.ofNanos(1000L * time);
		else if (timeUnits == TimeUnit.TimeUnits.MILLISECONDS)
			duration = Duration.ofMillis(time);
		else if (timeUnits == TimeUnit.TimeUnits.SECONDS)
			duration = Duration.ofSeconds(time);
	}

	/**
	 * Unit names match case-insensitively; microseconds are scaled to nanoseconds by 1000.
	 */
	public TimeHMS(long time, String timeUnits) {
		if (timeUnits.equalsIgnoreCase("nS"))
			duration = Duration.ofNanos(time);
		else if (timeUnits.equalsIgnoreCase("uS"))
			duration = Duration.ofNanos(1000L * time);
		else if (timeUnits.equalsIgnoreCase("mS"))
			duration = Duration.ofMillis(time);
		else if (timeUnits.equalsIgnoreCase("S"))
			duration = Duration.ofSeconds(time);
	}

	public TimeHMS(int hours, int minutes, int seconds) {
		int secondsTotal = 3600 * hours + 60 * minutes + seconds;

		duration = Duration.ofSeconds(secondsTotal);
	}

	/**
	 * Parses to microseconds first, so any digits beyond six seconds-decimals are dropped.
	 */
	public TimeHMS(String hms) throws NumberFormatException {
		long time_uS = timePeriodStringToLong_uS(hms);
		duration = Duration.ofNanos(1000L * time_uS);
	}

	public long to_nS() {
		return duration.toNanos();
	}

	public long to_uS() {
		return duration.toNanos() / 1000;
	}

	public long to_mS() {
		// Each conversion truncates toward zero, so 1_999_999 ns is 1 mS.
		return duration.toNanos() / 1000_000;
	}

	public long to_S() {
		return duration.toNanos() / 1000_000_000;
	}

	// allows for days
	public int[] toHMS() {
		// Hours do not wrap at 24: 90_061 s gives {25, 1, 1}.
		long totalSecs = to_S();
		int hours = (int) (totalSecs / 3600);
		int minutes = (int) (totalSecs % 3600) / 60;
		int seconds = (int) (totalSecs % 60);
		return new int[] { hours, minutes, seconds };
	}

	// TODO: not tested yet, may not need
	// TODO: strings should be done in locale form instead of with c/f as the separator
	public String toHMSString() {
		int[] hms = toHMS();

		int hours = hms[0];
		int mins = hms[1];
		int secs = hms[2];

		StringBuilder sb = new StringBuilder();

		// Days are split off only above 24 hours, so 25 h prints as "1d01:01:01" while exactly 24
		// h prints as "24:...".
		if (hours > 24) {
			int days =  hours / 24;
			hours = hours % 24;
			sb.append(days); sb.append("d");
			sb.append(String.format("%02d", hours));
		} else {
			sb.append(String.format("%02d", hours));	// always display hh
		}

		sb.append(":");

		sb.append(String.format("%02d", mins));

		sb.append(":");

		sb.append(String.format("%02d", secs));

		String s = sb.toString();

		return s;
	}

	public String toString(String timeFormat) {
		String s = null;

		// Formats match case-insensitively; any other name yields null.
		if (timeFormat.equalsIgnoreCase("nS"))
			s = Long.toString(to_nS());
		else if (timeFormat.equalsIgnoreCase("uS"))
			s = Long.toString(to_uS());
		else if (timeFormat.equalsIgnoreCase("mS"))
			s = Long.toString(to_mS());
		else if (timeFormat.equalsIgnoreCase("S"))
			s = Long.toString(to_S());
		else if (timeFormat.equalsIgnoreCase("HMS"))
			s = toHMSString();
		else
			s = null;

		return s;
	}

	// TODO: this function could probably use optimising
	// TODO: days not supported here? - strDays.length == 0 when day symbol included - and other day issues
	private long timePeriodStringToLong_uS(String params) throws NumberFormatException {
		// Splits on "d" for days, then on ":" and reads fields from the end. Trace for
		// "1:02:03.5": 3.5 s, plus 2 × 60, plus 1 × 3600, gives 3723.5 s, returned as
		// 3_723_500_000 µs.
		params = params.trim().toLowerCase(); // for error correction
		String[] strDays = params.split("d");

		int days = 0;
		double retVal = 0;
		String[] strTime;

		// Text made only of "d" characters splits into an empty array, because Java drops trailing
		// empty strings.
		if (strDays.length == 0)
			throw new NumberFormatException();

		if (strDays.length > 1) {
			days = Integer.parseInt(strDays[0]);
			strTime = strDays[1].split(":");
		} else
			strTime = strDays[0].split(":");

		// going backwards up the possible set
		int idx = strTime.length;

		if (--idx >= 0)
			retVal = Double.parseDouble(strTime[idx]);

		if (--idx >= 0)
			retVal += (Integer.parseInt(strTime[idx]) * 60); // minutes

		if (--idx >= 0)
			retVal += (Integer.parseInt(strTime[idx]) * 60 * 60); // hours

		// A fourth colon-separated field is rejected.
		if (--idx >= 0)
			throw new NumberFormatException();

		retVal += (days * 24 * 60 * 60); // days

		// Truncates toward zero when converting to whole microseconds.
		return (long) (retVal * 1_000_000.0);
	}
	
	public static boolean isHMS(String time)
	{
		int numColons = Utilities.numberOccurrencesOf(time, ':');
		// Only the shape is checked: exactly two colons with a non-empty piece on each side.
		// Digits are not verified, so "a:b:c" passes.
		if (numColons != 2)		return false;
		
		int firstColonIndex = time.indexOf(":");
		if (firstColonIndex == -1)	return false;
		// Rejects text whose first colon is the last character, before the second colon is
		// searched for.
		if (firstColonIndex+1 > time.length()-1)	return false;
		
		int secondColonIndex = time.indexOf(":", firstColonIndex+1);
		if (secondColonIndex == -1)		return false;
		
		String hh = time.substring(0, firstColonIndex);
		String mm = time.substring(firstColonIndex+1, secondColonIndex);
		String ss = time.substring(secondColonIndex+1);

		if (hh.isEmpty())	return false;
		if (mm.isEmpty())	return false;
		if (ss.isEmpty())	return false;
		
		return true;
	}

}
