/*
 * SAX handler that rebuilds the parsed document as a NodeData tree under a synthetic node named
 * "root". startDocument creates that root and makes it current. Each startElement adds a child to
 * the current node and descends into it, endElement climbs back to the parent, and characters
 * appends text to whichever node is current. getParsedData returns the root, which is null until
 * parsing has started.
 */
package sk.peltero.android.nodetree;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
	private NodeData actualNode = null;
	private NodeData rootNode = null;

	public NodeData getParsedData() {
		return this.rootNode;
	}

	@Override
	public void startDocument() throws SAXException {
		this.rootNode = new NodeData(null, "root", "");
		this.actualNode = rootNode;
	}

	@Override
	public void endDocument() throws SAXException {
		// nothing to do
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);

		// vytvor novy node
		NodeData newNode = new NodeData(actualNode, localName, uri);

		// vytvor parametre
		String nodeParamName = "";
		String nodeParamValue = "";
		String nodeParamNamespace = "";
		for (int nodeParameterNumber = 0; nodeParameterNumber < atts
				.getLength(); nodeParameterNumber++) {
			nodeParamName = atts.getLocalName(nodeParameterNumber);
			nodeParamValue = atts.getValue(nodeParameterNumber);
			nodeParamNamespace = atts.getURI(nodeParameterNumber);
			// Names come from SAX local names, which a parser without namespace processing may
			// report as empty. Attributes sharing a local name keep only the last one.
			newNode.parameters.put(atts.getLocalName(nodeParameterNumber),
					new NodeParameter(nodeParamName, nodeParamValue,
							nodeParamNamespace));
		}

		// pridaj nod k aktualnemu uzlu
		this.actualNode.innerNodes.add(newNode);

		// nastav pokracovanie na novom uzli
		this.actualNode = newNode;
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// vrat parsovanie o uroven vyssie
		if (this.actualNode.getParentNode() != null) {
			this.actualNode = this.actualNode.getParentNode();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {

		// SAX may split one text run into several calls, so text is appended. Whitespace between
		// child elements also ends up in the parent's nodeData.
		this.actualNode.nodeData += new String(ch, start, length);

	}
}
