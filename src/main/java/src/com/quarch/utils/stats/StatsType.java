/*
 * Lists three kinds of statistics: MAINSTREAM, SPARSEDATA and TIMELINE.
 */
package src.com.quarch.utils.stats;

public enum StatsType {
	MAINSTREAM,
	SPARSEDATA,
	TIMELINE;
}
