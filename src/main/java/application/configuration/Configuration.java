/*
 * Lazily created single holder of all configuration sections and of the directory containing their
 * conf.xml file. It starts with a default ChannelsTreeConfig. loadConfig replaces that list with
 * sections parsed from the file, and saveConfig writes each section's XML lines inside a
 * Configuration root element. Both need the directory to be set first, through setConfFileDir or
 * createNewFile, and return false otherwise.
 */
package application.configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Configuration {

    /**
     * Null until a directory is set. isConfLoaded tests only this field, so it reports true as
     * soon as a directory is set, even before any file is read.
     */
    private File confFileDir = null;

    private List<Config> configs = new ArrayList<Config>();

    public final static String CONFIG_FILE = "conf.xml";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile Configuration instance = null;

    public static Configuration
    getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (Configuration.class) {
                if (instance == null) {
                    instance = new Configuration();
                }
            }
        }

        return instance;
    }

    private Configuration() {
        initialiseWithDefaultConfiguration();
    }

    private void
    initialiseWithDefaultConfiguration() {
        this.configs.add(new ChannelsTreeConfig());
    }

    public File
    getConfFileDir() {
        return confFileDir;
    }

    public void
    setConfFileDir(File confFileDir) {
        this.confFileDir = confFileDir;
    }

    public void setConfFileDir(String confFileDir) {
        this.confFileDir = new File(confFileDir);
    }

    public File
    getConfFile() {
        // The path is built from the directory's absolute path, so a relative directory resolves
        // against the working directory at call time.
        return new File(this.confFileDir.getAbsolutePath() + File.separator + CONFIG_FILE);
    }

    public boolean
    createNewFile(String recordingDir) {
        // The directory is recorded before the file is created, so it stays set even if creation
        // or saving fails.
        this.confFileDir = new File(recordingDir);

        boolean fileIOSuccess = false;

        try {
            File confFile = new File(recordingDir + File.separator + CONFIG_FILE);
            // createNewFile returns false when the file already exists, so an existing conf.xml is
            // not overwritten and the method returns false without saving.
            fileIOSuccess = confFile.createNewFile();

            if (!fileIOSuccess) return false;

            fileIOSuccess = saveConfig();
            if (fileIOSuccess) return fileIOSuccess;

            return false;
        } catch (IOException exception) {
            return fileIOSuccess;
        }
    }

    public List<Config>
    getConfigs() {
        return this.configs;
    }

    public Config
    getConfig(String xmlElementName) {
        // Linear search that returns the first section whose element name matches, or null if none
        // does.
        for (int i = 0; i < this.configs.size(); ++i) {
            Config config = this.configs.get(i);
            if (config.xmlElementName().equals(xmlElementName)) {
                return config;
            }
        }

        return null;
    }


    public boolean
    isConfLoaded() {
        if (confFileDir == null) return false;

        return true;
    }

    public boolean
    loadConfig() {
        if (confFileDir == null) return false;

        File file = getConfFile();
        if (file.exists() == false) return false;

        // The default sections are dropped before parsing. A file with no Config elements, or a
        // parse failure after this point, leaves the list empty.
        configs.clear();

        try {
            InputStream is = new FileInputStream(file);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // The configuration file never needs a DOCTYPE, so external entities are refused
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(is);

            document.getDocumentElement().normalize();

            // Collects Config elements anywhere in the document, in document order, and hands each
            // one to elementToConfig.
            NodeList nList = document.getElementsByTagName("Config");

            for (int i = 0; i < nList.getLength(); ++i) {
                Node node = nList.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    Config config = elementToConfig(element);
                    this.configs.add(config);
                }
            }

            return true;
        } catch (SAXException exception) {
            return false;
        } catch (IOException exception) {
            return false;
        } catch (ParserConfigurationException exception) {
            return false;
        }
    }

    public boolean
    saveConfig() {
        if (confFileDir == null) return false;

        List<String> allConfigXML = new ArrayList<String>();

        for (int i = 0; i < configs.size(); ++i) {
            Config config = configs.get(i);
            List<String> configXML = config.getXMLConfig();
            allConfigXML.addAll(configXML);
        }

        File file = getConfFile();

        // try-with-resources flushes and closes the writer even when a write fails.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            writer.write("<Configuration>");

            for (int i = 0; i < allConfigXML.size(); ++i) {
                String line = allConfigXML.get(i);

                writer.write(line);

                // Newlines go only between section lines, so the root tags share a line with the
                // first and last fragments.
                if (i != allConfigXML.size() - 1) {
                    writer.newLine(); // LINE BREAK
                }
            }

            writer.write("</Configuration>");
        } catch (IOException exception) {
            exception.printStackTrace();
            return false;
        }

        return true;
    }

    private Config elementToConfig(Element element) {
        Config config = null;

        String elementAttr = element.getAttribute("name");

        // Only the ChannelsTree name is recognised; any other name yields null.
        if (elementAttr.equals("ChannelsTree")) {
            config = new ChannelsTreeConfig(element);
        }

        return config;
    }

}
