/*
 * Binds a named list of Value strings for JAXB, with one backing list shared by both getters.
 */
package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

public class ParamList {

    private String name;
    private ArrayList<String> valueList = new ArrayList<>();

    /**
     * Value elements are bound only through this getter, which returns the same list as
     * getValueList.
     */
    @XmlElement(name = "Value")
    public List<String> getValuet() {
        return valueList;
    }

    public void setValue(String value) {
        this.valueList.add(value);
    }


    /**
     * Kept out of XML binding so the values map once.
     */
    @XmlTransient
    public List<String> getValueList() {
        return valueList;
    }

    /**
     * Swaps the backing list, so later setValue calls append to the new one.
     */
    public void setValueList(ArrayList<String> value) {
        this.valueList = value;
    }


    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
