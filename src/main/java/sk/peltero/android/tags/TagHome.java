/*
 * Holds three strings, hmi, hmx and hmr, all empty by default, and exposes them as a NodeData
 * named "home", built anew from the current values on each call.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagHome {
	public String hmi="";
	public String hmx="";
	public String hmr="";
	
	public TagHome(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"home","");
		data.parameters.put("hmi", new NodeParameter("hmi",hmi,""));
		data.parameters.put("hmx", new NodeParameter("hmx",hmx,""));
		data.parameters.put("hmr", new NodeParameter("hmr",hmr,""));
		return data;
	}

}
