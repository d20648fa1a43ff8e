/*
 * Parses an XmlResponse document into its Groups element with JAXB. createFromXML builds a new
 * context for each call and returns null if unmarshalling fails.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringReader;

@XmlRootElement(name = "XmlResponse")
public class XMLFixtureGroups {

	@XmlElement(name = "Groups")
	public Groups groups;

	public XMLFixtureGroups() {
	}

	static public XMLFixtureGroups createFromXML(String xmlData) {
        XMLFixtureGroups fixtureGroupsXML = null;
		try {
		  StringReader reader = new StringReader(xmlData);
		  // The context is built from this root class, so the Groups type is reached through its
		  // annotated field.
		  JAXBContext jc = JAXBContext.newInstance(XMLFixtureGroups.class);
		  Unmarshaller unmarshaller = jc.createUnmarshaller();
          fixtureGroupsXML = (XMLFixtureGroups) (unmarshaller.unmarshal(reader));
		}
		 catch (JAXBException e) {
	        // The error is only printed, so callers must check for null.
	        e.printStackTrace();
	      }

	      return fixtureGroupsXML;
	}

	

	
}
