package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parameters, e.g. one fixture channel group or the general fixture parameters
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Group {

	@XmlElement(name = "Param")
	private List<Param> params = new ArrayList<>();

	public Group() {
	}

	public List<Param> getParam() {
		return params;
	}
}
