/*
 * Abstract base for per-buffer sample statistics. Subclasses implement the five-argument
 * calcStats, and the shorter overloads forward to it with offset 0 and either the given length or
 * the whole array. The base class holds the isEmpty and calc-complete flags that clearStats
 * resets, plus static helpers that build arrays of fresh stats objects or clear a whole array.
 */
package dataSource;

public abstract class BufferDataStats {

    public boolean isPreSet = false;
    public boolean isEmpty;
    private boolean isCalcComplete = false;
    public boolean isDummy = false;

    public BufferDataStats(){
        // This runs the subclass override of clearAll before that subclass's field initializers
        // have run.
        clearAll();
    }

    /**
     * Both arguments are ignored; this constructor only calls clearStats, not clearAll.
     */
    public BufferDataStats(double min, double max){
        clearStats();
    }

    public abstract void calcStats(boolean isPPR, double[] data, int offset, int len, long sampleTimenS);

    public synchronized void calcStats(boolean isPPR, double[] data, int len, long sampleTimenS){
            calcStats(isPPR,data,0, len,sampleTimenS);
    }

    public synchronized void calcStats(boolean isPPR, double[] data, long sampleTimenS){
        calcStats(isPPR,data,0, data.length,sampleTimenS);
    }

    public void clearStats(){
        isEmpty = true;
        setCalcComplete(false);
    }

    public void clearAll(){
        this.clearStats();
    }

    /**
     * Does nothing at this level; BufferDataStatsMinMax overrides it to set its reset values.
     */
    public void initialise(double min, double max) {

    }

    public boolean isCalcComplete() {
        return isCalcComplete;
    }

    public void setCalcComplete(boolean calcComplete) {
        isCalcComplete = calcComplete;
    }

    public static BufferDataStatsMinMax[] makeArrayBufferDataStatsMinMax(int size) {
        BufferDataStatsMinMax[] retVal = new BufferDataStatsMinMax[size];
        for (int i = 0; i < size; i++)
            retVal[i] = new BufferDataStatsMinMax();
        return retVal;
    }

    public static BufferDataStatsFull[] makeArrayBufferDataStatsFull(int size) {
        BufferDataStatsFull[] retVal = new BufferDataStatsFull[size];
        for (int i = 0; i < size; i++)
            retVal[i] = new BufferDataStatsFull();
        return retVal;
    }

    /**
     * Every element must be non-null, or this throws NullPointerException partway through.
     */
    public static void clearAll(BufferDataStats[] bds) {
        for (int i = 0; i < bds.length; i++) {
            bds[i].clearAll();
        }
    }
}
