/*
 * Root element "Properties" of an XML settings document, mapped by JAXB with child elements in the
 * order lastModified, Defaults, debugMode. The debug flag is held in a JavaFX BooleanProperty, but
 * JAXB reads and writes it through the plain boolean getter and setter.
 */
package properties;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

@XmlType(propOrder = { "lastModified", "defaultProperties", "debugMode" })
@XmlRootElement(name = "Properties")
public class AppPropertiesData {

    public String lastModified = "";

    private BooleanProperty debugModeProperty = new SimpleBooleanProperty(false);

    @XmlElement(name="Defaults")
    public qpsProperties defaultProperties = null;
    
    public AppPropertiesData() {
    }

    public boolean getDebugMode() {
        return debugModeProperty.get();
    }

    public void setDebugMode(boolean debugMode) {
        this.debugModeProperty.set(debugMode);
    }

    // Kept out of the XML so the flag is written only once; setDebugMode changes this same object,
    // so its listeners see the change.
    @XmlTransient
    public BooleanProperty getDebugModeProperty() {
        return debugModeProperty;
    }

    // Replacing the object leaves anything bound to the old one behind.
    public void setDebugModeProperty(BooleanProperty debugModeProperty) {
        this.debugModeProperty = debugModeProperty;
    }

}
