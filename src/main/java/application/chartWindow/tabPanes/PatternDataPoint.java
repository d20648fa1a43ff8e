/*
 * Holds one pattern point: a time in microseconds, a voltage value and an interpolate flag, all
 * set by the constructor.
 */
package application.chartWindow.tabPanes;

class PatternDataPoint {
	
    long uSTime;  // in units of uS
    int mVolts;
    boolean interpolate;
    
    public PatternDataPoint(long uSTime, int mVolts, boolean interpolate) {
        this.uSTime = uSTime;
        this.mVolts = mVolts;
        this.interpolate = interpolate;
    }
}
