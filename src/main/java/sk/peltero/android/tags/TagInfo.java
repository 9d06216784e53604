/*
 * Holds a type string that defaults to TYP_AGB and a toc string, and emits both as parameters of a
 * NodeData named "info".
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagInfo {
	public static final String TYP_AGB="agb";

	public String typ=TYP_AGB;
	public String toc="";
	
	public TagInfo(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"info","");
		data.parameters.put("typ", new NodeParameter("typ",typ,""));
		data.parameters.put("toc", new NodeParameter("toc",toc,""));
		return data;
	}

}
