package src.com.quarch.utils;

/**
 * class to measure data flow
 * it uses a SimpleTimer to track how long
 * it uses a bytesWindow to hold the Number of Bytes to record
 * it holds a numBytesCounter to increment counter of Num of Bytes received
 * it has total test time & stats moving average utility
 */
public class DataFlowMeter {
    private int bytesWindow;
    private int numBytesCounter;
    private MovingStats numBytesPerSeconddAverage;
    private SimpleTimer timer;
    
    /**
     * default ctor
     */
    public DataFlowMeter() {
    	// The default window is 1,000,000 bytes.
    	this( 1000000 );
    }
    
    
    /**
     * ctor 
     * @param bytesWindow
     */
    public DataFlowMeter(int bytesWindow) {
    	super();
    	this.bytesWindow = bytesWindow;
    	this.numBytesCounter = 0;
    	
    	this.timer = new SimpleTimer( TimeUnit.TimeUnits.SECONDS );
    	this.numBytesPerSeconddAverage = new MovingStats();
    }

	/**
	 * @return the bytesWindow
	 */
	public int getBytesWindow() {
		return bytesWindow;
	}

	/**
	 * @param bytesWindow the bytesWindow to set
	 */
	public void setBytesWindow(int bytesWindow) {
		this.bytesWindow = bytesWindow;
	}


	/**
	 * @return the numBytesCounter
	 */
	public int getNumBytesCounter() {
		return numBytesCounter;
	}
	
	/**
	 * add to the counter of bytes received
	 * @param numBytes
	 */
	public void addToNumberBytesCounters( int numBytes ) {
		this.numBytesCounter += numBytes;
	}
	
    /**
     * start the DataFlowMeter
     */
    public void startRecording() {
    	// The byte count and the rate average are cleared here, so a new recording never carries
    	// totals from an earlier one.
    	this.numBytesCounter = 0;
    	this.numBytesPerSeconddAverage.clear();
    	this.timer.start();
    }

    /**
     * end the DataFlow Meter test
     */
    public void stopRecording() {
    	this.timer.stop();
    }

	/**
	 * calculate the bytes per second since recording started, and add it to the average
	 * @return bytes (or MBytes) per second
	 */
	public int numBytesPerSecond( boolean asMBytes ) {
		double elaspedTimeS = this.timer.elapsedTime();
		double numBytes = (double)this.numBytesCounter;
		
		// If no time has elapsed, the double division gives Infinity or NaN. MovingStats drops
		// such values, and the int cast returns Integer.MAX_VALUE or 0.
		double bytesPerSec = numBytes / elaspedTimeS;
		
		// The rate goes into the average before any MB scaling, so the average is always kept in
		// bytes per second.
		this.numBytesPerSeconddAverage.addValue( bytesPerSec );
		
		// This uses decimal MB: 2,500,000 bytes in 2 s gives 1,250,000 B/s, which is 1 as MBytes.
		if ( asMBytes ) bytesPerSec = bytesPerSec / 1000000.0;
		
		return (int)bytesPerSec;
	}

	/**
	 * 
	 * @return if the number of Bytes have been exceeded or not
	 */
	public boolean hasOverflowedWindow() {
		// The test is strict, so a count equal to the window has not overflowed.
		if ( this.numBytesCounter > this.bytesWindow ) {
			return true;
		}
		return false;
	}
    
    public int averageNumBytesPerSecond(boolean asMBytes) {
    	// The mean is NaN before any rate is added, and (int)NaN returns 0.
    	double numBytesSAv = this.numBytesPerSeconddAverage.mean();
    	if ( asMBytes ) numBytesSAv = numBytesSAv / 1000000.0;
    	return (int)numBytesSAv;
    }

}
