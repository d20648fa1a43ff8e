/*
 * Holds the Param strings of one voltage measurement for JAXB binding.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

public class MeasureVoltage {

    private List<String> params = new ArrayList<>();

    @XmlElement(name = "Param")
    public List<String> getParams() {
        return params;
    }

    /**
     * Appends rather than replaces, so each call adds one Param.
     */
    public void setParams(String param) {
        this.params.add(param);
    }



}
