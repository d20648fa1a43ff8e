package measure;

import java.util.ArrayList;
import java.util.List;

public class SampleEngine {

    /**
     * Enumeration of the stream types
     */
    public enum StreamType{
        PPM("PPM"),
        UNKNOWN("UNKNOWN");

        private final String streamType;

        private StreamType(String streamType)
        {
            this.streamType = streamType;
        }

        public String getStreamType() {
            return streamType;
        }

        /**
         * Same rules as the fixture lookup: unmatched text gives UNKNOWN, and null throws
         * NullPointerException.
         */
        public static StreamType makeStreamType(String st){
            SampleEngine.StreamType sType = SampleEngine.StreamType.UNKNOWN;
            switch (st){
                case "PPM":
                    sType = SampleEngine.StreamType.PPM;
                    break;
                default:
                    break;
            }
            return sType;
        }
    }

    /** Stores the type of stream. */
    protected StreamType streamType;

    /** Stores the base rate for streaming. */
    protected long baseRate;

    /** Lists the supported H/W averaging */
    protected List<String> hwAveraging;

    public SampleEngine(){
        this.streamType = StreamType.UNKNOWN;
        this.baseRate = 0;
        this.hwAveraging = new ArrayList<>();
    }

    public SampleEngine(StreamType streamType, long baseRate, List<String> hwAveraging){
        this.streamType = streamType;
        this.baseRate = baseRate;
        // The list is kept by reference, so later changes by the caller show through
        // getHwAveraging.
        this.hwAveraging = hwAveraging;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public long getBaseRate() {
        return baseRate;
    }

    public List<String> getHwAveraging() {
        return hwAveraging;
    }

    /**
     * Get the base sample period for streaming in microseconds.
     * @return period in microseconds, -1 if the base rate is zero.
     */
    public int baseRateUS() {
        // Guards the division below. Dividing by zero would give Infinity, which the int cast
        // turns into Integer.MAX_VALUE.
        if(baseRate == 0)
            return -1;

        // Period in seconds scaled to microseconds, then truncated. For example, 250000 gives 4, 3
        // gives 333333, and any rate above 1000000 gives 0.
        double t = 1.0/baseRate;
        t *= 1e6;
        return (int)t;
    }
}
