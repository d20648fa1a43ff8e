/*
 * Holds the seven grid panes that a statistics view draws into. clear empties each pane that has
 * been set.
 */
package valvaVel;

import javafx.scene.layout.GridPane;

public class SeriesStatisticsViewNodes
{
	public GridPane containerStatisticsTpTotalPower;
	public GridPane containerStatisticsTp12VPower ;
	public GridPane containerStatisticsTp5VPower  ;
	public GridPane containerStatisticsTp12VCurrent;
	public GridPane containerStatisticsTp5VCurrent ;
	public GridPane containerStatisticsTp12VVoltage;
	public GridPane containerStatisticsTp5VVoltage ;

	/**
	 * The null checks let a caller set only some of the panes, and unset ones are skipped.
	 * SeriesStatisticsView calls this before it adds its labels, so each pane starts empty.
	 */
	public void clear()
	{

		if (containerStatisticsTpTotalPower != null)
			containerStatisticsTpTotalPower.getChildren().clear();

		if (containerStatisticsTp12VPower != null)
			containerStatisticsTp12VPower.getChildren().clear();

		if (containerStatisticsTp5VPower != null)
			containerStatisticsTp5VPower.getChildren().clear();

		if (containerStatisticsTp12VCurrent != null)
			containerStatisticsTp12VCurrent.getChildren().clear();

		if (containerStatisticsTp5VCurrent != null)
			containerStatisticsTp5VCurrent.getChildren().clear();

		if (containerStatisticsTp12VVoltage != null)
			containerStatisticsTp12VVoltage.getChildren().clear();

		if (containerStatisticsTp5VVoltage != null)
			containerStatisticsTp5VVoltage.getChildren().clear();

	}


}
