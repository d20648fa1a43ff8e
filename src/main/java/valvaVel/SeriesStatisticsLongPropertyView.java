/*
 * Wraps a long property, starting at 0, for counts.
 */
package valvaVel;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

public class SeriesStatisticsLongPropertyView
{
	public final LongProperty property = new SimpleLongProperty(0);
}
