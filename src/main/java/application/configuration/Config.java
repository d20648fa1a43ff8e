/*
 * Contract for one named section of the configuration file. Each section reports its element name,
 * its default and current XML as lists of line strings, and whether it is in its default state.
 * The default methods build single tags as plain strings.
 */
package application.configuration;

import java.util.List;

public interface Config {

    public String xmlElementName();

    public List<String> xmlDefaultConfig();

    public List<String> getXMLConfig();

    public void setXMLConfig(List<String> config);

    public boolean isDefault();

    default public String asXMLElement(String elementName, boolean opening) {
        if (opening) return "<" + elementName + ">";

        return "</" + elementName + ">";
    }

    /**
     * Builds an opening tag with a name attribute, e.g. ("Config", "ChannelsTree") gives <Config
     * name="ChannelsTree">.
     */
    default public String asXMLElement(String elementName, String attributeName) {
        return "<" + elementName + " name=\"" + attributeName + "\">";
    }

    default public String asXMLEmptyElement(String elementName) {
        return "<" + elementName + "/>";
    }

    default public String asXMLField(String fieldName, String fieldValue) {
        return "<" + fieldName + ">" + fieldValue + "</" + fieldName + ">";
    }
}
