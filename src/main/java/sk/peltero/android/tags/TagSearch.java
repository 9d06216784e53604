/*
 * Collects search settings as strings and emits them as a NodeData named "search" with ten
 * parameters. The public constants group values for typ, trt, opt, out and qst. Defaults are typ
 * pauschal, sub "all", out commonregion and epc "2"; the rest are empty. getNodeData reads the
 * fields at call time, so set them first.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagSearch {
	public static final String TYP_FLIGHT ="flight";
	public static final String TYP_PAUSCHAL ="pauschal";
	public static final String TYP_HOTELINFO="hotelinfo";
	
	public static final String TRT_OWN="a";
	public static final String TRT_BUS="b";
	public static final String TRT_AVIATION="p";
	
	//opt attr
	public static final String OPT_EVALUATION="evaluation";
	
	//out attr
	public static final String OUT_COMMONOFFER="commonoffer";
	public static final String OUT_COMMONREGION="commonregion";
	public static final String OUT_COMMONOBJECT="commonobject";
	
	//qst attr 
	public static final String QST_PMN="pmn";

	//search attr
	public String typ=TYP_PAUSCHAL;
	/**
	 * trt starts empty; the TRT_ constants hold the single-letter values defined for it.
	 */
	public String trt="";
	public String sub="all";
	public String opt="";
	public String out=OUT_COMMONREGION;
	/**
	 * epc defaults to "2" here, whereas TagTravellers leaves its own epc empty.
	 */
	public String epc="2";
	public String ka1="";
	public String ka2="";
	public String ka3="";
	public String qst="";
	
	
	
	public TagSearch(){
		
	}
	
	/**
	 * Every field is written, including empty ones, so unset values go out as empty parameters
	 * rather than being left out.
	 */
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"search","");
		data.parameters.put("typ", new NodeParameter("typ",typ,""));
		data.parameters.put("trt", new NodeParameter("trt",trt,""));
		data.parameters.put("sub", new NodeParameter("sub",sub,""));
		data.parameters.put("opt", new NodeParameter("opt",opt,""));
		data.parameters.put("out", new NodeParameter("out",out,""));
		data.parameters.put("epc", new NodeParameter("epc",epc,""));
		data.parameters.put("ka1", new NodeParameter("ka1",ka1,""));
		data.parameters.put("ka2", new NodeParameter("ka2",ka2,""));
		data.parameters.put("ka3", new NodeParameter("ka3",ka3,""));
		data.parameters.put("qst", new NodeParameter("qst",qst,""));
		return data;
	}
}
