package chartSeries;

import dataSource.SourceDataBufferListErrorCode;

import belbeVel.NiceScale;

/**
 * Maps data values to chart y coordinates, with the top of the chart at 0.
 */
public class DataToChart
{
	private SourceDataBufferListErrorCode errorCode = null;


	double rangeMin;
	double rangeMax;
	double range;
	double factor;
	double dashRange;
	double scaleFactor;
	double chartHeight;

	NiceScale niceScale;
	double chartWidth;

	//
	// data now maps into a newly created array
	//
	private double[] mappedData;

	public DataToChart()
	{
		super();
	}


	public DataToChart(NiceScale niceScale, double	chartWidth, double	chartHeight )
	{
		initialise( niceScale,  chartWidth,  chartHeight );
	}
	public DataToChart( DataToChart dtc  )
	{
		initialise( dtc );
	}

	public void initialise(NiceScale niceScale, double	chartWidth, double	chartHeight )
	{
		this.niceScale = niceScale;
		this.chartWidth = chartWidth;
		this.chartHeight = chartHeight;

		rangeMax = niceScale.getNiceMax();
		rangeMin = niceScale.getNiceMin();

		// For example, a tick spacing of 0.5 with 10 ticks gives a range of 5; on a 400 high chart
		// the factor is 80 per unit.
		range	= niceScale.getTickSpacing() * niceScale.getMaxTicks();
		factor = chartHeight / range;
		dashRange = range;
		//
		// scaling
		//
		scaleFactor = niceScale.getScaleFactor();
	}



	public void initialise( DataToChart dtc )
	{
		this.niceScale = dtc.niceScale;
		this.chartWidth = dtc.chartWidth;
		this.chartHeight = dtc.chartHeight;

		this.rangeMax = dtc.rangeMax;
		this.rangeMin = dtc.rangeMin;
		this.range	= dtc.range;
		this.factor = dtc.factor;
		this.dashRange = dtc.dashRange;
		//
		// scaling
		//
		this.scaleFactor = dtc.scaleFactor;
	}

	//
	// equivalent method to compare DataToChart instances to see if they are systemwise the same
	//

	public boolean isEqual( DataToChart dtc )
	{
		if ( dtc == null ) return ( false );

		boolean retVal = false;
		// Tick spacing, tick count and factor are not compared, only size, bounds and scale
		// factor.
		retVal =  ((this.chartWidth   == dtc.chartWidth) &&
				(this.chartHeight  == dtc.chartHeight) &&
				(this.rangeMin  == dtc.rangeMin) &&
				(this.rangeMax  == dtc.rangeMax) &&
				(this.scaleFactor == dtc.scaleFactor) );

		if ( ! retVal)
			return( false );

		return ( retVal );
	}



	//
	// if actual value for a chart is given, a call to map data returns the value appropriate for the given chart
	//
	public double mapData(double data)
	{
		if (!Double.isFinite(data))
			return Double.NaN;


		data /= scaleFactor;
		// With rangeMin 0, dashRange 5, factor 80 and scaleFactor 1, value 1 maps to 320 and value
		// 5 to 0, so larger values plot higher.
		double retVal = (dashRange - (data - rangeMin)) * factor;
		return retVal;
	}

	//
	//  creates a mapped array of data for an input data array
	//
	public void createMappedData(double[] data, int validDataLen, boolean isTypeDigital, SourceDataBufferListErrorCode listErrorCode, double chartMultiplier)
	{
		int len = validDataLen;

		// Reallocates only when too small: 1000 values give 1100 slots. Entries past validDataLen
		// keep old values.
		if ( (mappedData == null) || ( mappedData.length < len ) )
			setMappedData( new double[len + len/10]);  // allow 10% growth before reallocation

		if (isTypeDigital)
		{
			// Digital data ignores the multiplier and scaling: values at or below 0 become 0, all
			// others 1.
			for (int i = 0; i < len ; i++)
			{
				getMappedData()[i] = (data[i] <= 0) ? 0 : 1;
			}
		}
		else
		{
			for (int i = 0; i < len; i++ )
			{
				getMappedData()[i] = mapData(data[i] * chartMultiplier );
			}
		}

		setErrorCode( listErrorCode);

	}

	public double[] getMappedData()
	{
		return mappedData;
	}

	public void setMappedData(double[] mappedData)
	{
		this.mappedData = null;  // get rid of old array
		this.mappedData = mappedData;
	}

	public SourceDataBufferListErrorCode getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(SourceDataBufferListErrorCode errorCode)
	{
		this.errorCode = errorCode;
	}
}
