/*
 * Stand-in for the update check of Quarch's application library (not available),
 * written from its callers (appBase.AppVersionChecker, appBase.CheckForUpdatesDialogController).
 */
package QuarchApplication;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the version file (current_version.xml) published for the application:
 * <pre>
 * &lt;UpdateInfo&gt;
 *     &lt;LatestVersion&gt;1.20&lt;/LatestVersion&gt;
 *     &lt;DownloadUrl&gt;https://.../installer.exe&lt;/DownloadUrl&gt;
 * &lt;/UpdateInfo&gt;
 * </pre>
 */
public class QuarchApplication_2 {
	private static final int TIMEOUT_MS = 5000;

	/**
	 * Fetches and parses the version file at a URL.
	 *
	 * @param url URL of the version file
	 * @return the update information, or null when the file can't be read or has no version
	 */
	public static QuarchUpdateInfo getUpdateInfo(String url) {
		try {
			URLConnection connection = URI.create(url).toURL().openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);

			try (InputStream inputStream = connection.getInputStream()) {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// The version file never needs a DOCTYPE, so external entities are refused
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				// A malformed file is reported by the exception alone
				documentBuilder.setErrorHandler(new DefaultHandler());
				Document document = documentBuilder.parse(inputStream);

				String latestVersion = elementText(document, "LatestVersion");
				if (latestVersion == null || !latestVersion.matches(".*\\d.*")) {
					return null;
				}
				return new QuarchUpdateInfo(latestVersion, elementText(document, "DownloadUrl"));
			}
		} catch (Exception exception) {
			return null;
		}
	}

	private static String elementText(Document document, String tagName) {
		NodeList nodeList = document.getElementsByTagName(tagName);
		if (nodeList.getLength() == 0) {
			return null;
		}
		return nodeList.item(0).getTextContent().trim();
	}

}
