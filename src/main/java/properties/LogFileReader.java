package properties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LogFileReader {

    private File logFile;

    /** Default constructor. */
    public LogFileReader() {
        this.logFile = null;
    }

    /**
     * Constructor takes in log file path.
     *
     * @param logFilePath Path of the log file.
     */
    public LogFileReader(String logFilePath) {
        this.logFile = new File(logFilePath);
    }

    /**
     * Constructor takes in a log file.
     *
     * @param logFile The log file.
     */
    public LogFileReader(File logFile) {
        this.logFile = logFile;
    }

    /**
     * Get log file contents as a whole text string.
     *
     * @return String of log file text.
     */
    public String logFileToString() {
        String logText = null;

        try {
            // Needs a file to be set. A missing or unreadable file returns null instead of
            // throwing.
            InputStream inputStream = new FileInputStream(this.logFile);
            logText = readFromInputStream(inputStream);
        } catch (FileNotFoundException exception) {
            return null;
        } catch (IOException exception) {
            return null;
        }

        return logText;
    }

    /**
     * Read input stream and return text string.
     *
     * @param inputStream Stream to read; closed when done.
     * @return String.
     * @throws IOException
     */
    private String readFromInputStream(InputStream inputStream) throws IOException {
        StringBuilder resultStringBuilder = new StringBuilder();
        // The try-with-resources closes the caller's stream. The platform default charset is used,
        // and every line, including the last, ends with "\n".
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                resultStringBuilder.append(line).append("\n");
            }
        }
        return resultStringBuilder.toString();
    }

    /**
     * Get all the records in the log file whose date contains the given date string.
     *
     * @param dateString Date text to match.
     * @return List of log records.
     */
    public List<LogRecord> logRecords(String dateString) {
        List<LogRecord> logRecords = new ArrayList<LogRecord>();

        // Uses contains, not starts-with, so a partial date such as year and month matches every
        // record within it.
        String xPathExpression = "/log/record[date[contains(text(),'" + dateString + "')]]";

        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathExpression expr;
        try {
            expr = xPath.compile(xPathExpression);
        } catch (XPathExpressionException exception) {
            return logRecords;
        }

        // The file can hold several XML documents one after another, each starting with a header.
        // Each is parsed on its own.
        List<String> xmlBlocks = logFileXMLBlocks();
        for (int i = 0; i < xmlBlocks.size(); i++) {
            String xmlBlock = xmlBlocks.get(i);
            Document document;
            try {
                document = logFileDocument(xmlBlock);
                NodeList nodeList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
                if (nodeList == null) {
                    return null;
                }

                for (int j = 0; j < nodeList.getLength(); j++) {
                    Node node = nodeList.item(j);
                    if (node instanceof Element) {
                        Element recordElement = (Element) node;

                        LogRecord logRecord = new LogRecord(recordElement);
                        logRecords.add(logRecord);
                    }
                }

            } catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException exception) {
                return logRecords;
            }
        }

        return logRecords;
    }

    /**
     * Get all log records for the current day with no XML tags.
     *
     * @return List of log records for the current day.
     */
    public List<LogRecord> logRecordsToday() {
        // Today's day as yyyy-MM-dd in the default time zone, matched as a prefix of each record
        // date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String timestampString = sdf.format(timestamp);

        List<LogRecord> logRecords = logRecords_noXML(timestampString);

        return logRecords;
    }

    /**
     * Return the XML document from the log file.
     *
     * @return Document.
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    private Document logFileDocument() throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(logFile);

        return doc;
    }

    /**
     * Return XML document parsed from a string of log file data.
     *
     * @param xmlData XML text to parse.
     * @return Document.
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    private Document logFileDocument(String xmlData) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External DTD loading and external entities are turned off, so parsing reads only the log
        // text. An unsupported feature throws ParserConfigurationException.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();

        InputSource is = new InputSource(new StringReader(xmlData));
        Document doc = builder.parse(is);

        return doc;
    }

    /**
     * Get log data in XML blocks within the log file.
     *
     * @return List of string blocks within the log file.
     */
    private List<String> logFileXMLBlocks() {
        List<String> xmlBlocks = new ArrayList<String>();

        // The header must match exactly at the start of a line, including encoding and standalone.
        // Any other declaration is treated as content of the current block.
        String searchString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String prevLine = null;
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = br.readLine()) != null) {
                if (line.startsWith(searchString)) {
                    // The first header starts the first block. Text before it becomes a separate
                    // block of its own.
                    if (sb.length() == 0) {
                        sb.append(line);
                    } else {
                        // A preceding document that was never closed gets a closing </log> so it
                        // can parse. prevLine is non-null here because the builder already holds a
                        // line.
                        if (!prevLine.contains("</log>")) {
                            sb.append("</log>");
                        }
                        String xmlBlock = sb.toString();
                        xmlBlocks.add(xmlBlock);
                        sb.setLength(0);
                        sb.append(line);
                    }
                } else {
                    // Lines are joined with no separator.
                    sb.append(line);
                }
                prevLine = line;
            }

            // The final block gets the same closing. An empty file yields one empty block, which
            // fails to parse in logRecords and gives an empty result.
            if (prevLine != null && !prevLine.contains("</log>")) {
                sb.append("</log>");
            }
            String xmlBlock = sb.toString();
            xmlBlocks.add(xmlBlock);
        } catch (IOException exception) {
            // A read error returns the blocks completed so far.
            return xmlBlocks;
        }

        return xmlBlocks;
    }

    /**
     * Return the log records of a particular day without the XML header.
     *
     * @param dateString Day the record dates must start with.
     * @return List of log records for a specified day.
     */
    public List<LogRecord> logRecords_noXML(String dateString) {
        // Needs <record> and </record> at the very start of their lines, and each child element on
        // a single line. Lines outside a record are ignored.
        List<LogRecord> logRecords = new ArrayList<LogRecord>();

        // Define the record markers.
        String recordStart = "<record>";
        String recordEnd = "</record>";

        // Read the file and filter log records.
        List<String> recordEntries = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String line;
            boolean withinRecordBlock = false;
            while ((line = br.readLine()) != null) {
                // If the line marks the start of a record.
                if (line.startsWith(recordStart)) {
                    // Clear the record lines data-structure for each new record block.
                    recordEntries.clear();
                    withinRecordBlock = true;
                } else if (line.startsWith(recordEnd)) {
                    // On record block end line, create a log-record data-structure for the record line data.
                    LogRecord logRecord = new LogRecord(recordEntries);

                    // Store the log record based on the date filter.
                    if (logRecord.isDateSameDay(dateString)) {
                        // Add the record to the list.
                        logRecords.add(logRecord);
                    }

                    // Prefix match on the record date, unlike logRecords, which matches anywhere
                    // in it.
                    withinRecordBlock = false;
                } else {
                    // Add the line to record entries.
                    if (withinRecordBlock) {
                        recordEntries.add(line);
                    }
                }
            }
        } catch (IOException exception) {
            return logRecords;
        }

        return logRecords;
    }
}
