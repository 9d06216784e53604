/*
 * Holds a type that defaults to TYP_PRICE plus hsc, toc and zax strings. It emits all four as
 * parameters of a NodeData named "verify", built fresh from the current values on each call.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagVerify {
	public static final String TYP_PRICE="price";
	
	public String typ=TYP_PRICE;
	public String hsc="";
	public String toc="";
	public String zax="";
	
	public TagVerify(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"verify","");
		data.parameters.put("typ", new NodeParameter("typ",typ,""));
		data.parameters.put("hsc", new NodeParameter("hsc",hsc,""));
		data.parameters.put("toc", new NodeParameter("toc",toc,""));
		data.parameters.put("zax", new NodeParameter("zax",zax,""));
		return data;
	}

}
