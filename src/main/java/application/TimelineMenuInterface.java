/*
 * Actions a timeline menu can trigger: saving or exporting the timeline range.
 */
package application;

public interface TimelineMenuInterface
{
	void saveTimelineRangeAction();
	void exportTimelineRangeAction();
}
