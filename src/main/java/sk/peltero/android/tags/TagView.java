/*
 * Holds tfm and dph, which default to TFM_TOUR and DPH_DEFAULT ("2"), and emits them as the two
 * parameters of a NodeData named "view".
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagView {
	//tfm attr
	public static final String TFM_TOUR="tour";
	
	public static final String DPH_DEFAULT="2";
	
	public String tfm=TFM_TOUR;
	public String dph=DPH_DEFAULT;
	
	
	
	public TagView(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"view","");
		data.parameters.put("tfm", new NodeParameter("tfm",tfm,""));
		data.parameters.put("dph", new NodeParameter("dph",dph,""));
		return data;
	}
}
