/*
 * Adds to the min/max tracking a running count, sum and sum of squares, plus elapsed time and
 * trapezoid-integrated energy, over each block passed to calcStats. Each block seeds working
 * extremes from its first sample when empty, or from the stored min and max otherwise. It then
 * scans every sample to update extremes and totals, and folds the results back into min,
 * calculatedMax and max. Mean and RMS are computed from the totals on demand, and merge combines
 * two instances by adding totals and taking the wider extremes.
 */
package dataSource;

import src.com.quarch.utils.DebugUtil;

public class BufferDataStatsFull extends BufferDataStatsMinMax {

    /**
     * Running sums over finite samples since the last clearStats.
     */
    private long count;
    private double total;
    private double totalSq;
    /**
     * Sum of the sample intervals whose two endpoints were both finite, in nanoseconds.
     */
    private long totalTime_nS;
    /**
     * Accumulated trapezoid area, in sample units times seconds.
     */
    private double totalEnergy;

    @Override
    public void clearStats(){
        super.clearStats();
        count = 0;
        total = 0;
        totalSq = 0;
        totalTime_nS = 0;
        totalEnergy = 0;
    }

    @Override
    public void clearAll(){
        // super.clearAll already reaches this class's clearStats through BufferDataStats.clearAll,
        // so the totals are zeroed there and again on the next line.
        super.clearAll();
        this.clearStats();
    }

    /**
     * In this class both branches run the same per-sample steps, so every sample reaches the
     * totals and the energy.
     */
    @Override
    public synchronized void calcStats(boolean isPPR, double[] data,int cursorIndex, int len, long sampleTimenS){
        if(isPPR) {
            calculatePPR(data,cursorIndex, len, sampleTimenS);
        } else {
            calculateIsNotPPR(data,cursorIndex, len,sampleTimenS);
        }
   }

    private void calculateIsNotPPR(double[] data,int cursorIndex, int len, long sampleTimenS){
        // Requires non-null data, at least two elements from cursorIndex on, and len > 0;
        // otherwise no state changes.
        if(data != null && data.length - cursorIndex >= 2 && len > 0){
            if(isEmpty) {
                double d = data[cursorIndex];
                setWorkingDataMin(d);
                setWorkingDataMax(d);
                isEmpty = false;
            } else {
                // Later blocks start from the stored min and max, so results accumulate across
                // calls instead of being replaced.
                setWorkingDataMin(min);
                setWorkingDataMax(getMax());
            }
            // Starting at +infinity makes updateEnergy skip the first sample, so energy is added
            // only for the len-1 gaps between consecutive samples of this block, not across
            // blocks.
            double dPrev = Double.POSITIVE_INFINITY;
            for(int i=0;i<len;i++) {
                try {
                    double d = data[cursorIndex + i];
                    setWorkingDataMin(d, workingDataMin);
                    setWorkingDataMax(d, workingDataMax);
                    addDatum(d);
                    updateEnergy(dPrev, d, sampleTimenS);
                    dPrev = d;
                } catch (ArrayIndexOutOfBoundsException exception) {
                    String msg = "calculateIsNotPPR() - ArrayIndexOutOfBoundsException; data.length: "
                            + data.length + " ; offset: "+cursorIndex+"; len: "+len;
                    DebugUtil.debugMsgln(msg);
                }
            }
            min = Math.min(min, workingDataMin);
            calculatedMax = Math.max(calculatedMax, workingDataMax);
            // With isPreSet, max can only rise above the preset value; otherwise it becomes this
            // block's working max.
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
            double dPrev = Double.POSITIVE_INFINITY;
            for(int i=0;i<len;i++){
                try {
                    double d = data[cursorIndex + i];

                    setWorkingDataMin(d, workingDataMin);
                    setWorkingDataMax(d, workingDataMax);
                    addDatum(d);
                    updateEnergy(dPrev, d, sampleTimenS);
                    dPrev = d;
                } catch (ArrayIndexOutOfBoundsException exception){
                    String  msg = "calculatePPR(); "
                            + "- ArrayIndexOutOfBoundsException; data.length: " + data.length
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

    private void addDatum(double x) {
        // NaN and infinite samples are left out of count and the sums, so mean and RMS reflect
        // finite samples only.
        if(Double.isFinite(x)){
            count++;
            total += x;
            totalSq += x*x;
        }
    }

    public long getCount(){
        return count;
    }

    private void updateEnergy(double d0, double d1, long sampleTimenS) {
        // An interval with a non-finite endpoint adds neither time nor energy.
        if(Double.isFinite(d0) && Double.isFinite(d1)) {
            double da= dArea(d0,d1,sampleTimenS);
            totalTime_nS += sampleTimenS;
            totalEnergy += da;
        }
    }

    /**
     * Trapezoid area of one interval, with negative values clamped to 0 and time converted from ns
     * to s; e.g. d0=2, d1=4, sampleTimenS=1e6 gives 0.001*2 + 0.5*0.001*2 = 0.003.
     */
    private double dArea(double d0, double d1, long sampleTimenS) {
        double d0Val = d0;
        double d1Val = d1;
        if(d0Val < 0.0){
            d0Val =0.0;
        }
        if(d1Val < 0.0){
            d1Val =0.0;
        }
        double dt_nS = sampleTimenS;
        double dt_S = dt_nS / 1e9;
        double dArea;
        if(d0Val < d1Val) {
            dArea = dt_S * d0Val;
            dArea += 0.5 * dt_S * (d1Val-d0Val);
        } else if(d0Val > d1Val){
            dArea = dt_S * d1Val;
            dArea += 0.5 * dt_S * (d0Val-d1Val);
        } else {
            dArea = dt_S * d0Val;
        }
        return dArea;
    }

    public double getMean(){
        // With count 0 this is 0.0/0, which gives NaN; getRMS gives NaN in the same case.
        return total / count;
    }

    public double getRMS(){
        return Math.sqrt(totalSq / count);
    }

    public long getTotalTime_nS(){
        return totalTime_nS;
    }

    public double getTotalEnergy(){
        return totalEnergy;
    }

    public void normaliseMin() {
        // Only the Double.MAX_VALUE sentinel is mapped to 0; the default reset value +infinity is
        // left as it is.
        if(min == Double.MAX_VALUE){
            min = 0.0;
        }
    }

    /**
     * Adds the other instance's totals and takes the wider extremes, and stays empty only if both
     * were empty; calculatedMax and the working values are not merged.
     */
    public void merge(BufferDataStatsFull bufferDataStats) {
        this.min =Math.min(min,bufferDataStats.min);
        setMax(Math.max(getMax(),bufferDataStats.getMax()));
        // The getters fall back to the working max when no finite sample was measured.
        measuredDataMax =Math.max(getMeasuredDataMax(),bufferDataStats.getMeasuredDataMax());
        count += bufferDataStats.count;
        total += bufferDataStats.total;
        totalSq += bufferDataStats.totalSq;
        totalTime_nS += bufferDataStats.totalTime_nS;
        totalEnergy += bufferDataStats.totalEnergy;
        isEmpty &= bufferDataStats.isEmpty;
    }

    /**
     * The setters overwrite accumulated totals directly, bypassing addDatum; getMean and getRMS
     * use whatever values are set.
     */
    public void setCount(long count) {
        this.count = count;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setTotalSq(double totalSq) {
        this.totalSq = totalSq;
    }

    public void setEnergy(double energy) {
        totalEnergy = energy;
    }
}
