/*
 * Record kinds stored in each index record; new records take the index's current type.
 */
package FileIndex;

public enum StreamFileIndexType {

	ERROR,
	BUFFER,
	MAINDATA,
	SECONDARYDATA,
	DATAERROR;

}
