/*
 * Holds the ordering of entries in a channels tree and converts it to and from configuration XML.
 * Reading takes a Config element and turns each child element of its single ChannelsTreeOrdering
 * element into a ChannelsTreeItem. The tag becomes the item's type and the text becomes its
 * channel name. Writing produces a list of XML fragment strings that Configuration joins into the
 * file. An empty list writes an empty ChannelsTreeOrdering element and counts as the default.
 */
package application.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.javafx.ChannelsTreeItem;

public final class ChannelsTreeConfig implements Config {

    /**
     * The list order is the tree order; it is written out and read back in the same sequence.
     */
    private List<ChannelsTreeItem> channelsTreeItems;

    public ChannelsTreeConfig() {
        this.channelsTreeItems = new ArrayList<ChannelsTreeItem>();
    }

    /**
     * The passed list is stored directly, so later changes by the caller show up here.
     */
    public ChannelsTreeConfig(List<ChannelsTreeItem> channelsTreeItems) {
        this.channelsTreeItems = channelsTreeItems;
    }

    public ChannelsTreeConfig(Element element) {
        this.channelsTreeItems = new ArrayList<ChannelsTreeItem>();
        fromElement(element);
    }

    public List<ChannelsTreeItem>
    getChannelsTreeItems() {
        return this.channelsTreeItems;
    }

    public void
    setChannelsTreeItems(List<ChannelsTreeItem> channelsTreeItems) {
        this.channelsTreeItems = channelsTreeItems;
    }

    private boolean fromElement(Element element) {
        // Clearing first means a re-read replaces earlier items instead of appending to them.
        this.channelsTreeItems.clear();

        // getElementsByTagName searches all descendants, so exactly one ChannelsTreeOrdering must
        // exist anywhere under the Config. Zero or several leave the list empty and return false.
        NodeList orderingNList = element.getElementsByTagName("ChannelsTreeOrdering");
        if (orderingNList.getLength() != 1) return false;

        Node channelsTreeOrderingNode = orderingNList.item(0);
        Element channelsTreeOrderingElement = (Element) channelsTreeOrderingNode;

        // Only element children are taken; the instanceof check skips whitespace text nodes
        // between tags.
        for (Node child = channelsTreeOrderingElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element orderingElement = (Element) child;

                // The tag name becomes the type, e.g. <Channel>CH1</Channel> gives type "Channel"
                // and name "CH1". Because the writer capitalises the type's first letter, a
                // lowercase type that is saved reads back capitalised.
                String type = orderingElement.getNodeName();
                String channel = orderingElement.getTextContent();

                ChannelsTreeItem channelsTreeItem = new ChannelsTreeItem(type, channel);
                this.channelsTreeItems.add(channelsTreeItem);
            }
        }

        return true;
    }

    /**
     * Locates the ChannelsTree Config directly under the root Configuration element by XPath and
     * requires exactly one match. It then reads item elements from the children of that Config
     * element itself, rather than from a nested ChannelsTreeOrdering element.
     */
    private boolean fromElement(Document document) {
        this.channelsTreeItems.clear();

        XPath xPath = XPathFactory.newInstance().newXPath();
        String xPathExpression;
        XPathExpression expr;

        try {
            xPathExpression = "/Configuration/Config[@name='ChannelsTree']";
            expr = xPath.compile(xPathExpression);
            NodeList orderingNList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
            if (orderingNList.getLength() != 1) return false;

            Node channelsTreeOrderingNode = orderingNList.item(0);
            Element channelsTreeOrderingElement = (Element) channelsTreeOrderingNode;

            for (Node child = channelsTreeOrderingElement.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    Element orderingElement = (Element) child;

                    String type = orderingElement.getNodeName();
                    String channel = orderingElement.getTextContent();

                    ChannelsTreeItem channelsTreeItem = new ChannelsTreeItem(type, channel);
                    this.channelsTreeItems.add(channelsTreeItem);
                }
            }

            return true;
        } catch (XPathExpressionException exception) {
            return false;
        }
    }

    @Override
    public String xmlElementName() {
        return "ChannelsTree";
    }

    @Override
    public List<String> xmlDefaultConfig() {
        // The default is an empty ChannelsTreeOrdering pair wrapped in a Config element named
        // ChannelsTree, which reads back as no items.
        List<String> xmDefiniiton = new ArrayList<String>();

        xmDefiniiton.add(asXMLElement("Config", "ChannelsTree"));
        xmDefiniiton.add(asXMLElement("ChannelsTreeOrdering", true));

        xmDefiniiton.add(asXMLElement("ChannelsTreeOrdering", false));
        xmDefiniiton.add(asXMLElement("Config", false));

        return xmDefiniiton;
    }

    @Override
    public List<String>
    getXMLConfig() {
        List<String> xmDefiniiton = new ArrayList<String>();

        xmDefiniiton.add(asXMLElement("Config", "ChannelsTree"));

        // With no items a self-closing element is written instead of an open and close pair;
        // either form reads back as an empty list.
        if (channelsTreeItems.isEmpty()) {
            xmDefiniiton.add(asXMLEmptyElement("ChannelsTreeOrdering"));
        } else {
            xmDefiniiton.add(asXMLElement("ChannelsTreeOrdering", true));

            for (int i = 0; i < channelsTreeItems.size(); ++i) {
                ChannelsTreeItem channelsTreeItem = channelsTreeItems.get(i);
                // Each item becomes one line such as <Channel>CH1</Channel>, with the type's first
                // letter capitalised by Utilities.
                String line = asXMLField(Utilities.capitaliseFirstLetter(channelsTreeItem.type), channelsTreeItem.name);
                xmDefiniiton.add(line);
            }

            xmDefiniiton.add(asXMLElement("ChannelsTreeOrdering", false));
        }

        xmDefiniiton.add(asXMLElement("Config", false));

        return xmDefiniiton;
    }

    @Override
    public void
    setXMLConfig(
        List<String> config
    ) {

    }


    @Override
    public boolean
    isDefault() {
        // Default means no items, matching what xmlDefaultConfig writes.
        if (channelsTreeItems.isEmpty()) return true;

        return false;
    }
}
