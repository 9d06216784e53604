/*
 * Wraps one string, flt, empty by default, as a NodeData named "dynfilter"; FLT_OID is a value
 * callers may assign to flt.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagDynFilter {
	public static final String FLT_OID="oid";
	
	public String flt="";
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"dynfilter","");
		data.parameters.put("flt", new NodeParameter("flt",flt,""));
		return data;
	}

}
