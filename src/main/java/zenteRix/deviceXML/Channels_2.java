/*
 * JAXB holder that gathers each repeated Channel element into a public list.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

public class Channels_2 {

    @XmlElement(name = "Channel")
    public List<Channel> channels;

    public Channels_2() {
    }

}
