/*
 * Outcome codes that a buffer list carries along with its data.
 */
package dataSource;

public enum SourceDataBufferListErrorCode {
	Ok,
	NoDataForRange,
	FileError,
	DummyData,
}
