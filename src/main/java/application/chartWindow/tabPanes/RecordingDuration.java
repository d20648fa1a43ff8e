/*
 * Stops a recording once a set maximum time has passed. The two setters store the limit and its
 * unit, and each recomputes the limit in seconds. When the limit is enabled, setRecordingState
 * starts a 100 ms repeating task on a one-thread scheduler, or cancels it when the stream stops.
 * Each run adds 0.1 s and, once the limit is reached, calls fireCmdAction(true) on the toolbar's
 * start/stop button and cancels itself.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowGardaNix;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class RecordingDuration implements Runnable
{
	private ChartWindowGardaNix recordToolbar;
	
	private boolean isMaximumRecordingTimeSet;
	private boolean isStreamRunning;
	
	/**
	 * Seconds added per tick; set to 0.1 to match the 100 ms schedule period.
	 */
	private double dt;
	private double recordingTimerS;
	
	/**
	 * Limit in seconds, derived from maxRecordingTime and the units; it stays 0 until a time is
	 * set.
	 */
	private double maxRecordingTimeS;
	
	private double maxRecordingTime;
	
	/**
	 * Only "SECONDS", "MINUTES" and "HOURS" are converted.
	 */
	private String maximumRecordingsUnits;
	
	/**
	 * Single thread, so ticks of run never overlap each other.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> scheduledFuture;
	
	public RecordingDuration( ChartWindowGardaNix recordToolbar)
	{
		this.recordToolbar = recordToolbar;
		
		this.isMaximumRecordingTimeSet = false;
		this.isStreamRunning           = false;
		
		recordingTimerS = 0;
		
		maximumRecordingsUnits = "SECONDS";
	}
	
	public boolean isMaximumRecordingTimeSet()
	{
		return this.isMaximumRecordingTimeSet;
	}
	
	public void setMaximumRecordingTimeSet( boolean isMaximumRecordingTimeSet)
	{
		this.isMaximumRecordingTimeSet = isMaximumRecordingTimeSet;
	}
	
	/**
	 * @param maxRecordingTimeS the maximum recording time in the current units
	 */
	public void setMaximumRecordingTime( double maxRecordingTimeS)
	{
		this.maxRecordingTime = maxRecordingTimeS;
		
		calculateMaxRecordingTimeS();
	}
	
	public void setMaximumRecordingsUnits( String maximumRecordingsUnits)
	{
		this.maximumRecordingsUnits = maximumRecordingsUnits;
		
		calculateMaxRecordingTimeS();
	}
	
	/**
	 * Converts the maximum recording time to seconds according to the selected units.
	 */
	private void calculateMaxRecordingTimeS()
	{
		// Any other unit string leaves maxRecordingTimeS at its previous value. For example, 1.5
		// with "HOURS" gives 3600*1.5 = 5400 s.
		if ( maximumRecordingsUnits.equals( "SECONDS") == true)
		{
			this.maxRecordingTimeS = this.maxRecordingTime;
		}
		else if ( maximumRecordingsUnits.equals( "MINUTES") == true)
		{
			this.maxRecordingTimeS = 60*this.maxRecordingTime;
		}
		else if ( maximumRecordingsUnits.equals( "HOURS") == true)
		{
			this.maxRecordingTimeS = 3600*this.maxRecordingTime;
		}

	}
	
	public void setRecordingState( boolean isStreamRunning)
	{
		this.isStreamRunning = isStreamRunning;
		
		// With the limit disabled, the new state is still stored, but no timer is started or
		// cancelled.
		if ( this.isMaximumRecordingTimeSet == false)
		{
			return;
		}
		
		if ( isStreamRunning == true)
		{
			recordingTimerS = 0;
			
			dt = 0.1;
			
			// Zero initial delay, so the first tick runs at once. For a 5 s limit, about 50 ticks
			// of 0.1 s pass before the stop fires.
			scheduledFuture = scheduler.scheduleAtFixedRate( this, 0, 100, TimeUnit.MILLISECONDS);
			
		}
		else if ( scheduledFuture != null)
		{
			// cancel(false) lets a tick that is already running finish instead of interrupting it.
			scheduledFuture.cancel( false);
		}
	}
	
	@Override
	public void run()
	{
		recordingTimerS += dt;
		
		if ( recordingTimerS >= maxRecordingTimeS && isStreamRunning == true)
		{
			recordToolbar.getBtnStartStop().fireCmdAction( true);
			
			scheduledFuture.cancel( false);
			
			// Clearing the flag means any tick that still runs before the cancel takes effect
			// fails the check and fires nothing more.
			isStreamRunning = false;
		}
	}

}
