/*
 * JAXB holder that gathers each repeated Group element into a public list.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

public class Groups {
  
  @XmlElement(name = "Group")
  public List<Group> groups;
  
  public Groups() { 
  }
}
