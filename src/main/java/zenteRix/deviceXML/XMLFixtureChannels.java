/*
 * Holds a fixture definition unmarshalled from an XmlResponse document into public fields;
 * createFromXML builds it from a string, and validator wraps it for checks against
 * channels.channels.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringReader;

@XmlRootElement(name = "XmlResponse")
public class XMLFixtureChannels {

	@XmlElement(name = "General")
	public Group general;

	@XmlElement(name = "Features")
	public Features features;

	@XmlElement(name = "Channels")
	public Channels_2 channels;

	@XmlElement(name = "SyntheticChannels")
	public SyntheticChannels syntheticChannels;

	public XMLFixtureChannels() {
	}

	static public XMLFixtureChannels createFromXML(String xmlData) {
		XMLFixtureChannels fixtureChannelsXML = null;
		try {
			StringReader reader = new StringReader(xmlData);
			JAXBContext jc = JAXBContext.newInstance(XMLFixtureChannels.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			fixtureChannelsXML = (XMLFixtureChannels) (unmarshaller.unmarshal(reader));
		}
		catch (JAXBException e) {
			// Parse failures are printed and give null, which callers must check before calling
			// validator.
			e.printStackTrace();
		}

		return fixtureChannelsXML;
	}

	/**
	 * Each call returns a new validator with its own ValidityResult, so earlier results are not
	 * shared.
	 */
	public XMLFixChlsValidator validator() {
		return new XMLFixChlsValidator(this);
	}
}
