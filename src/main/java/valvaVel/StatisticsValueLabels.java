/*
 * Groups the title, value and units labels for one statistic, with a printf-style format string
 * for the value.
 */
package valvaVel;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;

public class StatisticsValueLabels
{
	//
	// view notes
	//
	public boolean hasUnits = true;

	//
	//   format of data 2 or 3
	//   %.3f, %.2f, etc
	public String  format = "%.3f";

	public Label   title;
	public Labeled value;
	public Labeled units;


	public StatisticsValueLabels(String title)
	{
		this.title = new Label();
		this.title.setText(title);

		value = new Label( );

		units = new Label();

		value.setAlignment(Pos.CENTER_RIGHT);
		units.setAlignment(Pos.CENTER_RIGHT);
	}

	/**
	 * Reads the one character after "%." as a digit, so "%.3f" gives 3.
	 */
	public int getFormatPrecision()
	{
		int precision = format.charAt(2) - '0';
		return (precision);
	}

	/**
	 * For example, 2 gives "%.2f", which getFormatPrecision reads back as 2.
	 */
	public void setFormatPrecision( int precision )
	{
		format  = "%." + precision + "f";
	}

}
