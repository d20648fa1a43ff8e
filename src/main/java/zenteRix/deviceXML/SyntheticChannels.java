/*
 * JAXB holder for Channel elements whose list starts empty, so callers never see null.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

public class SyntheticChannels {

    @XmlElement(name = "Channel")
    public List<Channel> channels = new ArrayList<>();

}
