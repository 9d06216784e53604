/*
 * Holds five strings, each empty until set, and serializes them into a NodeData named "hotel".
 * Each parameter key equals its field name, so stc, zac, vpc, htn and hon appear under the same
 * names.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagHotel {
	public String stc="";
	public String zac="";
	public String vpc="";
	public String htn="";
	public String hon="";
	
	public TagHotel(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"hotel","");
		data.parameters.put("stc", new NodeParameter("stc",stc,""));
		data.parameters.put("zac", new NodeParameter("zac",zac,""));
		data.parameters.put("vpc", new NodeParameter("vpc",vpc,""));
		data.parameters.put("htn", new NodeParameter("htn",htn,""));
		data.parameters.put("hon", new NodeParameter("hon",hon,""));
		return data;
	}

}
