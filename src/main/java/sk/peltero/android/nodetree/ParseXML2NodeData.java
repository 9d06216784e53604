/*
 * Turns XML text, or the document at a URL, into a NodeData tree. Both entry points build an
 * InputSource and share parse, which runs a namespace-aware SAX reader with an XMLHandler and then
 * unwraps the handler's top node to its first inner node.
 */
package sk.peltero.android.nodetree;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import sk.peltero.android.debug.LogClient;

/**
 * Parses XML into a NodeData tree with XMLHandler. Both methods return the document element, not
 * the handler's "root" node, or null when the XML can't be read or parsed.
 */
public class ParseXML2NodeData {

	public static NodeData parseXML2NodeData(String xml) {
		if (xml == null) {
			return null;
		}
		// A StringReader source is read as characters, so any encoding named in the XML
		// declaration has no effect.
		return parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The stream is read as the document declares its encoding.
	 */
	public static NodeData parseXML2NodeData(URL url) {
		try {
			InputStream is = url.openStream();
			try {
				return parse(new InputSource(is));
			} finally {
				// The stream is closed even when parse gives null, since parse catches its own
				// exceptions.
				is.close();
			}
		} catch (Exception e) {
			LogClient.logException(e);
			return null;
		}
	}

	private static NodeData parse(InputSource source) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// localName and uri are filled only by a namespace-aware parser, see XMLHandler
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			XMLHandler handler = new XMLHandler();
			reader.setContentHandler(handler);
			reader.parse(source);
			NodeData root = handler.getParsedData();
			// Empty content, or a handler that built nothing, gives null; a parse exception below
			// also gives null, and unlike the URL method it is not logged.
			if (root == null || root.innerNodes.size() == 0) {
				return null;
			}
			return root.innerNodes.get(0);
		} catch (Exception e) {
			return null;
		}
	}
}
