/*
 * Wraps one current NodeData and offers lookups over its tree, plus a serializer that turns it
 * back into XML text. findNode searches all descendants, while the getChild and getChilds methods
 * look only at direct children. Two methods match a node when its name is equal and every given
 * parameter is present with an equal value. setNode swaps the current node and returns this, so
 * calls can be chained on one instance.
 */
package sk.peltero.android.nodetree;

import java.util.Map;
import java.util.Vector;

public class UtilsNodeData {
	//
	// attributes
	//

	private NodeData node = null;

	//
	// methods
	//

	public UtilsNodeData(NodeData node) {
		this.node = node;
	}

	/**
	 * The wrapped node itself is never tested, only its descendants.
	 */
	public NodeData findNode(String nodeName, NodeParameter... nodeParameters) {
		return findNodeLoop(this.node, nodeName, nodeParameters);
	}

	private NodeData findNodeLoop(NodeData node, String nodeName,
			NodeParameter... nodeParameters) {
		// This first pass checks direct children only, so a match at this level beats any deeper
		// one. Example: root has children A and B, and A has its own child B; searching for B
		// returns root's direct child B.
		for (NodeData innerNode : node.innerNodes) {
			if (innerNode.nodeName.equals(nodeName)) {
				// correct name found
				boolean parametersOK = false;
				int parametersOKCount = 0;
				NodeParameter testNode = null;
				// Extra attributes on the node are ignored, and namespaces are not compared.
				for (NodeParameter nodeParameter : nodeParameters) {
					testNode = innerNode.parameters
							.get(nodeParameter.parameterName);
					if (testNode != null
							&& testNode.parameterValue
									.equals(nodeParameter.parameterValue)) {
						parametersOKCount++;
					}
				}

				// With no parameters given, 0 equals 0, so the name alone decides.
				if (parametersOKCount == nodeParameters.length) {
					parametersOK = true;
				}

				if (parametersOK) {
					return innerNode;
				}
			}
		}

		// seek in all nodes
		for (NodeData innerNode : node.innerNodes) {
			// Each child's whole subtree is searched before the next sibling's, and the first hit
			// is returned.
			NodeData answer = findNodeLoop(innerNode, nodeName, nodeParameters);
			if (answer != null) {
				return answer;
			}
		}

		// No descendant matched.
		return null;
	}

	/**
	 * 
	 * get first child node with name
	 * 
	 * @param childName
	 * @return
	 */
	public NodeData getChild(String childName) {
		// Only the name is compared; attributes are ignored.
		for (NodeData innerNode : node.innerNodes) {
			if (innerNode.nodeName.equals(childName)) {
				return innerNode;
			}
		}
		return null;
	}

	/**
	 * Returns a new Vector of the matching direct children in their order. It is empty, not null,
	 * when none match.
	 */
	public Vector<NodeData> getChilds(String childName) {
		Vector<NodeData> childs = new Vector<NodeData>();
		for (NodeData innerNode : node.innerNodes) {
			if (innerNode.nodeName.equals(childName)) {
				childs.add(innerNode);
			}
		}
		return childs;
	}

	/**
	 * Same matching rule as findNodeLoop, but without recursion.
	 */
	public NodeData getChild(String childName, NodeParameter... nodeParameters) {
		for (NodeData innerNode : node.innerNodes) {
			if (innerNode.nodeName.equals(childName)) {
				// correct name found
				boolean parametersOK = false;
				int parametersOKCount = 0;
				NodeParameter testNode = null;
				for (NodeParameter nodeParameter : nodeParameters) {
					testNode = innerNode.parameters
							.get(nodeParameter.parameterName);
					if (testNode != null
							&& testNode.parameterValue
									.equals(nodeParameter.parameterValue)) {
						parametersOKCount++;
					}
				}

				if (parametersOKCount == nodeParameters.length) {
					parametersOK = true;
				}

				if (parametersOK) {
					return innerNode;
				}
			}
		}
		return null;
	}

	public UtilsNodeData setNode(NodeData node) {
		this.node = node;
		return this;
	}

	public NodeData getNode() {
		return this.node;
	}

	/**
	 * 
	 * @return <code>String</code> with xml data according to current node data
	 */
	public String createOutputData() {
		String xmlData = "";

		// Any exception during rendering is printed, and an empty string is returned instead of
		// partial output.
		try {
			xmlData = createOutputData(this.node);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return xmlData;
	}

	private String createOutputData(NodeData nodeData) throws Exception {
		// Builds the start tag with its attributes, then either closes it at once or writes the
		// children, the text and the end tag.
		StringBuilder xmlData = new StringBuilder(200);
		xmlData.append('<');
		xmlData.append(nodeData.nodeName);

		// vygeneruj parametre
		if (nodeData.parameters.size() > 0) {
			// Attribute order follows HashMap iteration, not source order, and namespaces are not
			// written.
			for (Map.Entry<String, NodeParameter> entry : nodeData.parameters
					.entrySet()) {
				xmlData.append(' ');
				xmlData.append(entry.getKey());
				xmlData.append('=');
				xmlData.append('\"');
				StringBuilder parameterBuilder = new StringBuilder(20);
				parameterBuilder.append(entry.getValue().parameterValue);
				// "&" must be escaped first. Otherwise the "&" inside later entities would be
				// escaped again, e.g. "<" would become "&amp;#60;".
				replaceAll(parameterBuilder, "&", "&amp;");
				// Example: the value Tom & "Jerry" becomes Tom &amp; &#34;Jerry&#34;.
				replaceAll(parameterBuilder, "<", "&#60;");
				replaceAll(parameterBuilder, ">", "&#62;");
				replaceAll(parameterBuilder, "\"", "&#34;");
				replaceAll(parameterBuilder, "\'", "&#39;");
				xmlData.append(parameterBuilder.toString());
				xmlData.append('\"');
			}
		}

		// ak node nema potomkov ani data, ukonci tag lomenou zatvorkou
		if (nodeData.innerNodes.size() == 0 && nodeData.nodeData.length() == 0) {
			// The tag self-closes only when there are no children and the text is empty.
			// Whitespace text kept by the parser still forces a separate end tag.
			xmlData.append("/>");
		} else {
			xmlData.append(">");

			// vygeneruj potomkov rekurzivne
			if (nodeData.innerNodes.size() > 0) {
				for (NodeData nextNode : nodeData.innerNodes) {
					// Recursion uses one stack frame per tree level.
					xmlData.append(createOutputData(nextNode));
				}
			}

			// vygeneruj data
			StringBuilder tagBuilder = new StringBuilder(50);
			// All of a node's text is written after all of its children, because NodeData keeps
			// the text as one string.
			tagBuilder.append(nodeData.nodeData);
			replaceAll(tagBuilder, "&", "&amp;");
			replaceAll(tagBuilder, "<", "&#60;");
			replaceAll(tagBuilder, ">", "&#62;");
			replaceAll(tagBuilder, "\"", "&#34;");
			replaceAll(tagBuilder, "\'", "&#39;");
			xmlData.append(tagBuilder.toString());

			// ukonci uzol
			xmlData.append("</");
			xmlData.append(nodeData.nodeName);
			xmlData.append('>');
		}

		return xmlData.toString();
	}

	public void replaceAll(StringBuilder builder, String from, String to) {
		// Replaces every occurrence in place, from left to right. Example: "a&b&c" with "&"
		// replaced by "&amp;" gives "a&amp;b&amp;c".
		int index = builder.indexOf(from);
		while (index != -1) {
			builder.replace(index, index + from.length(), to);
			// Skipping past the inserted text stops it from being rescanned. For "&" -> "&amp;",
			// rescanning would match the new "&" forever.
			index += to.length(); // Move to the end of the replacement
			index = builder.indexOf(from, index);
		}
	}
}
