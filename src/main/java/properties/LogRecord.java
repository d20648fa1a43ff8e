/*
 * Holds the text of one XML log record's child elements as strings. It is filled either from a
 * parsed DOM element or from the raw lines between record tags, and it can test the record's day
 * and write it back out as XML text. Any field whose tag is never found stays null.
 */
package properties;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogRecord {

  public String date;

  public String millis;

  public String sequence;

  public String logger;

  public String level;

  /**
   * Holds the "class" element; class is a reserved word in Java.
   */
  public String clazz;

  public String method;

  public String thread;

  public String message;

  public LogRecord() {
  }

  public LogRecord(Element logRecordElement) {

    NodeList nodeList = logRecordElement.getChildNodes();
    // Only element children are read, so whitespace and text nodes between them are skipped.
    // Unknown element names are ignored, and a repeated name keeps its last value.
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      if (node instanceof Element) {
        Element recordElement = (Element) node;

        String elementName = recordElement.getNodeName();
        // Gives the entity-decoded text of the element and all its descendants.
        String elementContext = recordElement.getTextContent();

        if (elementName.equals("date")) {
          this.date = elementContext;
        }

        if (elementName.equals("millis")) {
          this.millis = elementContext;
        }

        if (elementName.equals("sequence")) {
          this.sequence = elementContext;
        }

        if (elementName.equals("logger")) {
          this.logger = elementContext;
        }

        if (elementName.equals("level")) {
          this.level = elementContext;
        }

        if (elementName.equals("class")) {
          this.clazz = elementContext;
        }

        if (elementName.equals("method")) {
          this.method = elementContext;
        }

        if (elementName.equals("thread")) {
          this.thread = elementContext;
        }

        if (elementName.equals("message")) {
          this.message = elementContext;
        }
      }
    }
  }

  public LogRecord(List<String> recordEntries) {

    // Each line is tested for every tag, so one line holding several tags fills several fields. A
    // later line with the same tag overwrites the earlier value.
    for (String entry : recordEntries) {
      if (entry.contains("<date>")) {
        this.date = extractValue(entry, "date");
      }
      if (entry.contains("<millis>")) {
        this.millis = extractValue(entry, "millis");
      }
      if (entry.contains("<sequence>")) {
        this.sequence = extractValue(entry, "sequence");
      }
      if (entry.contains("<logger>")) {
        this.logger = extractValue(entry, "logger");
      }
      if (entry.contains("<level>")) {
        this.level = extractValue(entry, "level");
      }
      if (entry.contains("<class>")) {
        this.clazz = extractValue(entry, "class");
      }
      if (entry.contains("<method>")) {
        this.method = extractValue(entry, "method");
      }
      if (entry.contains("<thread>")) {
        this.thread = extractValue(entry, "thread");
      }
      if (entry.contains("<message>")) {
        this.message = extractValue(entry, "message");
      }
    }
  }

  private String extractValue(String entry, String tagName) {
    String startTag = "<" + tagName + ">";
    String endTag = "</" + tagName + ">";
    // Uses the first opening and the first closing tag on the line; for example,
    // "<level>INFO</level>" gives "INFO". The text is returned raw, so escapes such as &amp; stay
    // undecoded, unlike the DOM constructor. A missing tag gives null, which overwrites any
    // earlier value.
    int startIndex = entry.indexOf(startTag);
    int endIndex = entry.indexOf(endTag);
    if (startIndex != -1 && endIndex != -1) {
      String value = entry.substring(startIndex + startTag.length(), endIndex);
      return value;
    }
    return null;
  }

  /**
   * Check if this log record has date in the passed date string.
   *
   * @param timestampString Day the record date must start with.
   * @return boolean.
   */
  public boolean isDateSameDay(String timestampString) {
    // Check for null
    if (this.date == null) {
      return false;
    }

    // Check the date starts with the given day
    if (this.date.startsWith(timestampString)) {
      return true;
    }

    return false;
  }

  /**
   * Return this log record as an XML string.
   *
   * @return XML text of the record.
   */
  public String asXMLString() {
    // Null fields are written as the text "null", and values go in without escaping. Each element
    // sits on its own line, which is the layout the line-based constructor reads back.
    StringBuilder sb = new StringBuilder();
    sb.append("<record>");
    sb.append("\n");
    sb.append("<date>" + this.date + "</date>");
    sb.append("\n");
    sb.append("<millis>" + this.millis + "</millis>");
    sb.append("\n");
    sb.append("<sequence>" + this.sequence + "</sequence>");
    sb.append("\n");
    sb.append("<logger>" + this.logger + "</logger>");
    sb.append("\n");
    sb.append("<level>" + this.level + "</level>");
    sb.append("\n");
    sb.append("<class>" + this.clazz + "</class>");
    sb.append("\n");
    sb.append("<method>" + this.method + "</method>");
    sb.append("\n");
    sb.append("<thread>" + this.thread + "</thread>");
    sb.append("\n");
    sb.append("<message>" + this.message + "</message>");
    sb.append("\n");
    sb.append("</record>");
    sb.append("\n");
    String s = sb.toString();
    return s;
  }

}
