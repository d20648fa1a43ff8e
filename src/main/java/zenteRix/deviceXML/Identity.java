package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Identity of the module described by a device definition; its Class tells the kind of module
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Identity {

	@XmlElement(name = "Class")
	private String moduleClass;

	public Identity() {
	}

	public boolean isPPM() {
		return "PPM".equalsIgnoreCase(moduleClass);
	}

	/** a PPM+ is a PAM based module, so it is a PAM too */
	public boolean isPAM() {
		return "PAM".equalsIgnoreCase(moduleClass) || isPPM_PAM();
	}

	public boolean isPPM_PAM() {
		return "PPM_PAM".equalsIgnoreCase(moduleClass);
	}

	public boolean isPAM_AC() {
		return "PAM_AC".equalsIgnoreCase(moduleClass);
	}
}
