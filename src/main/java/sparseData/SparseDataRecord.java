/*
 * Holds one sparse sample: its record number, its value, an end-marker flag, and the slopes and
 * spans to its neighbours that SparseDataSet fills in. The same class serves as the comparator
 * that orders records by number alone.
 */
package sparseData;

import Channels.ChannelInfoRecord;

import java.util.Comparator;

public class SparseDataRecord implements Comparator<SparseDataRecord>{

	long recordNumber;
	double forwardSlope;
	double backwardsSlope;
	long spanForwards;
	long spanBackwards;
	double value;
	boolean endMarker = false;

	public SparseDataRecord() {
	}

	public SparseDataRecord(long recordNumber, double value) {
		// A negative number or a non-finite value makes an end marker, and the number is stored as
		// positive, so -25 becomes record 25 flagged as an end.
		if (recordNumber < 0) {
			this.endMarker = true;
			this.recordNumber = -recordNumber;
		}
		else
		{
			this.recordNumber = recordNumber;
		}
		this.value = value;
		if (!Double.isFinite(value)) {
			this.endMarker = true;
		}
	}

	public SparseDataRecord(SparseDataRecord sdr) {
		this.recordNumber = sdr.recordNumber;
		this.forwardSlope = sdr.forwardSlope;
		this.backwardsSlope = sdr.backwardsSlope;
		this.spanForwards = sdr.spanForwards;
		this.spanBackwards = sdr.spanBackwards;
		this.value = sdr.value;
		this.endMarker = sdr.endMarker;
	}

	public double getAsLeftWorkingValue() {
		// End markers read as NoValueAvailable rather than their stored value.
		if (endMarker) return ChannelInfoRecord.NoValueAvailable;
		return value;
	}

	@Override
	public int compare(SparseDataRecord o1, SparseDataRecord o2) {
		// Only the record number is compared, so a sorted set treats two records with the same
		// number as duplicates whatever their values.
		return Long.compare(o1.recordNumber, o2.recordNumber);
	}

	public long getRecordNumber() {
		return recordNumber;
	}

	public double getValue() {
		return value;
	}

	public boolean isEndMarker() {
		return endMarker;
	}

	public void setEndMarker(boolean endMarker) {
		this.endMarker = endMarker;
	}

}
