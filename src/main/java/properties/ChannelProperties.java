/*
 * Maps keys to channel property records and can replace all its entries with copies of another
 * store's records.
 */
package properties;

import java.util.HashMap;
import java.util.Map;

/**
 * Store of channel property records.
 *
 */
public class ChannelProperties {

    private Map<String, ChannelPropertyRecord> statistics = new HashMap<String, ChannelPropertyRecord>();

    public Map<String, ChannelPropertyRecord> getStatistics() {
        return statistics;
    }

    public void setStatistics(Map<String, ChannelPropertyRecord> statistics) {
        this.statistics = statistics;
    }

    /** Deep copy of a channel property. */
    public void deepCopy(ChannelProperties channelProperties) {
        // Clearing first means keys missing from the source do not survive. Each record is copied
        // into a new object, so the two stores' records can change apart, though each copy still
        // shares the source's ScalableUnits object.
        statistics.clear();
        for (String srcKey : channelProperties.statistics.keySet()) {
            ChannelPropertyRecord src = channelProperties.statistics.get(srcKey);
            ChannelPropertyRecord dst = new ChannelPropertyRecord();
            dst.deepCopy(src);
            statistics.put(srcKey, dst);
        }
    }
}
