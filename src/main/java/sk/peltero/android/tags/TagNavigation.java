/*
 * Holds three strings and emits them as parameters of a NodeData named "navigation".
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagNavigation {
	/**
	 * thc is final, so every NodeData built here carries "1" for it; tmc and tsc start at "15" and
	 * "1" but may be changed.
	 */
	public final String thc="1";
	public String tmc="15";
	public String tsc="1";
	
	public TagNavigation(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"navigation","");
		data.parameters.put("thc", new NodeParameter("thc",thc,""));
		data.parameters.put("tmc", new NodeParameter("tmc",tmc,""));
		data.parameters.put("tsc", new NodeParameter("tsc",tsc,""));
		return data;
	}
}
