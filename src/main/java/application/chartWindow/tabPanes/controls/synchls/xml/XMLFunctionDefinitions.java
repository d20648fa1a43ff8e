/*
 * Fetches a virtual device's synthetic channel function definitions as XML and binds them to Java
 * objects. getFunctionDefinitionsXML sends a query command, logs a one-line summary and joins the
 * response lines into a single XML document with a declaration. createFromXML then unmarshals that
 * string through JAXB and a stream reader into this root type, whose list holds one Function per
 * function element. toNameFunctionMap indexes the bound functions by name for lookup.
 */
package application.chartWindow.tabPanes.controls.synchls.xml;

import RenlaTra.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import zenteRix.virtualDevice.VirtualDevice;

@XmlRootElement(name = "functionDefinitions")
@XmlAccessorType(XmlAccessType.FIELD)
public class XMLFunctionDefinitions {

    private static final Logger LOGGER = Logger.getLogger(XMLFunctionDefinitions.class.getName());
    /**
     * Must match a whole trimmed line; the greedy group spans from the first <name> to the last
     * </name>, so "<name>plus</name>" yields "plus".
     */
    private static final Pattern NAME_ELEMENT_PATTERN = Pattern.compile(
            "<name>(?<value>.+)</name>"
    );
    /**
     * Starts empty, so toNameFunctionMap works on an instance built without unmarshalling.
     */
    @XmlElement(name = "function")
    private List<Function> functions = new ArrayList<>();

    public List<Function> getFunctions() {
        return functions;
    }

    /**
     * Stores the given reference as is; passing null makes a later toNameFunctionMap call throw.
     */
    public void setFunctions(List<Function> functions) {
        this.functions = functions;
    }

    /**
     * Keeps definition order; for duplicate names the later Function replaces the value while the
     * key keeps its first position.
     */
    public Map<String, Function> toNameFunctionMap() {
        Map<String, Function> result = new LinkedHashMap<>();

        functions.forEach(function -> result.put(function.getName(), function));

        return result;
    }

    public static String getFunctionDefinitionsXML(VirtualDevice virtualDevice) {
        String cmd = "stream created function definitions?";
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, cmd);
        List<String> response = devResObj.rawDeviceResponse;

        String msg = xmlLoggingMessage(cmd, response);
        LOGGER.info(msg);

        // Two or fewer lines count as failure, the same threshold xmlLoggingMessage uses, so the
        // log and the null return agree.
        if (response.size() <= 2) {
            // There has been a problem
            return null;
        }

        // Lines are trimmed and joined with no separator, and lines that are exactly ">" are
        // dropped, e.g. [" <a>", "x</a>", ">"] becomes "<a>x</a>".
        String retVal = response.stream().map(String::trim).filter(s -> !s.equals(">")).collect(Collectors.joining());

        if (!retVal.startsWith("<?xml")) {
            retVal = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + retVal;
        }

        return retVal;
    }

    private static String xmlLoggingMessage(String command, List<String> response) {
        StringBuilder sb = new StringBuilder();
        sb.append("Cmd: ").append(command).append(", Res: ");

        if (response.size() > 2) {
            // Both filters test the untrimmed line, so indented function or name lines are not
            // counted or picked.
            int numFunctions = (int) response.stream().filter(s -> s.startsWith("<function>")).count();

            String functionName = response
                    .stream()
                    .filter(s -> s.startsWith("<name>"))
                    .map(String::trim)
                    .findFirst()
                    .map(s -> {
                        Matcher matcher = NAME_ELEMENT_PATTERN.matcher(s);
                        // A non-matching line maps to null, which empties the Optional, so orElse
                        // gives "".
                        return matcher.matches() ? matcher.group("value") : null;
                    }).orElse("");

            sb
                    .append("OK - ")
                    .append(numFunctions).append(" functions supported: ").append(functionName).append(", ...");
        } else if (response.isEmpty()) {
            sb.append("Error extracting synthetic channel function definitions");
        } else {
            // response.size() is 1 or 2
            sb.append(response.get(0));
        }

        return sb.toString();
    }

    public static XMLFunctionDefinitions createFromXML(String xmlData) {
        return createFromXML(xmlData, false);
    }

    public static XMLFunctionDefinitions createFromXML(String xmlData, boolean debugToStdOut) {

        // Null or empty input returns null before JAXB runs, the same value as a parse failure, so
        // a null from getFunctionDefinitionsXML can be passed straight in.
        if (xmlData == null || xmlData.isEmpty()) {
            return null;
        }

        try {
            JAXBContext jc = JAXBContext.newInstance(XMLFunctionDefinitions.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            StringReader reader = new StringReader(xmlData);
            // DTDs and external entities are not needed for the device response
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(reader);
            XMLFunctionDefinitions functionDefinitions = (XMLFunctionDefinitions) unmarshaller.unmarshal(xmlReader);

            if (debugToStdOut) {
                // Used for debugging
                Marshaller marshaller = jc.createMarshaller();
                // Prints the re-marshalled object, showing what JAXB actually bound rather than
                // the raw input.
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                marshaller.marshal(functionDefinitions, System.out);
            }

            return functionDefinitions;
        } catch (JAXBException | XMLStreamException e) {
            LOGGER.severe("Failed to parse xml function definitions");
            return null;
        }
    }
}
