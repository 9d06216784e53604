/*
 * Holds one element of a parsed XML tree: its name, namespace, accumulated text, attributes keyed
 * by name and ordered children, plus a link back to its parent. The constructor creates empty
 * attribute and child collections, so callers can add to them at once; the parent link and id are
 * reached only through their accessors.
 */
package sk.peltero.android.nodetree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public class NodeData implements Serializable {

	private static final long serialVersionUID = 7837755984949978962L;

	//
	// public attributes
	//

	public String nodeName = "";
	public String nodeData = "";
	public String nodeNamespace = "";
	public HashMap<String, NodeParameter> parameters = null;
	public Vector<NodeData> innerNodes = null;

	//
	// private attributes
	//

	private NodeData parentNode = null;
	/**
	 * Every node starts with id "0"; only setNodeId changes it.
	 */
	private String nodeId = "0";

	//
	// public methods
	//

	public NodeData(NodeData parentNode, String nodeName, String nodeNamespace) {
		this.parentNode = parentNode;
		this.nodeName = nodeName;
		this.nodeNamespace = nodeNamespace;
		this.parameters = new HashMap<String, NodeParameter>();
		this.innerNodes = new Vector<NodeData>();
	}

	public NodeData getParentNode() {
		return parentNode;
	}

	public void setParentNode(NodeData parentNode) {
		this.parentNode = parentNode;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

}
