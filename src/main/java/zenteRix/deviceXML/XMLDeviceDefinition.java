package zenteRix.deviceXML;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.StringReader;

/**
 * A module's device definition, as read from the device (config:supports?) or from DeviceConfig/
 */
@XmlRootElement(name = "XmlResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class XMLDeviceDefinition {

	@XmlElement(name = "Identity")
	public Identity Identity;

	@XmlElement(name = "Supply")
	public Supply supply;

	@XmlElement(name = "Measure")
	public Features measure;

	@XmlElement(name = "Triggering")
	public Features triggering;

	@XmlElement(name = "SelfTest")
	public SelfTest selfTest;

	@XmlElement(name = "PolledMeasurements")
	public PolledMeasurements polledMeasurements;

	public XMLDeviceDefinition() {
	}

	/**
	 * Read the definition from an XML string
	 * @param xmlData the XML
	 * @return the definition, or null if the XML can't be read
	 */
	static public XMLDeviceDefinition createFromXML(String xmlData) {
		XMLDeviceDefinition xmlDevDef = null;
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(XMLDeviceDefinition.class).createUnmarshaller();
			xmlDevDef = (XMLDeviceDefinition) unmarshaller.unmarshal(new StringReader(xmlData));
		}
		catch (JAXBException e) {
			e.printStackTrace();
		}
		return xmlDevDef;
	}

	/**
	 * Read the definition from a file
	 * @param path directory holding the file, e.g. "DeviceConfig/"
	 * @param fileName name of the file, e.g. "default.xml"
	 * @return the definition, or null if the file can't be read
	 */
	static public XMLDeviceDefinition createFromXML(String path, String fileName) {
		XMLDeviceDefinition xmlDevDef = null;
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(XMLDeviceDefinition.class).createUnmarshaller();
			xmlDevDef = (XMLDeviceDefinition) unmarshaller.unmarshal(new File(path, fileName));
		}
		catch (JAXBException e) {
			e.printStackTrace();
		}
		return xmlDevDef;
	}
}
