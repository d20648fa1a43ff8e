/*
 * Builds the statistics display for voltage, current and power at 12V and 5V in the grid panes
 * held by a SeriesStatisticsViewNodes. The constructor first empties the panes, then fills six of
 * them, each with one StatisticsGroupLabels. Each group keeps a reference to its pane and to the
 * labels that were placed in it.
 */
package valvaVel;

import javafx.scene.layout.GridPane;

public class SeriesStatisticsView
{
	private SeriesStatisticsViewNodes viewNodes;

	public StatisticsGroupLabels power12V = new StatisticsGroupLabels();
	public StatisticsGroupLabels power5V  = new StatisticsGroupLabels();

	public StatisticsGroupLabels current12V = new StatisticsGroupLabels();
	public StatisticsGroupLabels current5V  = new StatisticsGroupLabels();

	public StatisticsGroupLabels voltage12V = new StatisticsGroupLabels();
	public StatisticsGroupLabels voltage5V  = new StatisticsGroupLabels();




	public SeriesStatisticsView(SeriesStatisticsViewNodes ssvn)
	{
		viewNodes = ssvn;

		// Clearing first keeps a reused pane from holding old labels next to the new ones. The
		// total power pane is also emptied here, although no group is placed in it.
		clear();
		populateGrid(viewNodes.containerStatisticsTp12VVoltage, voltage12V);
		populateGrid(viewNodes.containerStatisticsTp5VVoltage, voltage5V);

		populateGrid(viewNodes.containerStatisticsTp12VCurrent, current12V);
		populateGrid(viewNodes.containerStatisticsTp5VCurrent, current5V);

		populateGrid(viewNodes.containerStatisticsTp12VPower, power12V);
		populateGrid(viewNodes.containerStatisticsTp5VPower, power5V);

	}


	/**
	 * Titles go in column 0, values in column 1 and units in column 2. Rows 0 to 3 hold min, max,
	 * mean and rms in that order, so each statistic reads across one row.
	 */
	private void populateGrid(GridPane grid, StatisticsGroupLabels sgl)
	{
		sgl.container  = grid;
		int col = 0;

		grid.add( sgl.min.title, col, 0 );
		grid.add( sgl.max.title, col, 1 );
		grid.add( sgl.mean.title, col, 2 );
		grid.add( sgl.rms.title, col, 3 );

		col++;

		grid.add( sgl.min.value, col, 0 );
		grid.add( sgl.max.value, col, 1 );
		grid.add( sgl.mean.value, col, 2 );
		grid.add( sgl.rms.value, col, 3 );

		col++;
		grid.add( sgl.min.units, col, 0 );
		grid.add( sgl.max.units, col,1 );
		grid.add( sgl.mean.units, col, 2 );
		grid.add( sgl.rms.units, col, 3 );
	}


	public void clear()
	{
		if ( viewNodes != null )
			viewNodes.clear();
	}
}
