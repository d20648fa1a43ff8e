/*
 * Sorts device channels or chart series by the channel tree order. Both methods share one static
 * semaphore, so at most one of these sorts runs at a time.
 */
package src.com.quarch.utils.javafx;

import chartSeries.Chart2dSeries;

import dataSource.DeviceChannels;

import java.util.List;
import java.util.concurrent.Semaphore;

import src.com.quarch.utils.comparators.Chart2dSeriesComparator;
import src.com.quarch.utils.comparators.DeviceChannelsComparator;

public final class ListUtilities
{
	private static final Semaphore MUTEX = new Semaphore(1);

	public static boolean sort(DeviceChannels deviceChannels, List<ChannelsTreeItem> channelsTreeItems)
	{
		DeviceChannelsComparator comparator = new DeviceChannelsComparator(channelsTreeItems);
		Semaphore mutex = MUTEX;

		try
		{
			// If the thread is interrupted while waiting, false is returned and nothing is sorted.
			mutex.acquire();
		}
		catch ( InterruptedException exception )
		{
			return false;
		}

		try
		{
			deviceChannels.sort(comparator);
		}
		finally
		{
			// Released in finally, so an exception from the comparator still frees the permit for
			// other callers.
			mutex.release();
		}

		return true;
	}

	public static boolean sort(List<Chart2dSeries> series, List<ChannelsTreeItem> channelsTreeItems)
	{
		Chart2dSeriesComparator comparator = new Chart2dSeriesComparator(channelsTreeItems);
		Semaphore mutex = MUTEX;

		try
		{
			mutex.acquire();
		}
		catch ( InterruptedException exception )
		{
			return false;
		}

		try
		{
			series.sort(comparator);
		}
		finally
		{
			mutex.release();
		}

		return true;
	}
}
