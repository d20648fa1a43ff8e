/*
 * Holds the list that JAXB fills from a synthetic channel function's parameters element, one entry
 * per parameter child.
 */
package application.chartWindow.tabPanes.controls.synchls.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The <parameters> of a synthetic channel function
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Parameters {

	/**
	 * Starts as an empty list, so a function with no parameter elements still gives a list to
	 * iterate.
	 */
	@XmlElement(name = "parameter")
	private List<Parameter> parameters = new ArrayList<>();

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Parameter> getParameters() {
		return parameters;
	}
}
