/*
 * Holds two strings, opi and opx, both empty by default, and emits them as parameters of a
 * NodeData named "operator".
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagOperator {
	public String opi="";
	public String opx="";
	
	public TagOperator(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"operator","");
		data.parameters.put("opi", new NodeParameter("opi",opi,""));
		data.parameters.put("opx", new NodeParameter("opx",opx,""));
		return data;
	}

}
