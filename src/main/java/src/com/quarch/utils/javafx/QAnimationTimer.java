/*
 * Throttles the per-frame AnimationTimer callback so that subclasses receive handleUpdate at most
 * once per update interval. Updates can also be paused without stopping the timer.
 */
package src.com.quarch.utils.javafx;

import javafx.animation.AnimationTimer;

public abstract class QAnimationTimer extends AnimationTimer
{
	private double updateIntervalS;
	private long lastUpdateNS;

	public void handle(long nowNS)
	{
		if ( isPaused )
		{
			return;
		}

		boolean update = false;
		long elapsedNS = nowNS - lastUpdateNS;

		// With the default interval of 1/60 s, more than about 16,666,667 ns must have passed
		// since the last update.
		if ( elapsedNS > (updateIntervalS * 1_000_000_000) )
		{
			update = true;
			lastUpdateNS = nowNS;
		}

		if ( !update )
		{
			return;
		}

		handleUpdate(nowNS);
	}

	public abstract void handleUpdate(long nowNS);

	private boolean isPaused = false;

	public QAnimationTimer()
	{
		this(1.0 / 60.0);
	}

	public QAnimationTimer(double updateIntervalS)
	{
		this.updateIntervalS = updateIntervalS;
	}

	@Override
	public void start()
	{
		lastUpdateNS = System.nanoTime();
		// Subtract more than updateInterval so will fire immediately
		lastUpdateNS -= 2_000_000_000;
		isPaused = false;
		super.start();
	}

	@Override
	public void stop()
	{
		isPaused = true;
		super.stop();
	}

	/**
	 * The timer keeps running and frames are simply dropped. lastUpdateNS is left untouched, so
	 * after restart the first frame fires as soon as the interval has passed.
	 */
	public void pause()
	{
		isPaused = true;
	}

	public void restart()
	{
		isPaused = false;
	}

	public boolean isSameTimeInterval(double tInterval)
	{
		if ( Math.abs(tInterval - updateIntervalS) < 0.001 )
		{
			return true;
		}

		return false;
	}

	/**
	 * A change within 0.001 s is ignored. Otherwise the timer is stopped and started again, which
	 * back-dates the last update as start does.
	 */
	public void setTimeInterval(double newUpdateIntervalS)
	{
		if ( isSameTimeInterval(newUpdateIntervalS) )
		{
			return;
		}
		stop();
		updateIntervalS = newUpdateIntervalS;
		start();
	}

	public double getTimeInterval()
	{
		return updateIntervalS;
	}
}
