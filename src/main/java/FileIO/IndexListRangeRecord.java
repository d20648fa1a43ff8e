package FileIO;

import FileIndex.InternalIndexRecord;

import java.util.LinkedList;

/**
 * Holds the results obtained from an index lookup together with metadata for
 * the entire index
 *
 *
 */
public class IndexListRangeRecord {

    /**
     * Starts empty. setRangeList stores the caller's list itself, and getRangeList returns it, so
     * changes are shared. Passing null makes get and size throw.
     */
    private LinkedList<InternalIndexRecord> rangeList = new LinkedList<>();
    private long findEarliest;
    private long findLatest;
    private long len;
    /**
     * -1 means the record number has not been set.
     */
    private long datasetStartRecNo = -1;
    private long datasetFinalRecNo = -1;

    /**
     * LinkedList.get walks the list, so indexed loops cost O(n) per call. An index out of range
     * throws.
     */
    public InternalIndexRecord get(int idx) {
        return getRangeList().get(idx);
    }

    public int size() {
        return getRangeList().size();
    }

    

    /**
     * @return the rangeList
     */
    public LinkedList<InternalIndexRecord> getRangeList() {
        return rangeList;
    }

    /**
     * @param rangeList the rangeList to set
     */
    public void setRangeList(LinkedList<InternalIndexRecord> rangeList) {
        this.rangeList = rangeList;
    }

    /**
     * @return the findEarliest
     */
    public long getFindEarliest() {
        return findEarliest;
    }

    /**
     * @param findEarliest the findEarliest to set
     */
    public void setFindEarliest(long findEarliest) {
        this.findEarliest = findEarliest;
    }

    /**
     * @return the findLatest
     */
    public long getFindLatest() {
        return findLatest;
    }

    /**
     * @param findLatest the findLatest to set
     */
    public void setFindLatest(long findLatest) {
        this.findLatest = findLatest;
    }

    public long getLen() {
        return len;
    }

    public void setLen(long len) {
        this.len = len;
    }

    public long getDatasetStartRecNo() {
        return datasetStartRecNo;
    }

    public void setDatasetStartRecNo(long datasetStartRecNo) {
        this.datasetStartRecNo = datasetStartRecNo;
    }

    public long getDatasetFinalRecNo() {
        return datasetFinalRecNo;
    }

    public void setDatasetFinalRecNo(long datasetFinalRecNo) {
        this.datasetFinalRecNo = datasetFinalRecNo;
    }

    /**
     * For example, latest 1500 minus earliest 1200 gives 300. The value is 0 while both are unset.
     */
    public long getFoundSpan() {
        return getFindLatest() - getFindEarliest();
    }
}
