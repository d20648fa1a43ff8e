/*
 * Holds one pattern's points together with its display settings (color, voltage offsets, time
 * range) for drawing. A fair Semaphore with one permit serialises add, clear, size, get and the
 * two time getters, so points can be appended on one thread while another reads them.
 */
package application.chartWindow.tabPanes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.scene.paint.Color;

public class PatternDisplayData {
	
    public List<PatternDataPoint> dataPoints = new ArrayList<>();
    public Color drawColor;
    public long workingVoltage;       // the base voltage before any pattern is drawn
    
    public long baseVoltage;          // the offset voltage that the output channel pattern is drawn with
    
    public long minTimeUS;  // min x range to display, in units of uS
    public long maxTimeUS;  // max x range to display, in units of uS
    
    public long maxVoltage;           // the max voltage value this pattern is drawn against
    public String channelType;        // the channel type
    
    public boolean toDraw = false;  // indicates if we're drawing

    /**
     * Fair, with a single permit, so it works as a mutual-exclusion lock granted in arrival order.
     */
    private Semaphore lock = new Semaphore(1, true);   // for thread synchronization

    public PatternDisplayData(long baseVoltage, long maxVoltage) {
        this.baseVoltage = baseVoltage;
        this.maxVoltage = maxVoltage;
    }
    
    public PatternDisplayData(long baseVoltage, long maxVoltage, Color drawColor) {
        this.baseVoltage = baseVoltage;
        this.maxVoltage = maxVoltage;
        this.drawColor = drawColor;
    }
    
    /**
     * maxTimeUS becomes the time of the point just appended, so points are expected in increasing
     * time; for example, adding 0, then 500, then 200 leaves maxTimeUS at 200.
     */
    public void add(PatternDataPoint point) {
        try {
            lock.acquire();
            dataPoints.add(point);
            maxTimeUS = point.uSTime;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }
    }

    /**
     * Empties the points and resets both time bounds to 0; every other field keeps its value.
     */
    public void clear() {
        try {
            lock.acquire();
            dataPoints.clear();
            minTimeUS = 0;
            maxTimeUS = 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }
    }

    public int size() {
        int retVal = 0;
        try {
            lock.acquire();
            retVal = dataPoints.size();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }
        return retVal;
    }


    /**
     * minTimeUS changes only through clear or direct field access; add never moves it.
     */
    public long getMinTimeUS() {
        long retVal = 0L;
        try {
            lock.acquire();
            retVal = minTimeUS;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }
        return retVal;
    }
    

    public long getMaxTimeUS() {
        long retVal = 0L;
        try {
            lock.acquire();
            retVal = maxTimeUS;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }
        return retVal;
    }


    /**
     * An index at or past the end returns null instead of throwing; a negative index still makes
     * ArrayList throw IndexOutOfBoundsException, and the permit is released in finally.
     */
    public PatternDataPoint get(int idx) {
        PatternDataPoint retVal = null;
        try {
            lock.acquire();
            if (idx < dataPoints.size())
                retVal = dataPoints.get(idx);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }
        return retVal;
    }

}
