/*
 * Binds one Param element through JAXB field access, its Name and Value children filling name and
 * value as raw strings; callers such as XMLFixChlsValidator parse value themselves.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A named value of a device definition element, e.g. <Param><Name>MaxVoltage</Name><Value>3600mV</Value></Param>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Param {

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Value")
	private String value;

	public Param() {
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
