/*
 * Contract for starting and stopping a stream and exposing read-only connection, running and
 * chart-data state properties.
 */
package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

public interface StreamingInterface
{
	void iStartStream();
	void iStopStream(boolean destroySession);

	ReadOnlyBooleanProperty isLiveConnection();
	ReadOnlyBooleanProperty getIsStreamRunningProperty();
	ReadOnlyBooleanProperty getIsChartDataAvailableProperty();
}
