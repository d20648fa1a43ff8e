/*
 * Measures one interval with System.nanoTime between start and stop, then reports it in the chosen
 * unit. The string form has a set number of decimals and a unit suffix. Both fields start at zero,
 * so stop must follow start for the result to mean anything.
 */
package src.com.quarch.utils;

public class SimpleTimer {
	private long startTime_nS;
	private long stopTime_nS;
	private TimeUnit.TimeUnits timeUnits;
	/**
	 * Decimal places used by elapsedTimeString.
	 */
	private int precision;
	
	
	public SimpleTimer() {
		precision = 2;
		timeUnits = TimeUnit.TimeUnits.SECONDS;
	}
	
	public SimpleTimer(TimeUnit.TimeUnits timeUnits) {
		precision = 2;
		this.timeUnits = timeUnits;
	}

	public TimeUnit.TimeUnits getTimeUnits() {
		return timeUnits;
	}

	public void setTimeUnits(TimeUnit.TimeUnits timeUnits) {
		this.timeUnits = timeUnits;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public long getStartTime_nS() {
		return startTime_nS;
	}

	public long getStopTime_nS() {
		return stopTime_nS;
	}
	
	public void start() {
		startTime_nS = System.nanoTime();
	}
	
	public void stop() {
		stopTime_nS = System.nanoTime();
	}

	public double elapsedTime() {
		// Uses only the latest start and stop values; calling elapsedTime before stop gives a
		// negative result.
		long elapsedTime_nS = stopTime_nS - startTime_nS;
		
		if (timeUnits == TimeUnit.TimeUnits.NANOSECONDS) {
			return elapsedTime_nS;
		} else if (timeUnits == TimeUnit.TimeUnits.MICROSECONDS) {
			return elapsedTime_nS / 1000.0;
		} else if (timeUnits == TimeUnit.TimeUnits.MILLISECONDS) {
			return elapsedTime_nS / 1000000.0;
		} else {	// Seconds is the default 
			return elapsedTime_nS / 1e9;
		}
	}
	
	public String elapsedTimeString() {
		double elapsedTime = elapsedTime();
		// For 1,234,567,890 ns in seconds with precision 2, this gives "1.23" and then "1.23S".
		String elapsedTimeStr = String.format("%." + precision + "f", elapsedTime);
		String timeUnit;
		
		if (timeUnits == TimeUnit.TimeUnits.NANOSECONDS) {
			timeUnit = "nS";
		} else if (timeUnits == TimeUnit.TimeUnits.MICROSECONDS) {
			timeUnit = "uS";
		} else if (timeUnits == TimeUnit.TimeUnits.MILLISECONDS) {
			timeUnit = "mS";
		} else {	// Seconds is the default
			timeUnit = "S";
		}
		
		String ret = elapsedTimeStr + timeUnit;
		return ret;
	}
}
