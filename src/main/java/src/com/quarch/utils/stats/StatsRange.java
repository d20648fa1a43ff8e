/*
 * Pairs one StatsProperties summary with a key string and a start and end record number; all four
 * fields are public and mutable, and getters and setters cover all but the summary.
 */
package src.com.quarch.utils.stats;

public class StatsRange {
	public String cirKey;
	public StatsProperties statsProperties;
	public long startRecNo, endRecNo;
	
	public StatsRange(
			String cirKey,
			StatsProperties statsProperties,
			long startRecNo,
			long endRecNo
			) {
		this.cirKey = cirKey;
		this.statsProperties = statsProperties;
		this.startRecNo = startRecNo;
		this.endRecNo = endRecNo;
	}
	
	public String getCirKey() {
		return cirKey;
	}

	public void setCirKey(String cirKey) {
		this.cirKey = cirKey;
	}

	public long getStartRecNo() {
		return startRecNo;
	}

	public void setStartRecNo(long startRecNo) {
		this.startRecNo = startRecNo;
	}

	public long getEndRecNo() {
		return endRecNo;
	}

	public void setEndRecNo(long endRecNo) {
		this.endRecNo = endRecNo;
	}

}
