/*
 * Holds eight string fields, all empty by default, and exports them as a NodeData named
 * "hoteldata" with one parameter per field. The key for hotelName is the lower-case "hotelname";
 * every other key matches its field name exactly.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;

public class TagHotelData {
	public String hotelName="";
	public String stadtname="";
	public String zielgebietsname="";
	public String landcode="";
	public String operatorname="";
	public String stars="";
	public String operator="";
	public String image="";
	
	public TagHotelData(){
	
	}
	
	/**
	 * Each call builds a new NodeData from the fields as they are at that moment, so assign them
	 * before calling.
	 */
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"hoteldata","");
		data.parameters.put("hotelname", new NodeParameter("hotelname",hotelName,""));
		data.parameters.put("stadtname", new NodeParameter("stadtname",stadtname,""));
		data.parameters.put("zielgebietsname", new NodeParameter("zielgebietsname",zielgebietsname,""));
		data.parameters.put("landcode", new NodeParameter("landcode",landcode,""));
		data.parameters.put("operatorname", new NodeParameter("operatorname",operatorname,""));
		data.parameters.put("stars", new NodeParameter("stars",stars,""));
		data.parameters.put("operator", new NodeParameter("operator",operator,""));
		data.parameters.put("image", new NodeParameter("image",image,""));
		return data;
	}

}
