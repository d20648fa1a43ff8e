/*
 * JAXB binds a function element's name, description, returnType and parameters children straight
 * onto the fields, because FIELD access needs no setters. parameters starts as an empty
 * Parameters, so a function without that element still returns an object.
 */
package application.chartWindow.tabPanes.controls.synchls.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A synthetic channel function, a <function> of the device's function definitions
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Function {

	@XmlElement(name = "name")
	private String name;

	@XmlElement(name = "description")
	private String description;

	@XmlElement(name = "returnType")
	private String returnType;

	@XmlElement(name = "parameters")
	private Parameters parameters = new Parameters();

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getReturnType() {
		return returnType;
	}

	public Parameters getParameters() {
		return parameters;
	}
}
