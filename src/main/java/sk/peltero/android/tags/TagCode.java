/*
 * Holds two string fields, gid and oid, both empty by default, and turns them into a NodeData
 * named "code" with parameters under those same keys.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagCode {
	public String gid="";
	public String oid="";
	
	public TagCode(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"code","");
		data.parameters.put("gid", new NodeParameter("gid",gid,""));
		data.parameters.put("oid", new NodeParameter("oid",oid,""));
		return data;
	}
}
