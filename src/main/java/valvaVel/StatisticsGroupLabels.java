package valvaVel;

import javafx.scene.Node;

/**
 * One grid's worth of min, max, mean and rms rows; populateGrid sets the container.
 */
public class StatisticsGroupLabels
{
	//
	//   in order to keep the view consistent with the stats format, the simplest way is
	//   add a reference to the GridPane and let the view method put in the nodes
	//
	public Node container = null;

	public StatisticsValueLabels min;
	public StatisticsValueLabels max;
	public StatisticsValueLabels mean;
	public StatisticsValueLabels rms;

	public StatisticsGroupLabels()
	{
		min = new StatisticsValueLabels("Min");
		max = new StatisticsValueLabels("Max");
		mean = new StatisticsValueLabels("Mean");
		rms = new StatisticsValueLabels("RMS");
	}
}
