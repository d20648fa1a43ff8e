package application.chartWindow.tabPanes.controls.synchls.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A <parameter> of a synthetic channel function, e.g. name "source1", type "chanVoltage"
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Parameter {

	@XmlElement(name = "name")
	private String name;

	@XmlElement(name = "type")
	private String type;

	@XmlElement(name = "description")
	private String description;

	/** "all" when the parameter applies to every sub-type of the function */
	@XmlElement(name = "functionSubType")
	private String functionSubType = "all";

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getFunctionSubType() {
		return functionSubType;
	}

	/** a growable list of source channels */
	public boolean isNameSources() {
		return "sources".equalsIgnoreCase(name);
	}

	/** a single source channel */
	public boolean isNameSource() {
		return "source".equalsIgnoreCase(name);
	}

	/** one of several numbered source channels: source1, source2 ... */
	public boolean isNameSource_n() {
		return name != null && name.toLowerCase().matches("source\\d+");
	}
}
