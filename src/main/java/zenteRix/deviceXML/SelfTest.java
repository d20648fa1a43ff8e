/*
 * Binds a self-test as a list of MeasureVoltage elements for JAXB.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

public class SelfTest {
    private List<MeasureVoltage> MeasureVoltages = new ArrayList<>();

    @XmlElement(name = "MeasureVoltage")
    public List<MeasureVoltage> getMeasureVoltages() {
        return MeasureVoltages;
    }

    /**
     * Adds one MeasureVoltage per call; the list starts empty, never null.
     */
    public void setMeasureVoltages(MeasureVoltage measureVoltage) {
        this.MeasureVoltages.add(measureVoltage);
    }



}
