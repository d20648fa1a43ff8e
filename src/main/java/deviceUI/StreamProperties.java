/*
 * Shows a device's stream header as a two-column table in its own window, and copies the same
 * table to the clipboard as text. Each build asks the device for its header through the shared IO
 * server and parses the returned XML. It then reads the top-level values, the sample groups and
 * the channels, and turns them into rows of label pairs. propertiesInfoLines feeds both the grid
 * and the clipboard, so each refresh or copy queries the device again. The window is built once
 * from FXML in the constructor, then shown and hidden as needed.
 */
package deviceUI;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;
import application.qpsMainData;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Stage;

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

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.TimeUnit;
import src.com.quarch.utils.Utilities;

public class StreamProperties 
	{
	/**
	 * Supplies the device connection used to build the header command; it is set once, from the
	 * chart window.
	 */
	private VirtualDevice virtualDevice;
	/**
	 * Holds the FXML-injected grid and buttons, and is null until initialise has loaded the FXML.
	 */
	private StreamPropertiesController streamPropertiesController;
	private Stage stage;
	
	/**
	 * The steps run in this order because grid setup, listeners and the first fill all read the
	 * controller that initialise creates. The first fill queries the device at once, so the window
	 * has rows even before Refresh is pressed.
	 */
	public StreamProperties(ChartWindowController chartWindowController)
		{
		this.virtualDevice = chartWindowController.getVirtualDevice();
		initialise();
		initialiseGrid();
		addListeners();
		streamPropertiesInfo();		
		// Listens to the chart's stream run state for as long as that property lives; only a
		// change to true leads to any action.
		chartWindowController.getisStreamRunning().addListener((observable, oldValue, newValue) -> changedStreamRunning((Boolean) newValue));		
		}

	private void initialise()
		{
		// The FXML is looked up relative to this class's package.
		URL url = getClass().getResource("StreamPropertiesUI.fxml"); //$NON-NLS-1$
        FXMLLoader fxmlLoader = new FXMLLoader();
        
        // set the default classloader if it's currently null.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        
        // The location is set even though load reads from a stream, so relative references inside
        // the FXML resolve against the file's URL.
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try 
        	{
            AnchorPane root = fxmlLoader.load(url.openStream());
            Scene scene = new Scene(root);
            stage = new Stage();
            stage.setTitle("Stream Properties");
            stage.getIcons().add(new Image(AboutDialog.class.getResourceAsStream("icons/QPS_16x16.png")));
            stage.setScene(scene);
            stage.setResizable(false);
            // Owned by the main window, so it stays above that window and is closed with it.
            stage.initOwner(Globals.primaryStage);
        	} 
        catch (IOException exception) 
        	{
        	// On failure the method returns before the controller is fetched from the loader.
        	exception.printStackTrace();
        	return;
        	}
        
        streamPropertiesController = fxmlLoader.<StreamPropertiesController>getController();
		}

	private void initialiseGrid()
		{
		// Only a single row constraint of height 25 is set. GridPane applies constraints by index,
		// so it governs row 0 and later rows take default sizing.
		streamPropertiesController.gpDevice.getRowConstraints().clear();
		streamPropertiesController.gpDevice.getRowConstraints().add(new RowConstraints(25));

		streamPropertiesController.gpDevice.getColumnConstraints().clear();
		ColumnConstraints col0Constrants = new ColumnConstraints();
		// The label column takes 20% of the width and the value column the other 80%.
		col0Constrants.setPercentWidth(20);
		ColumnConstraints col1Constrants = new ColumnConstraints();
		col1Constrants.setPercentWidth(80);
		streamPropertiesController.gpDevice.getColumnConstraints().add(col0Constrants);
		streamPropertiesController.gpDevice.getColumnConstraints().add(col1Constrants);
		
		}	
	
	private void addListeners()
		{
		streamPropertiesController.btnCopy.setOnAction(new EventHandler<ActionEvent>() 
			{
		    @Override
		    public void handle(ActionEvent t) 
		    	{
		    	copyToClipboard();
		    	}
			});
		
		// Close only hides the stage, so show can bring back the same window with its current
		// rows.
		streamPropertiesController.btnClose.setOnAction(new EventHandler<ActionEvent>() 
			{
		    @Override
		    public void handle(ActionEvent t) 
		    	{
		    	hide();
		    	}
			});
		
		// Refresh asks the device again and rebuilds every row of the grid.
		streamPropertiesController.btnRefresh.setOnAction(new EventHandler<ActionEvent>() 
			{
		    @Override
		    public void handle(ActionEvent t) 
		    	{
		    	streamPropertiesInfo();
		    	}
			});

		}
	
	/**
	 * Builds the table as rows of {left label, right value}; every row has exactly two strings,
	 * and blank spacer rows use single spaces. If no header can be fetched, a single message row
	 * is returned. Otherwise the rows run: version, mode, main period, a spacer, one block per
	 * sample group, then one block per channel group with a sub-block for each channel.
	 */
	private List<String[]> propertiesInfoLines()
		{
		List<String[]> lines = new ArrayList<String[]>();
		
		Document xmlDoc = streamTextHeader();
		if (xmlDoc == null)
			{
			String leftLabel = "The stream header is not currently available";
			String rightLabel = " ";		
			String[] lineLabels = new String[] {leftLabel, rightLabel}; 
			lines.add(lineLabels);
			
			return lines;
			}
		
		String version = version(xmlDoc);
		String mode = mode(xmlDoc);
		String mainPeriod = mainPeriod(xmlDoc);
		
		// Both maps are HashMaps, so group blocks and channel group blocks appear in the map's
		// iteration order, not in document order.
		Map<Integer, Group> groups = groups(xmlDoc);
		Map<String, ChannelGroup> channels = channels(xmlDoc);

		// version
		String versionLeftLabel = "Version: ";
		String versionRightLabel = version;
		String[] versionLabels = new String[] {versionLeftLabel, versionRightLabel};
		lines.add(versionLabels);

		// mode
		String modeLeftLabel = "Mode: ";
		String modeRightLabel = mode;
		String[] modeLabels = new String[] {modeLeftLabel, modeRightLabel};
		lines.add(modeLabels);

		// main period
		String mainPeriodLeftLabel = "Main Period: ";
		String mainPeriodRightLabel = mainPeriod;
		String[] mainPeriodLabels = new String[] {mainPeriodLeftLabel, mainPeriodRightLabel};
		lines.add(mainPeriodLabels);

		lines.add(new String[] {" ", " "});
		
		
		Iterator<Map.Entry<Integer, Group>> it = groups.entrySet().iterator();
		while (it.hasNext())
			{
			Map.Entry<Integer, Group> entry = it.next();

			int groupId = entry.getKey();
			Group group = entry.getValue();

			// group id
			String groupHeaderLeftLabel = "Group Id " + groupId;
			String groupHeaderRightLabel = " ";		
			String[] groupHeaderLabels = new String[] {groupHeaderLeftLabel, groupHeaderRightLabel};
			lines.add(groupHeaderLabels);

			// sample rate base
			String sampleRateBaseLeftLabel = "Sample Rate Base ";
			// Formatted with the default locale's grouping, so "250000" becomes "250,000" in an
			// English locale. This parse has no fallback: a text that is not a decimal integer
			// throws NumberFormatException out of the method.
			long sampleRateBase_long = Long.parseLong(group.sampleRateBase);
			String sampleRateBaseRightLabel = NumberFormat.getIntegerInstance().format(sampleRateBase_long);
			String[] sampleRateBaseLabels = new String[] {sampleRateBaseLeftLabel, sampleRateBaseRightLabel};
			lines.add(sampleRateBaseLabels);
			
			// sample rate exponent
			String sampleRateExponentLeftLabel = "Sample Rate Exponent ";
			String sampleRateExponentRightLabel = group.sampleRateExponent;
			String[] sampleRateExponentLabels = new String[] {sampleRateExponentLeftLabel, sampleRateExponentRightLabel};
			lines.add(sampleRateExponentLabels);

			// averaging rate
			String averagingRateLeftLabel = "Averaging Rate ";
			String averagingRateRightLabel = group.averagingRate;
			String[] averagingRatetLabels = new String[] {averagingRateLeftLabel, averagingRateRightLabel};
			lines.add(averagingRatetLabels);
			
			lines.add(new String[] {" ", " "});
			}
		
		Iterator<Map.Entry<String, ChannelGroup>> jt = channels.entrySet().iterator();
		while (jt.hasNext())
			{
			Map.Entry<String, ChannelGroup> entry = jt.next();
			String groupId = entry.getKey();
			ChannelGroup groupChannels = entry.getValue();
			
			// group id
			String groupHeaderLeftLabel = "Channel Group Id " + groupId;
			String groupHeaderRightLabel = " ";		
			String[] groupHeaderLabels = new String[] {groupHeaderLeftLabel, groupHeaderRightLabel};
			lines.add(groupHeaderLabels);
			
			// Within each group, channels keep the order in which they appeared in the header.
			for (int i= 0; i < groupChannels.channels.size(); i++)
				{
				Channel channel = groupChannels.channels.get(i);
				
				// name
				String nameLeftLabel = "Name ";
				// Fields absent from the XML are null here and appear in the label as the word
				// null.
				String nameRightLabel = channel.name;
				String[] nameLabels = new String[] {nameLeftLabel, nameRightLabel};
				lines.add(nameLabels);
				
				// group
				String groupLeftLabel = "Group ";
				String groupRightLabel = channel.group;
				String[] groupLabels = new String[] {groupLeftLabel, groupRightLabel};
				lines.add(groupLabels);
				
				// units
				String unitsLeftLabel = "Units ";
				String unitsRightLabel = channel.units;
				String[] unitsLabels = new String[] {unitsLeftLabel, unitsRightLabel};
				lines.add(unitsLabels);

				// flags
				String flagsLeftLabel = "Flags ";
				String flagsRightLabel = channel.flags;
				String[] flagsLabels = new String[] {flagsLeftLabel, flagsRightLabel};
				lines.add(flagsLabels);				
				
				// maxTValue
				String maxTValueLeftLabel = "Max TValue ";
				String maxTValue_formatted;
				// NumberFormatException extends IllegalArgumentException, so a non-numeric or
				// absent value falls back to the raw text: "abc" stays "abc", while "1000000"
				// becomes "1,000,000".
				try 
					{
					long maxTValue_long = Long.parseLong(channel.maxTValue);
					maxTValue_formatted = NumberFormat.getIntegerInstance().format(maxTValue_long);
					}
				catch (IllegalArgumentException exception)
					{
					maxTValue_formatted = channel.maxTValue;
					}
				String maxTValueRightLabel = maxTValue_formatted;
				String[] maxTValueLabels = new String[] {maxTValueLeftLabel, maxTValueRightLabel};
				lines.add(maxTValueLabels);			

				// data position
				String dataPositionLeftLabel = "Data Position ";
				String dataPositionRightLabel = channel.dataPosition;
				String[] dataPositionLabels = new String[] {dataPositionLeftLabel, dataPositionRightLabel};
				lines.add(dataPositionLabels);
				
				// One spacer follows each channel, and a second one closes the whole channel
				// group.
				lines.add(new String[] {" ", " "});		
				}
			
			lines.add(new String[] {" ", " "});
			}			
		return lines;
		}
	
	/**
	 * Replaces every grid cell with two labels per row, where the row index equals the list index.
	 * Each label text gets a leading space as padding.
	 */
	private void streamPropertiesInfo()
		{
		streamPropertiesController.gpDevice.getChildren().clear();
		
		List<String[]> propertiesInfoLines = propertiesInfoLines();
		
		int numRows = streamPropertiesController.gpDevice.getRowConstraints().size();
		numRows = propertiesInfoLines.size();
		
		for (int row = 0; row < numRows; row++)
			{
			String[] lineLabels = propertiesInfoLines.get(row);
			
			Label label0 = new Label(" " + lineLabels[0]);
			Label label1 = new Label(" " + lineLabels[1]);

    		streamPropertiesController.gpDevice.add(label0, 0, row); 
    		streamPropertiesController.gpDevice.add(label1, 1, row); 
			}
		}
	
	/**
	 * Sends the device its stream text header command through the shared IO server and reads the
	 * response lines, which this method changes in place. Returns null when there is no response
	 * or the first line reads "Header Not Available". Otherwise the remaining lines are joined
	 * with no separator and parsed as XML, so a malformed header ends in a RuntimeException from
	 * the parser.
	 */
	private Document streamTextHeader()
		{
		QISIOServer qisIO = qpsMainData.getQisIO();
		CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("stream text header"));
		qisIO.executeCommand(cmd);
		List<String> response = cmd.response;
		if (response == null || response.isEmpty())
			{
			return null;
			}
		
		String response0 = response.get(0);
		if (response0.equals("Header Not Available"))
			{
			return null;
			}
		
		// drop the final response line before joining the XML
		response.remove(response.size() - 1);
		String xmlString = String.join("", response);
		Document xmlDoc = convertStringToXml(xmlString);
		return xmlDoc;
		}

	/**
	 * Parses the XML text in memory. The parser rejects any DOCTYPE declaration, so a header that
	 * contains one fails with SAXException. Every parse or setup error is rethrown wrapped in a
	 * RuntimeException rather than returned as null.
	 */
	private static Document convertStringToXml(String xmlString)
		{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc;
		try 
			{
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			doc = builder.parse(new InputSource(new StringReader(xmlString)));
			} 
		catch (ParserConfigurationException | IOException | SAXException exception) 
			{
			throw new RuntimeException(exception);
			}
		return doc;
		}


	private String version(Document document)
		{
		return elementContext(document, "version");
		}
	
	private String mode(Document document)
		{
		return elementContext(document, "mode");
		}
	
	/**
	 * The raw main period text is passed through TimeUnit for display.
	 */
	private String mainPeriod(Document document)
		{
		String mainPeriod = elementContext(document, "mainPeriod");
		
		TimeUnit tu = new TimeUnit(mainPeriod);
		return tu.formattedTimeUnit();
		}
	
	/**
	 * Returns the text of the first element with this name anywhere in the document: "//name"
	 * matches at any depth, and NODE evaluation yields the first match in document order. The text
	 * includes that of all descendants. Returns null if there is no match or the expression fails.
	 */
	private String elementContext(Document document, String elementName)
		{
		XPath xPath = XPathFactory.newInstance().newXPath();
		XPathExpression expr;
		
        try 
        	{
            String xPathExpression = "//" + elementName;
            expr = xPath.compile(xPathExpression);
        	Node node = (Node) expr.evaluate(document, XPathConstants.NODE);
        	if (node == null)
        		{
        		return null;
        		}
        	if (!(node instanceof Element))
        		{
        		return null;
        		}
            Element element = (Element) node;
            String elementContext = element.getTextContent();

        	return elementContext;
        	} 
        catch (XPathExpressionException exception) 
        	{
        	return null;
			}		
		}
	
	/**
	 * Reads the first /header/groups element, where each element child is one sample group. A
	 * group's child elements are matched by name: a later duplicate name overwrites an earlier
	 * one, and unknown names are ignored. groupId must parse as an int, and a repeated id replaces
	 * the earlier group in the map. Returns an empty map when there is no groups element, and null
	 * if the XPath cannot be evaluated.
	 */
	private Map<Integer, Group> groups(Document document)
		{
		Map<Integer, Group> groups = new HashMap<Integer, Group>();
		
		XPath xPath = XPathFactory.newInstance().newXPath();
		XPathExpression expr;
        try 
        	{
            String xPathExpression = "/header/groups";
            expr = xPath.compile(xPathExpression);
        	NodeList NList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
        	if (NList.getLength() == 0)
        		{
        		return groups;
        		}
        	
        	Node groupsNode = NList.item(0);
            Element groupsElement = (Element) groupsNode;
            for (Node child = groupsElement.getFirstChild(); child != null; child = child.getNextSibling()) 
            	{
                if (child instanceof Element) 
                	{
                	String groupId = null;
                	String sampleRateBase = null;
                	String sampleRateExponent = null;
                	String averagingRate = null;

            		Element groupElement = (Element) child;
                    NodeList groupChildren = groupElement.getChildNodes();
                    for (int i = 0; i < groupChildren.getLength(); i++)
                    	{
                        Element element = (Element) groupChildren.item(i);
                    	String name = element.getNodeName();
                    	String context = element.getTextContent();
                    	if (name.equals("groupId"))
                    		{
                    		groupId = context;
                    		}
                    	if (name.equals("sampleRateBase"))
                    		{
                    		sampleRateBase = context;
                    		}
                    	if (name.equals("sampleRateExponent"))
                    		{
                    		sampleRateExponent = context;
                    		}
                    	if (name.equals("averagingRate"))
                    		{
                    		averagingRate = context;
                    		}                    	
                    	}
                    
                    int groupIdInt = Integer.parseInt(groupId);
                    Group group = new Group(groupId, sampleRateBase, sampleRateExponent, averagingRate);
                    groups.put(groupIdInt, group);
                	}		
            	}
        	} 
        catch (XPathExpressionException exception) 
        	{
        	return null;
			}
        
        return groups;
		}
	
	/**
	 * Gathers channels from every /header/channels element into one flat list in document order,
	 * then splits them into ChannelGroups keyed by groupId text. groupId is declared outside the
	 * loops, so each channel takes the latest groupId seen before it, even one from an earlier
	 * channels element, and channels before any groupId are keyed by null. Example: groupId 1,
	 * channel A, channel B, groupId 2, channel C gives {"1": [A, B], "2": [C]}.
	 */
	private Map<String, ChannelGroup> channels(Document document)
		{
		Map<String, ChannelGroup> groupChannels = new HashMap<String, ChannelGroup>();
		
		XPath xPath = XPathFactory.newInstance().newXPath();
		XPathExpression expr;
		
        try 
        	{
            String xPathExpression = "/header/channels";
            expr = xPath.compile(xPathExpression);
        	NodeList NList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
        	int numChannelsNodes = NList.getLength();
        	if (numChannelsNodes == 0)
        		{
        		return groupChannels;
        		}
        	
        	String groupId = null;
        	ChannelGroup channels = new ChannelGroup();
        	for (int n = 0; n < numChannelsNodes; n++)
        		{
            	Node node = NList.item(n);
            	if (node instanceof Element)
            		{
            		NodeList nodeChildren = node.getChildNodes();
            		for(int j = 0; j < nodeChildren.getLength(); j++)
                		{
                		Node child = nodeChildren.item(j);
                		Element childElement = (Element) child;
                		String childElementName = childElement.getNodeName();
                    	String childElementContext = childElement.getTextContent();
                    	
                    	if (childElementName.equals("groupId"))
                    		{
                    		groupId = childElementContext;
                    		}
                    	
                    	if (childElementName.equals("channel"))
                        	{
                        	String chName = null;
                        	String group = null;
                        	String units = null;
                        	// flags starts as an empty string, so a missing flags element shows
                        	// blank; the other fields stay null when absent.
                        	String flags = "";
                        	String maxTValue = null;
                        	String dataPosition = null;

                        	NodeList channelChildren = childElement.getChildNodes();
                        	for (int i = 0; i < channelChildren.getLength(); i++)
                        		{
                        		Element element = (Element) channelChildren.item(i);
                        		String name = element.getNodeName();
                        		String context = element.getTextContent();
                            	if (name.equals("name"))
                            		{
                            		chName = context;
                            		}
                            	if (name.equals("group"))
                            		{
                            		group = context;
                            		}
                            	if (name.equals("units"))
                            		{
                            		units = context;
                            		}
                            	if (name.equals("flags"))
                            		{
                            		flags = context;
                            		}
                            	if (name.equals("maxTValue"))
                            		{
                            		maxTValue = context;
                            		}
                            	if (name.equals("dataPosition"))
                            		{
                            		dataPosition = context;
                            		}
                        		}
                            	
                        	Channel channel = new Channel(groupId, chName, group, units, flags, maxTValue, dataPosition);
                        	channels.channels.add(channel);
                        	}
                		}
            		}
            	}	
        	
        	// sort into groups
        	for (int i= 0; i < channels.channels.size(); i++)
        		{
        		Channel channel = channels.channels.get(i);
        		// The first channel of a group creates that group's list, and later channels
        		// append to it, so document order is kept.
        		ChannelGroup grpChannels = groupChannels.get(channel.groupId); 
        		if (grpChannels == null)
            		{
            		ChannelGroup chs = new ChannelGroup();
            		chs.channels.add(channel);
            		groupChannels.put(channel.groupId, chs);
            		}
        		else
        			{
        			grpChannels.channels.add(channel);
        			}
        		}
        	} 
        catch (XPathExpressionException exception) 
        	{
        	return null;
			}
        
        return groupChannels;
		}

	
	/**
	 * Builds the same rows as the grid but fetches the header again, so the text reflects the
	 * device at copy time. Each left label is brought to length 25 by Utilities.fixedLengthString
	 * and followed directly by its value. Rows are joined with newlines, with none after the last
	 * row, under a title and a blank line.
	 */
	private void copyToClipboard()
		{
		List<String> lines = new ArrayList<String>();
		lines.add("Stream Properties\n\n");
		
		List<String[]> infoLines = propertiesInfoLines();
		for (int i = 0; i < infoLines.size(); i++)
			{
			String[] infoLine = infoLines.get(i);
			lines.add(Utilities.fixedLengthString(infoLine[0], 25, false));
			lines.add(infoLine[1]);
			if (i != infoLines.size() - 1)
				{
				lines.add("\n");
				}
			}
		
		String linesStr = String.join("", lines);
		Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(linesStr);
        clipboard.setContent(content);
		}

	/**
	 * Shows the stage built in initialise; the same window is reused across calls to show and
	 * hide.
	 */
	public void show()
		{
		stage.show();
		}
	
	public void hide()
		{
		stage.hide();
		}
	
	/**
	 * Acts only when the stream has started. If the main window's stream properties menu is then
	 * not enabled, it calls mnuStreamProperties with !isStreamRunning, which is always false on
	 * this path.
	 */
	private void changedStreamRunning(boolean isStreamRunning)
		{
		if (isStreamRunning)
			{
			if (!Globals.qpsMainController.isStreamPropertiesMenuEnabled())
				{
				Globals.qpsMainController.mnuStreamProperties(!isStreamRunning);				
				}
			}
		}
	
	// -----------------------------------------------------------
		
	class Group
		{
    	/**
    	 * Holds one sample group's values exactly as the header text gives them; numeric parsing
    	 * happens only when the rows are built.
    	 */
    	public Group(String groupId, String sampleRateBase, String sampleRateExponent, String averagingRate) 
    		{
    		this.groupId = groupId;
			this.sampleRateBase = sampleRateBase;
			this.sampleRateExponent = sampleRateExponent;
			this.averagingRate = averagingRate;
    		}
    	
		public String groupId;
		public String sampleRateBase;
		public String sampleRateExponent;
		public String averagingRate;
		}
	
	// -----------------------------------------------------------
	
	class Channel
		{
    	/**
    	 * groupId is the channel-group key used by channels(), while group holds the text of the
    	 * channel's own group element.
    	 */
    	public Channel(String groupId, String name, String group, String units, String flags, String maxTValue, String dataPosition) 
    		{
    		this.groupId = groupId;
    		this.name = name;
    		this.group = group;
    		this.units = units;
    		this.flags = flags;
    		this.maxTValue = maxTValue;
    		this.dataPosition = dataPosition;
    		}
    	
		public String groupId;
		public String name;
		public String group;
		public String units;
		public String flags;		
    	public String maxTValue; 
    	public String dataPosition;		
		}
	
	// -----------------------------------------------------------
	
	class ChannelGroup
		{
		/**
		 * Channels in the order they were added.
		 */
		public List<Channel> channels = new ArrayList<Channel>();
		}
	}
