package chartSeries;

import dataSource.BufferDataStatsFull;
import dataSource.BufferDataStatsMinMax;
import dataSource.SourceDataBuffer_double;

import belbeVel.ChLine;

import javafx.scene.paint.Color;

/**
 * Series backed by a double buffer; mappedData holds chart coordinates for yData.
 */
public class Chart2dSeries_double extends Chart2dSeries
{
	//
	// y data
	//
	public SourceDataBuffer_double yData;
	public double[] mappedData; // same dimensions as yData array


	public Chart2dSeries_double(final int capacity)
	{
		super();

		this.capacity = capacity;

		setyData(new SourceDataBuffer_double(-1L,capacity, capacity ));

		// A random line colour lets series created without a line definition be told apart.
		ChLine line = new ChLine(Color.color(Math.random(), Math.random(), Math.random()), Color.BLACK);
		setLineDef(line);
	}


	public Chart2dSeries_double(final int capacity, final ChLine _lineDef )
	{
		super();

		this.capacity = capacity;

		setyData(new SourceDataBuffer_double(-1L,capacity, capacity ));

		setLineDef(_lineDef);
	}


	public void setyData(SourceDataBuffer_double yData)
	{
		this.yData = yData;
		// The cached min/max belongs to the old buffer, so it is dropped until calcYMinMax runs
		// again.
		minMax = null;
 	}


	public SourceDataBuffer_double getyData()
	{
		return yData;
	}
	//
	// calculate the min and max of the series displayed data
	//
	public void calcYMinMax()
	{
		SourceDataBuffer_double yData = getyData();
		// Stats computed by the buffer, not preset, are used as they are.
		if ( (yData.bufferDataStats != null) && (! yData.bufferDataStats.isPreSet) )
			minMax = (BufferDataStatsMinMax) yData.bufferDataStats;
		else
		{
			if (yData.bufferDataStats == null)
				minMax = new BufferDataStatsMinMax();
			else minMax = (BufferDataStatsMinMax) yData.bufferDataStats;
			
			// Completed stats are kept; otherwise they are cleared and recalculated.
			if ( minMax.isCalcComplete() )
				minMax.setCalcComplete( true );
			else
			{
				minMax.clearStats();  // allow calculation
				// A zoom level of 0 leaves the stats cleared and incomplete, so the next call
				// retries. Both branches need chanelInfoRecord to be set.
				if ( yData.getZoomLevel() != 0.0 )  // skip when there is no zoom level
				{
					if ( yData.getZoomLevel() > 4.0 )  // high zoom ratio
					{
						minMax.calcStats(true, yData.getData(), yData.getValidDataElementLen(), chanelInfoRecord.getSampleTime_nS() ); // calc min max thru all data
					}
					else // low zoom high range
					{
						minMax.calcStats(false, yData.getData(), yData.getValidDataElementLen(), chanelInfoRecord.getSampleTime_nS() ); // calc min max thru all data
					}

					minMax.setCalcComplete(true);
				}
			}
		}
	}


	public void calcStatistics()
	{
		// The end index is inclusive, hence the valid length minus 1.
		seriesStatistics.calcFromData(getyData().getData(), 0, getyData().getValidDataElementLen()-1 );
	}

	public void setStats(BufferDataStatsFull bufferDataStats)
	{
		seriesStatistics.setStats(bufferDataStats);
	}

	////////////////////////////////////////////
	//
	// map the series data to a chart specific units. Result is in a separate array
	//
	public void createMappedData(DataToChart dataToChart, double chartMultiplier )
	{
		// Sized to the whole buffer, not the valid length. On any exception the loop stops and
		// later entries stay 0.0.
		mappedData = new double[yData.getData().length];

		for ( int i = 0; i < mappedData.length; i++ )
		{
			try // just in case we get chartSeries called when data empty
			{
				mappedData[i] = dataToChart.mapData( yData.getData()[i] * chartMultiplier );
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	///////////////////
	//
	//    Get mapped value for data at idx
	//
	///////////////////
	public double getMappedData( int idx)
	{
		try
		{
			// A null array or a negative index is caught below, so every out-of-range request
			// returns -1.0.
			if ( idx >= mappedData.length )
				return( -1.0 );

			return ( mappedData[idx]);
		}
		catch (Exception e)
		{

		}
		return( -1.0 );
	}

	public void invalidateDataMap()
	{
		if ( yData != null )
			yData.setDataToChart(null);
	}


	public boolean isEmpty()
	{
		// Empty means the buffer's start record number is below zero.
		return ( yData.getStartRecNumber() < 0 );
	}
}
