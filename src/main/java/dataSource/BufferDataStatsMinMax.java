/*
 * Tracks the minimum and maximum of sample blocks across calls, in three layers. min and max are
 * the stored results, the working pair is used while scanning one block, and the measured pair
 * holds the raw extremes of finite samples. calcStats seeds the working pair, scans the block
 * through the two-argument setters, then folds the working values into min, calculatedMax and max.
 * initialise sets the values that clearStats and clearAll reset to; clearAll also resets the
 * working and measured values, while clearStats does not. In PPR mode every fourth sample is left
 * out of the scan.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import src.com.quarch.utils.DebugUtil;

public class BufferDataStatsMinMax extends BufferDataStats {

    public double min;
    /**
     * Starts at the Java default of 0.0, is not reset by clearStats or clearAll, and in this code
     * is only ever raised with Math.max.
     */
    public double  calculatedMax;
    private double max;
    private static final double _initialMax = Double.NEGATIVE_INFINITY;
    private static final double _initialMin = Double.POSITIVE_INFINITY;
    /**
     * Reset targets for min and max. They default to +infinity and -infinity so that any finite
     * sample replaces them, and initialise replaces the defaults.
     */
    private double initialMin = _initialMin;
    private double initialMax = _initialMax;

    public BufferDataStatsMinMax(){
        // This second call is needed because the superclass constructor ran the overridden
        // clearAll while initialMin and initialMax were still 0.0; this call sets min and max to
        // the infinite defaults.
        clearAll();
    }

    @Override
    public void initialise(double min, double max) {
        initialMin = min;
        initialMax = max;
        // The new bounds take effect immediately as well as being stored for later resets.
        this.min = min;
        setMax(max);
    }

    @Override
    public void clearStats(){
        super.clearStats();
        min = initialMin;
        setMax(initialMax);
    }

    @Override
    public void clearAll(){
        super.clearAll();
        min = initialMin;
        setMax(initialMax);
        initWorkingMeasured();
     }

    @Override
    public synchronized void calcStats(boolean isPPR, double[] data, int cursorIndex, int len, long sampleTimenS){
        if (isPPR) {
            calculatePPR(data, cursorIndex, len, sampleTimenS);
        } else {
            calculateIsNotPPR(data, cursorIndex, len, sampleTimenS);
        }
    }

    private void initWorkingMeasured() {
        workingDataMin = Double.POSITIVE_INFINITY;
        workingDataMax = Double.NEGATIVE_INFINITY;
        measuredDataMin = Double.POSITIVE_INFINITY;
        measuredDataMax = Double.NEGATIVE_INFINITY;
    }

    protected double workingDataMin = Double.POSITIVE_INFINITY;
    protected double workingDataMax = Double.NEGATIVE_INFINITY;
    protected double measuredDataMin = Double.POSITIVE_INFINITY;
    protected double measuredDataMax = Double.NEGATIVE_INFINITY;

    /**
     * Falls back to workingDataMin when no finite sample has been measured since the last
     * clearAll; clearStats does not reset the measured values.
     */
    public double getMeasuredDataMin(){
        if (Double.isFinite(measuredDataMin))
            return measuredDataMin;
        else
            return workingDataMin;
    }

    public double getMeasuredDataMax(){
       if (Double.isFinite(measuredDataMax))
          return measuredDataMax;
        else
          return workingDataMax;
    }

    /**
     * A non-finite d leaves workingDataMin unchanged.
     */
    protected void setWorkingDataMin(double d) {
        if (Double.isFinite(d)) {
            workingDataMin = d;
        } else {
         d =  Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Lowers measuredDataMin to d and sets workingDataMin to the smaller of d and limitTo. Callers
     * pass the current working value as limitTo, which makes this a running minimum. A non-finite
     * d changes nothing.
     */
    protected void setWorkingDataMin(double d, double limitTo) {

        if (Double.isFinite(d)) {
            measuredDataMin = Math.min(d, measuredDataMin);
            workingDataMin = Math.min(limitTo, d);
        } else {
            d =  Double.POSITIVE_INFINITY;
        }
    }

    protected void setWorkingDataMax(double d) {
        if (Double.isFinite(d)) {
            workingDataMax = d;
        } else {
            d =  ChannelInfoRecord.NoValueAvailable;
        }
    }

    /**
     * Mirrors the two-argument min setter: a running maximum in which non-finite samples are
     * ignored.
     */
    protected void setWorkingDataMax(double d, double limitTo) {
        if (Double.isFinite(d)) {
            measuredDataMax = Math.max(d, measuredDataMax);
            workingDataMax = Math.max(limitTo, d);
        } else {
            d =  ChannelInfoRecord.NoValueAvailable;
        }
    }

    private void calculateIsNotPPR(double[] data,int cursorIndex, int len, long sampleTimenS){
        // Requires non-null data, at least two elements at or after cursorIndex, and len > 0;
        // otherwise nothing changes and isEmpty keeps its value.
        if(data != null && data.length - cursorIndex >= 2 && len > 0){
            if(isEmpty) {
                // On the first block after a reset, the working pair is seeded from
                // data[cursorIndex]; if that sample is not finite, the pair keeps its earlier
                // values.
                double d = data[cursorIndex];
                setWorkingDataMin(d);
                setWorkingDataMax(d);
                isEmpty = false;
            } else {
                // Later blocks start from the stored min and max, so each block extends the
                // earlier results.
                setWorkingDataMin(min);
                setWorkingDataMax(getMax());
            }
            for(int i=0;i<len;i++) {
                try {
                    double d = data[cursorIndex + i];
                    setWorkingDataMin(d, workingDataMin);
                    setWorkingDataMax(d, workingDataMax);
                } catch (ArrayIndexOutOfBoundsException exception) {
                    String msg = "calculateIsNotPPR() - ArrayIndexOutOfBoundsException; data.length: "
                            + data.length + " ; offset: "+cursorIndex+"; len: "+len;
                    DebugUtil.debugMsgln(msg);
                }
            }
            min = Math.min(min, workingDataMin);
            calculatedMax = Math.max(calculatedMax, workingDataMax);
            // With isPreSet, max never drops below the preset value.
            if (isPreSet) {
                setMax(Math.max(workingDataMax, getMax()));
            } else {
                setMax(workingDataMax);
            }
        }
    }

    private void calculatePPR(double[] data,int cursorIndex, int len, long sampleTimenS){
        if(data !=null && data.length -cursorIndex >= 2 && len > 0) {
            if(isEmpty) {
                double d = data[cursorIndex];
                setWorkingDataMin(d);
                setWorkingDataMax(d);
                isEmpty = false;
            } else {
                setWorkingDataMin(min);
                setWorkingDataMax(getMax());
            }
            for(int i=0;i<len;i++){
                try {
                    // The read happens before the skip test, so an out-of-range index is logged
                    // even for a sample that would be skipped.
                    double d = data[cursorIndex + i];
                    // every fourth sample is skipped
                    if ((i & 3) == 3) { continue; }
                    // With len 8, offsets 3 and 7 are skipped and offsets 0–2 and 4–6 reach these
                    // setters.
                    setWorkingDataMin(d, workingDataMin);
                    setWorkingDataMax(d, workingDataMax);
                } catch (ArrayIndexOutOfBoundsException exception){
                    String  msg = "calculatePPR(); "
                    + "ArrayIndexOutOfBoundsException; data.length: " + data.length
                            + " ; offset: " + cursorIndex+"; len: "+len;
                    DebugUtil.debugMsgln(msg);
                }
            }
            min = Math.min(min,workingDataMin);
            calculatedMax = Math.max(calculatedMax,workingDataMax);
            if (isPreSet) {
                setMax(Math.max(workingDataMax, getMax()));
            } else {
                setMax(workingDataMax);
            }
        }
    }

    public double getMax(){
        return max;
    }

    public void setMax(double max){
        this.max = max;
    }

    /**
     * Combines another instance's min, max and measured max into this one; isEmpty, calculatedMax
     * and measuredDataMin are left as they are.
     */
    public void merge(BufferDataStatsMinMax bufferDataStats) {
        this.min =Math.min(min,bufferDataStats.min);
        setMax(Math.max(getMax(),bufferDataStats.getMax()));
        measuredDataMax =Math.max(getMeasuredDataMax(),bufferDataStats.getMeasuredDataMax());
    }

    @Override
    public String toString() {
        return "BufferDataStatsMinMax{" +
                "min=" + min +
                ", max=" + max +
                '}';
    }


  }
