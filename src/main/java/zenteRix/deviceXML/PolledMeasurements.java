/*
 * Holds the Measurement elements of a polled measurement set in one JAXB-bound list.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

public class PolledMeasurements {
    private List<Measurement> measurements = new ArrayList<>();

    @XmlElement(name = "Measurement")
    public List<Measurement> getMeasurements() {
        return measurements;
    }

    /**
     * Appends one measurement per call instead of replacing the list.
     */
    public void setMeasurements(Measurement measurement) {
        this.measurements.add(measurement);
    }

}
