/*
 * Holds four strings, epc, ka1, ka2 and ka3, all empty by default, and emits them under the same
 * names in a NodeData named "travellers"; unlike TagSearch, epc has no default here.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagTravellers {
	public String epc="";
	public String ka1="";
	public String ka2="";
	public String ka3="";
	
	public TagTravellers(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"travellers","");
		data.parameters.put("epc", new NodeParameter("epc",epc,""));
		data.parameters.put("ka1", new NodeParameter("ka1",ka1,""));
		data.parameters.put("ka2", new NodeParameter("ka2",ka2,""));
		data.parameters.put("ka3", new NodeParameter("ka3",ka3,""));
		return data;
	}
}
