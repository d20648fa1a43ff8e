/*
 * JAXB holder that gathers each repeated Feature element into a public list.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

public class Features {
  
  @XmlElement(name = "Feature")
  public List<Feature> features;
  
  public Features() { 
  }
}
