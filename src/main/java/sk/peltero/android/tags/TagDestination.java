/*
 * Carries two strings, dsr and dsi, empty unless set, and copies their current values into a new
 * NodeData named "destination" on each getNodeData call.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagDestination {
	public String dsr="";
	public String dsi="";
	
	public TagDestination(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"destination","");
		data.parameters.put("dsr", new NodeParameter("dsr",dsr,""));
		data.parameters.put("dsi", new NodeParameter("dsi",dsi,""));
		return data;
	}

}
