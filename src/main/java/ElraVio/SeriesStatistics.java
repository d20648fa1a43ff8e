/*
 * Holds count, min, max, mean and RMS for a data series, computed over an index range of a double
 * array or copied from a BufferDataStatsFull, and publishes them to JavaFX properties in
 * setValuesToProperties. The property objects can be swapped through their setters so bound UI
 * properties receive the values; the median property is never written here.
 */
package ElraVio;

import dataSource.BufferDataStatsFull;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

public class SeriesStatistics {
    private long count;
    private double min;
    private double max;
    private double mean;
    private double rms;

    private LongProperty countProperty = new SimpleLongProperty(0);
    private DoubleProperty minProperty = new SimpleDoubleProperty(0);
    private DoubleProperty maxProperty = new SimpleDoubleProperty(0);
    private DoubleProperty meanProperty = new SimpleDoubleProperty(0);
    private DoubleProperty medianProperty = new SimpleDoubleProperty(0);
    private DoubleProperty rmsProperty = new SimpleDoubleProperty(0);

    /**
     * Resets only the plain fields; properties keep their old values until setValuesToProperties
     * runs.
     */
    public void clear() {
        count = 0;
        min = Double.MAX_VALUE;
        max = -Double.MIN_VALUE;
        mean = 0;
        rms = 0;
    }

    public void calcFromData(double[] data, int startIdx, int endIdx) {

        clear();
        
        // endIdx is inclusive and clipped to the array end, and a range with startIdx equal to
        // endIdx counts as empty, publishing a count of 0 and a min of Double.MAX_VALUE.
        if ((data.length - startIdx > 0) && (startIdx < endIdx)) {
            double value = 0;
            double total = data[startIdx];
            int idx = startIdx;
            double totalSq = Math.pow(data[startIdx], 2);
            count = 1;
            min = data[startIdx];
            max = data[startIdx];

            // For data {2, 4, 4}, startIdx 0 and endIdx 5, the loop visits indexes 1 and 2, giving
            // count 3, min 2, max 4, mean 10/3 and RMS sqrt(36/3), about 3.46.
            while (++idx <= endIdx && idx < data.length) {
                count++;
                value = data[idx];
                total = total + value;
                totalSq = totalSq + Math.pow(value, 2);
                min = Math.min(min, value);
                max = Math.max(max, value);
            }

            mean = total / count;
            rms = Math.sqrt(totalSq / count);
        }

        setValuesToProperties();
    }

    /**
     * The null checks let a caller detach any property by setting it to null.
     */
    public void setValuesToProperties() {

        if (countProperty != null)
            countProperty.set(count);
        if (minProperty != null)
            minProperty.set(min);
        if (maxProperty != null)
            maxProperty.set(max);
        if (meanProperty != null)
            meanProperty.set(mean);
        if (rmsProperty != null)
            rmsProperty.set(rms);
    }

    public LongProperty getCountProperty() {
        return countProperty;
    }

    public void setCountProperty(LongProperty countProperty) {
        this.countProperty = countProperty;
    }

    public DoubleProperty getMinProperty() {
        return minProperty;
    }

    public void setMinProperty(DoubleProperty minProperty) {
        this.minProperty = minProperty;
    }

    public DoubleProperty getMaxProperty() {
        return maxProperty;
    }

    public void setMaxProperty(DoubleProperty maxProperty) {
        this.maxProperty = maxProperty;
    }

    public DoubleProperty getMeanProperty() {
        return meanProperty;
    }

    public void setMeanProperty(DoubleProperty meanProperty) {
        this.meanProperty = meanProperty;
    }

    public DoubleProperty getMedianProperty() {
        return medianProperty;
    }

    public void setMedianProperty(DoubleProperty medianProperty) {
        this.medianProperty = medianProperty;
    }

    public DoubleProperty getRmsProperty() {
        return rmsProperty;
    }

    public void setRmsProperty(DoubleProperty rmsProperty) {
        this.rmsProperty = rmsProperty;
    }

    /**
     * A null argument leaves both the fields and the properties unchanged; max is taken from
     * calculatedMax.
     */
    public void setStats(BufferDataStatsFull bufferDataStats) {

        if (bufferDataStats != null) {
            count = bufferDataStats.getCount();
            min = bufferDataStats.min;
            max = bufferDataStats.calculatedMax;
            mean = bufferDataStats.getMean();

            rms = bufferDataStats.getRMS();

            setValuesToProperties();
        }
    }

}
