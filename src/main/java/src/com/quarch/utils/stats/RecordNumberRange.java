/*
 * Holds a start and an end record number and acts as its own Comparator, ordering by start and
 * then by end. equals and hashCode use the same two fields, so compare returns 0 exactly when
 * equals is true.
 */
package src.com.quarch.utils.stats;

import java.util.Comparator;

public class RecordNumberRange implements Comparator<RecordNumberRange> {
	public long startRecNo;
	public long endRecNo;
	
	public RecordNumberRange() {
		this(0, 0);
	}
	
	public RecordNumberRange(long startRecNo, long endRecNo) {
		this.startRecNo = startRecNo;
		this.endRecNo = endRecNo;
	}

	/**
	 * The receiver's fields are ignored, so any instance can be passed where a Comparator is
	 * needed. Example: (5,9) sorts before (5,12) and after (3,20).
	 */
	@Override
	public int compare(RecordNumberRange recNumRange1, RecordNumberRange recNumRange2) {
		if (recNumRange1.startRecNo < recNumRange2.startRecNo) {
			return -1;
		}
		if (recNumRange1.startRecNo > recNumRange2.startRecNo) {
			return 1;
		}
		
		if (recNumRange1.endRecNo < recNumRange2.endRecNo) {
			return -1;
		}
		if (recNumRange1.endRecNo > recNumRange2.endRecNo) {
			return 1;
		}
		
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XOR of its high and low halves before the usual
		// 31-multiplier mix.
		result = prime * result + (int) (endRecNo ^ (endRecNo >>> 32));
		result = prime * result + (int) (startRecNo ^ (startRecNo >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecordNumberRange other = (RecordNumberRange) obj;
		if (endRecNo != other.endRecNo)
			return false;
		if (startRecNo != other.startRecNo)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RecordNumberRange [startRecNo=" + startRecNo
				+ ", endRecNo=" + endRecNo + "]";
	}
}
