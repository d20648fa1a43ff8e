package chartSeries;

import Channels.ChannelInfoRecord;

import ElraVio.SeriesStatistics;

import dataSource.BufferDataStatsMinMax;

import belbeVel.ChLine;

import javafx.scene.paint.Color;

/**
 * Base series that holds the channel link, the display multiplier and the min/max. Here isEmpty
 * always reports true; subclasses with data override it.
 */
public class Chart2dSeries
{
	// each series is associated with a channel and that is set here
	// the channel data will easily allow us to change the chart properties
	// for a channel as we have a reference to the chart series here
	protected volatile ChannelInfoRecord chanelInfoRecord = null;

	private boolean calcStatistics = false;
	
	public SeriesStatistics seriesStatistics = new SeriesStatistics();


	//
	// min and max data (x and y axis data range)
	//
	protected int capacity = 1024;
	protected BufferDataStatsMinMax minMax = null;


	public Chart2dSeries()
	{
	}

	public void setCapacity(final int capacity)
	{
	}

	public int getCapacity()
	{
		return capacity;
	}

	//
	// calculate the min and max of the series displayed data
	//
	public void calcYMinMax() { }

	public BufferDataStatsMinMax getMinMax()
	{
		return minMax;
	}

	//
	// get series min and max with modified multiplier for display
	//
	public BufferDataStatsMinMax getModifiedMinMax()
	{
		BufferDataStatsMinMax retVal = new BufferDataStatsMinMax();
		// minMax starts null, so calcYMinMax must run first. Both bounds are scaled: min 0.2 and
		// max 1.5 with multiplier 1000 give 200 and 1500.
		retVal.initialise(minMax.min * chartUnitsMultiplier, minMax.getMax() * chartUnitsMultiplier );
		return retVal;
	}

	public boolean isCalcStatistics()
	{
		return calcStatistics;
	}

	public void setCalcStatistics(boolean calcStatistics)
	{
		this.calcStatistics = calcStatistics;
		// Changing the flag also drops any series assignment held by the channel record.
		if ( ( chanelInfoRecord != null) && (chanelInfoRecord.isAssigned() ) )
			chanelInfoRecord.unAssignSeries();
	}

	// returns the ratio of the y axis range to the value's offset from the axis minimum
	public double getYAsRatioAt(double value)
	{
		double range = minMax.getMax() - minMax.min;
		double y = value - minMax.min;
		return (range / y);
	}

	//
	// get set channel info record for this data
	//
	public ChannelInfoRecord getChanelInfoRecord()
	{
		return chanelInfoRecord;
	}
	public void setChanelInfoRecord(ChannelInfoRecord chanelInfoRecord)
	{
		this.chanelInfoRecord = chanelInfoRecord;
	}

	/** The color of the line which connects the plots. */
	private ChLine lineDef = new ChLine( Color.WHITESMOKE, Color.WHITESMOKE.invert() );
	/**
	 * The default of 1.0 leaves values unscaled.
	 */
	private double chartUnitsMultiplier = 1.0;

	public ChLine getLineDef()
	{
		return lineDef;
	}
	public void setLineDef(ChLine lineDef)
	{
		this.lineDef = lineDef;
	}

	public boolean isEmpty()
	{
		return true;
	}

	public void setChartUnitsMultiplier(double multiplier)
	{
		this.chartUnitsMultiplier = multiplier;
	}


	public double getChartUnitsMultiplier()
	{
		return chartUnitsMultiplier;
	}
}
