/*
 * Holds one bindable property for each statistic (count, min, max, mean, median and rms) and hands
 * them to a SeriesStatistics, so that its results reach these properties. assignSeries stores the
 * statistics object first, then passes each view's property to the matching setter on it.
 * isAssigned reports whether a statistics object has been stored.
 */
package valvaVel;

import ElraVio.SeriesStatistics;

public class SeriesStatisticsChannelProperties
{
	public SeriesStatisticsLongPropertyView countPropertyView = new SeriesStatisticsLongPropertyView();
	public SeriesStatisticsDoublePropertyView minPropertyView = new SeriesStatisticsDoublePropertyView();
	public SeriesStatisticsDoublePropertyView maxPropertyView = new SeriesStatisticsDoublePropertyView();
	public SeriesStatisticsDoublePropertyView meanPropertyView  = new SeriesStatisticsDoublePropertyView();
	public SeriesStatisticsDoublePropertyView medianPropertyView = new SeriesStatisticsDoublePropertyView();
	public SeriesStatisticsDoublePropertyView rmsPropertyView = new SeriesStatisticsDoublePropertyView();

	private SeriesStatistics seriesStatistics = null;

	/**
	 * The object is stored before any setter runs, because each setter call reads it back through
	 * getSeriesStatistics. A view field set to null is skipped, so no property is passed for that
	 * statistic by this call.
	 */
	public void assignSeries( final SeriesStatistics ss )
	{
		setSeriesStatistics(ss);

		if ( countPropertyView != null )
			getSeriesStatistics().setCountProperty( countPropertyView.property  );

		if ( minPropertyView != null )
			getSeriesStatistics().setMinProperty( minPropertyView.property );

		if ( maxPropertyView != null )
			getSeriesStatistics().setMaxProperty( maxPropertyView.property );

		if ( meanPropertyView != null )
			getSeriesStatistics().setMeanProperty( meanPropertyView.property );

		if ( medianPropertyView != null )
			getSeriesStatistics().setMedianProperty( medianPropertyView.property );

		if ( rmsPropertyView != null )
			getSeriesStatistics().setRmsProperty( rmsPropertyView.property );


	}

	/**
	 * This is true only after assignSeries has stored a non-null SeriesStatistics. Before any
	 * assignment the field starts as null, so this returns false.
	 */
	public boolean isAssigned()
	{
		return ( getSeriesStatistics() != null );
	}


	//
	//  get;set
	//
	public SeriesStatistics getSeriesStatistics()
	{
		return seriesStatistics;
	}

	private void setSeriesStatistics(SeriesStatistics seriesStatistics)
	{
		this.seriesStatistics = seriesStatistics;
	}
}
