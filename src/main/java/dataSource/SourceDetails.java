/*
 * Record range and timing of a data source as reported to a caller.
 */
package dataSource;

//source details returned to caller
public class SourceDetails {
    public long firstRecordNumber;
    public long lastRecordNumber;
    public final long lastRecordTimeStamp;
    public final long samplePeriod_nS;
    
    public SourceDetails(long firstRecordNumber, long lastRecordNumber, long lastRecordTimeStamp,
    		long samplePeriod_nS) {
        this.firstRecordNumber = firstRecordNumber;
        this.lastRecordNumber = lastRecordNumber;
        this.lastRecordTimeStamp = lastRecordTimeStamp;
        this.samplePeriod_nS = samplePeriod_nS;
    }

    public boolean isRangeValid() {
        // Needs a non-negative first record and a strictly later last one, so 0..0 is rejected but
        // 0..1 passes.
        return (firstRecordNumber >= 0 && lastRecordNumber > firstRecordNumber);
    }
}
