/*
 * Maps a feature element through JAXB field access: Name fills name, each Param joins params and
 * each ParamList joins paramLists.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A named device feature with its parameters and lists of options
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Feature {

	@XmlElement(name = "Name")
	private String name;

	/**
	 * Initialised empty, so the getters give an empty list rather than null when a feature has no
	 * such children.
	 */
	@XmlElement(name = "Param")
	private List<Param> params = new ArrayList<>();

	@XmlElement(name = "ParamList")
	private List<ParamList> paramLists = new ArrayList<>();

	public Feature() {
	}

	public String getName() {
		return name;
	}

	public List<Param> getParam() {
		return params;
	}

	public List<ParamList> getParamList() {
		return paramLists;
	}
}
