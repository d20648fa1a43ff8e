/*
 * Maps a channel element through JAXB field access: the Name child fills name and each Param child
 * is added to params.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A named channel (supply, fixture or synthetic channel) with its parameters
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Channel {

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Param")
	private List<Param> params = new ArrayList<>();

	public Channel() {
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the field itself, so changes made by callers reach this channel.
	 */
	public List<Param> getParam() {
		return params;
	}
}
