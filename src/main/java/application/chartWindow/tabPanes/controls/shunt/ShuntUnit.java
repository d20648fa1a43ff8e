/*
 * Pairs each shunt resistance unit with the identifier written to XML and the label shown to
 * users, and converts either form back to a constant, with ERROR standing for null or unmatched
 * input.
 */
package application.chartWindow.tabPanes.controls.shunt;

import java.util.Arrays;

public enum ShuntUnit {

    MICRO_OHM("MicroOhm","u\u03A9"),
    MILLI_OHM("MilliOhm","m\u03A9"),
    OHM("Ohm","\u03A9"),
    KILO_OHM("KiloOhm","k\u03A9"),
    MEGA_OHM("MegaOhm","M\u03A9"),
    ERROR("ERROR-UNITS-UNKNOWN","ERROR");

    private final String xmlId;
    private final String displayValue;

    ShuntUnit(String xmlId,String displayValue){
        this.xmlId = xmlId;
        this.displayValue = displayValue;
    }

    public String getXmlId(){
        return xmlId;
    }

    public String getDisplayValue(){
        return displayValue;
    }

    /**
     * Matching trims the input and ignores case, so " ohm " yields OHM.
     */
    public static ShuntUnit fromXmlId(String id){
        if(id == null){
            return ERROR;
        }
        return Arrays.stream(ShuntUnit.values())
                .filter(shuntUnit -> shuntUnit.xmlId.equalsIgnoreCase(id.trim()))
                .findAny()
                .orElse(ERROR);
    }

    /**
     * Matching trims but keeps case, which is what tells MILLI_OHM from MEGA_OHM, since their
     * labels differ only in the case of the prefix letter.
     */
    public static ShuntUnit fromDisplayValue(String value){
        if(value == null){
            return ERROR;
        }
        return Arrays.stream(values())
                .filter(shuntUnit -> shuntUnit.displayValue.equals(value.trim()))
                .findAny()
                .orElse(ERROR);
    }

}
