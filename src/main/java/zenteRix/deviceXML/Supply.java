/*
 * Binds a supply section, keeping Feature elements and SupplyChannel elements in two separate
 * lists that start empty.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

public class Supply {

    private List<Feature> features = new ArrayList<>();
    private List<Channel> supplyChannels = new ArrayList<>();

    @XmlElement(name = "Feature")
    public List<Feature> getFeatures() {
        return features;
    }

    /**
     * Appends a single feature; repeated calls build the list.
     */
    public void setFeatures(Feature feature) {
        this.features.add(feature);
    }


    @XmlElement(name = "SupplyChannel")
    public List<Channel> getSupplyChannels() {
        return supplyChannels;
    }

    /**
     * Appends one channel; SupplyChannel elements reuse the Channel type.
     */
    public void setSupplyChannels(Channel supplyChannel) {
        this.supplyChannels.add(supplyChannel);
    }

}
