/*
 * Wraps a double property, starting at 0.0, for one statistic.
 */
package valvaVel;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class SeriesStatisticsDoublePropertyView
{
	public final DoubleProperty property = new SimpleDoubleProperty(0.0);
}
