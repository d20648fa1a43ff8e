/*
 * Holds which statistics are enabled and per-channel settings keyed by channel name, exposed
 * through getters marked for JAXB XML binding. The three copy paths differ. The copy constructor
 * and setFrom share ChannelProperties objects with the source, while deepCopy gives each channel
 * its own new copy.
 */
package properties;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.HashMap;
import java.util.Map;

public class StatsGridProperties {

    /**
     * Stays null after either constructor because initStatistics sets nothing; only setStatistics
     * or XML binding fills it.
     */
    private Map<String, Boolean> statistics;
    private Map<String, ChannelProperties> channels;

    public StatsGridProperties() {
        initStatistics();
        initChannels();
    }
    
    public StatsGridProperties(StatsGridProperties statsGridProperties) {
        channels = new HashMap<String, ChannelProperties>();
        if(statsGridProperties.channels != null) {
            channels.putAll(statsGridProperties.channels);
        }
    }
    
    /**
     * Existing statistics entries are cleared but not copied from the source. The source's
     * channels map must be non-null.
     */
    public void deepCopy(StatsGridProperties statsGridProperties) {
        if(statistics != null) {
            statistics.clear();
        }
        if(channels != null) {
            channels.clear();
        } else {
            channels = new HashMap<String, ChannelProperties>();
        }
        for(String chanKey : statsGridProperties.channels.keySet()) {
            ChannelProperties src = statsGridProperties.channels.get(chanKey);
            ChannelProperties dst = new ChannelProperties();
            dst.deepCopy(src);
            channels.put(chanKey, dst);
        }
    }
    
    /**
     * Adds or overwrites entries by key; keys missing from the source are kept.
     */
    public void setFrom(StatsGridProperties srcStatsGridProperties) {
        channels.putAll(srcStatsGridProperties.channels);
    }

    private void initStatistics() {
    }

    private void initChannels() {
        this.channels = new HashMap<String, ChannelProperties>();
    }

    @XmlElement(name="statistics")
    public Map<String, Boolean> getStatistics() {
        return statistics;
    }

    public void setStatistics(Map<String, Boolean> statistics) {
        this.statistics = statistics;
    }

    @XmlElement(name="channels")
    public Map<String, ChannelProperties> getChannels() {
        return channels;
    }

    public void setChannels(Map<String, ChannelProperties> channels) {
        this.channels = channels;
    }

}
