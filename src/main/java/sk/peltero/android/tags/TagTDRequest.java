/*
 * Holds the request fields typ, usr, pwd and lng and emits them as a NodeData named "tdrequest".
 * typ defaults to search and lng to sk. usr and pwd are copied from VerneConstants.userName and
 * password when each object is built, so later reassignment of those constants does not reach an
 * existing instance.
 */
package sk.peltero.android.tags;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.utils.VerneConstants;

public class TagTDRequest {
	public static final String TYP_SEARCH="search";
	public static final String TYP_HOTELINFO="hotelinfo";
	public static final String TYP_VERIFY="verify";
	public static final String TYP_INFO="info";
	
	public static final String LNG_SK="sk";
	
	public String typ=TYP_SEARCH;
	public String usr=VerneConstants.userName;
	public String pwd=VerneConstants.password;
	public String lng=LNG_SK;
	
	public TagTDRequest(){
		
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"tdrequest","");
		data.parameters.put("typ", new NodeParameter("typ",typ,""));
		data.parameters.put("usr", new NodeParameter("usr",usr,""));
		data.parameters.put("pwd", new NodeParameter("pwd",pwd,""));
		data.parameters.put("lng", new NodeParameter("lng",lng,""));
		return data;
	}
	
	

}
