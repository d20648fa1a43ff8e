/*
 * Loads and saves synthetic channel function definitions as XML files with the .scf extension,
 * moving rows into and out of the ChannelFunctionsTable held by the SyntheticChannelsControl
 * passed in. Both paths open a JavaFX file chooser over the primary stage, starting in the folder
 * this handler last used or else one taken from AppProperties. Each row becomes a
 * SyntheticChannelFunction element whose displayName, displayGroup and functionName attributes
 * hold the row's names, and whose FunctionArguments child carries one attribute per argument named
 * argument_0, argument_1 and so on; loading reverses this. Caught parse, I/O and configuration
 * errors only produce a log message, and rows already added during a load stay in the table.
 */
package application.chartWindow.tabPanes.controls.synchls;

import application.Globals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.stage.FileChooser;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import properties.AppProperties;

public class FileHandler {

  private static final Logger LOGGER = Logger.getLogger(FileHandler.class.getName());
  private final SyntheticChannelsControl syntheticChannelsControl;
  private static final String SCF_EXTENSION = "scf";

  /**
   * Shared by load and save, so a file picked in one dialog sets the starting folder of the next;
   * it stays null until the first successful pick.
   */
  private String previousDir = null;

  public FileHandler(SyntheticChannelsControl syntheticChannelsControl) {
    this.syntheticChannelsControl = syntheticChannelsControl;
  }

  public void loadFunctions() {
    FileChooser fileChooser = new FileChooser();
    // The folder is chosen in this order: this handler's last folder, then the previous user
    // directory, then the application file directory.
    String fileDirectory = previousDir;
    if (fileDirectory == null) {
      fileDirectory = AppProperties.getPreviousUserDirectory();
      if (fileDirectory == null) {
        fileDirectory = AppProperties.getFileDirectory();
      }
    }
    fileChooser.setInitialDirectory(new File(fileDirectory));

    // Clearing first leaves the .scf filter as the only choice in the dialog.
    fileChooser.getExtensionFilters().clear();

    FileChooser.ExtensionFilter scfExtFilter = new FileChooser.ExtensionFilter(
        "Synthetic Ch. Functions (.scf)",
        "*." + SCF_EXTENSION
    );

    fileChooser.getExtensionFilters().add(scfExtFilter);
    fileChooser.setTitle("Load Synthetic Functions");

    File file = fileChooser.showOpenDialog(Globals.primaryStage);
    // A cancelled dialog returns null, and nothing is read.
    if (file != null) {
      previousDir = file.getParent();
      try (InputStream is = Files.newInputStream(file.toPath())) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations so external entities cannot be resolved
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        documentBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(is);

        document.getDocumentElement().normalize();
        NodeList nList = document.getElementsByTagName("SyntheticChannelFunctions");
        for (int i = 0; i < nList.getLength(); i++) {
          Node node = nList.item(i);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;

            // getElementsByTagName searches all descendants of the element, not only its direct
            // children.
            NodeList functionsNList = element.getElementsByTagName("SyntheticChannelFunction");
            for (int j = 0; j < functionsNList.getLength(); j++) {
              Node functionNode = functionsNList.item(j);
              Element functionElement = (Element) functionNode;
              String displayName = functionElement.getAttribute("displayName");
              String displayGroup = functionElement.getAttribute("displayGroup");
              String functionName = functionElement.getAttribute("functionName");

              NodeList functionArgumentsNList = functionElement
                  .getElementsByTagName("FunctionArguments");
              // Only the first FunctionArguments element of each function is read.
              Element functionArgumentElement = (Element) functionArgumentsNList.item(0);
              NamedNodeMap functionArgAttributes = functionArgumentElement.getAttributes();
              // Builds a fixed-size list with one null slot per attribute, filled by index because
              // the DOM does not give attributes in an order tied to their names; Arrays.asList
              // allows set but not add.
              List<String> functionArgumentValues = Arrays.asList(
                  new String[functionArgAttributes.getLength()]);

              for (int k = 0; k < functionArgAttributes.getLength(); k++) {
                Attr attribute = (Attr) functionArgAttributes.item(k);
                String attributeName = attribute.getName();
                String attributeValue = attribute.getValue();
                // The index is the text after the first underscore, so "argument_2" fills slot 2;
                // for n attributes the names must number 0 to n-1, or the parse or the set fails.
                String parameterIndexStr = attributeName
                    .substring(attributeName.indexOf("_") + 1);
                int parameterIndex = Integer.parseInt(parameterIndexStr);
                functionArgumentValues.set(parameterIndex, attributeValue);
              }

              // The entry is built in full, including its create command, before the duplicate
              // check; an entry whose display name and group already match a table row is dropped.
              ChannelFunctionsTableRowEntry newEntry = syntheticChannelsControl.channelFunctionsTable.generateNextEntry();
              newEntry.setChannelName(displayName);
              newEntry.setGroupName(displayGroup);
              newEntry.setFunctionName(functionName);
              newEntry.setFunctionArguments(functionArgumentValues);
              newEntry.setCommandExpression(SyntheticChannelCommandUtils.generateCreateCommandString(displayName, displayGroup, functionName, functionArgumentValues));
              boolean rowAlreadyInTable = syntheticChannelsControl.channelFunctionsTable
                  .isAlreadyTableDisplayNameGroup(newEntry);
              if (!rowAlreadyInTable) {
                syntheticChannelsControl.channelFunctionsTable.addRow(newEntry);
              }
            }
          }
        }
      } catch (SAXException | IOException | ParserConfigurationException e) {
        LOGGER.severe("Failed to load synthetic channel definitions from file");
      }
    }
  }

  /**
   * Method to open a file chooser and save the channel functions found in the table
   */
  public void saveFunctions() {
    FileChooser fileChooser = new FileChooser();
    String fileDirectory = previousDir;
    if (fileDirectory == null) {
      fileDirectory = AppProperties.getPreviousUserDirectory();
      if (fileDirectory == null) {
        fileDirectory = AppProperties.getFileDirectory();
      }
    }
    fileChooser.setInitialDirectory(new File(fileDirectory));
    FileChooser.ExtensionFilter scfExtFilter = new FileChooser.ExtensionFilter(
        "Synthetic Ch. Functions (.scf)",
        "*." + SCF_EXTENSION
    );

    fileChooser.getExtensionFilters().add(scfExtFilter);
    fileChooser.setTitle("Save Synthetic Functions");

    File selectedFile = fileChooser.showSaveDialog(Globals.primaryStage);
    if (selectedFile == null) {
      return;
    }
    previousDir = selectedFile.getParent();
    // When no filter is reported, the .scf filter's description is assumed, so the suffix rule
    // below still applies.
    FileChooser.ExtensionFilter selectedFilter = fileChooser.getSelectedExtensionFilter();
    String selectedExt = (selectedFilter != null) ? selectedFilter.getDescription() : scfExtFilter.getDescription();
    if (selectedExt.equals(scfExtFilter.getDescription()) && !selectedFile.getName()
        .endsWith(".scf")) {
      // For example, a chosen name "funcs" in folder D is saved as D/funcs.scf, while a name
      // already ending in .scf is kept as it is.
      selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + ".scf");
    }

    String xmlFilePath = selectedFile.getAbsolutePath();
    try {
      DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
      Document document = documentBuilder.newDocument();
      Element root = document.createElement("SyntheticChannelFunctions");
      root.setAttribute("version", "1.0");
      document.appendChild(root);

      ChannelFunctionsTable channelFunctionsTable = syntheticChannelsControl.channelFunctionsTable;
      ObservableList<ChannelFunctionsTableRowEntry> tableItems = channelFunctionsTable.table
          .getItems();
      // Rows are written in the table's current item order, and each argument goes to argument_0
      // upward so that loadFunctions can return it to the same slot.
      for (ChannelFunctionsTableRowEntry tableRow : tableItems) {
        String chName = tableRow.getChannelName();
        String displayGrp = tableRow.getGroupName();
        String functionName = tableRow.getFunctionName();
        List<String> functionArguments = tableRow.getFunctionArguments();
        Element functionElement = document.createElement("SyntheticChannelFunction");
        functionElement.setAttribute("displayName", chName);
        functionElement.setAttribute("displayGroup", displayGrp);
        functionElement.setAttribute("functionName", functionName);

        Element functionArgumentsElement = document.createElement("FunctionArguments");
        for (int j = 0; j < functionArguments.size(); j++) {
          functionArgumentsElement
              .setAttribute("argument_" + j, functionArguments.get(j));
        }
        functionElement.appendChild(functionArgumentsElement);
        root.appendChild(functionElement);
      }
      // create the xml file
      //transform the DOM Object to an XML File
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      DOMSource domSource = new DOMSource(document);

      StreamResult streamResult = new StreamResult(new File(xmlFilePath));

      // The file is written only in this single step, so a failure while building the document
      // leaves the chosen file as it was.
      transformer.transform(domSource, streamResult);
    } catch (ParserConfigurationException | TransformerException pce) {
      LOGGER.severe("Failed to save synthetic channels to file");
    }

  }

}
