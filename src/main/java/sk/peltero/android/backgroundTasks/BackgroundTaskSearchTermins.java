/*
 * Builds an offer search for one chosen hotel object, sends it over SOAP and opens the terms
 * screen with the reply. The parameters node is a commonobject whose gid picks the request shape:
 * "0" also copies the hotel name htn, any other value sets only the code gid. For a non-zero gid a
 * second hotelinfo request fetches city, target region and country code and writes them into the
 * hotelData XML passed on; if that lookup fails, hotelData goes out unchanged. All extras are set
 * before startActivity on this task's context.
 */
package sk.peltero.android.backgroundTasks;

import android.content.Context;
import android.content.Intent;

import sk.peltero.android.VerneTermins;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.soap.SOAP;
import sk.peltero.android.tags.TagSearch;

public class BackgroundTaskSearchTermins extends BackgroundTask {
	
	private NodeData parameters = null;
	private String soapRequest = "";
	private Context context = null;
	/**
	 * Serialized XML of the chosen hotel; replaced by an enriched copy only when the hotelinfo
	 * lookup succeeds.
	 */
	private String hotelData = null;

	public BackgroundTaskSearchTermins(BackgroundTaskManager backgroundTaskManager, NodeData parameters, String soapRequest, Context context, String hotelData) {
		super(backgroundTaskManager);
		this.parameters = parameters;
		this.soapRequest = soapRequest;
		this.context = context;
		this.hotelData = hotelData;
	}
	
	public void backgroundTaskDo() {
		try {
			String soapResponse;
			
			NodeData tdRequest = 
				ParseXML2NodeData.parseXML2NodeData(soapRequest);
			
			// vlozim do tdRequest gid parameter
			
			UtilsNodeData und = new UtilsNodeData(tdRequest);
			NodeData search = und.findNode("search");
			// The parameters node is itself the commonobject; it is read by parameter name, never
			// searched.
			NodeData commonobject = this.parameters;
			search.parameters.get("out").parameterValue = TagSearch.OUT_COMMONOFFER;
			
			und.setNode(tdRequest);
			
			// A commonobject without gid throws NullPointerException here; the outer catch logs it
			// and no activity opens.
			if (commonobject.parameters.get("gid").parameterValue.equals("0")) {
				/**
				 *  skupinovy ubytka
				 */
				NodeData hotel = und.findNode("hotel");
				hotel.parameters.get("htn").parameterValue = commonobject.parameters.get("htn").parameterValue;
				NodeData code = und.findNode("code");
				code.parameters.get("gid").parameterValue = commonobject.parameters.get("gid").parameterValue;
				
			} else {
				NodeData code = und.findNode("code");
				code.parameters.get("gid").parameterValue = commonobject.parameters.get("gid").parameterValue;			
			}
			
			
			NodeData dynfilter = und.findNode("dynfilter");
			// Empty filter, whereas the resort search filters by object id.
			dynfilter.parameters.get("flt").parameterValue = "";
			NodeData navigation = und.findNode("navigation");
			navigation.parameters.get("tsc").parameterValue = "1";

			// Serialized once and reused: the extra gets this unescaped text, while the SOAP body
			// gets it with each & turned into &amp; before SOAP.escapeXMLChars.
			String request = und.createOutputData();
			
			SOAP soap = new SOAP();
			soapResponse = soap.callSoap("&lt;?xml version=\"1.0\" encoding=\"ISO-8859-1\"?&gt;" + 
					SOAP.escapeXMLChars(request.replaceAll("&", "&amp;")));
			
			Intent i = new Intent(context, VerneTermins.class);
			
			// tu treba nastavit data pre activity
			i.putExtra("request", request);
			i.putExtra("response", soapResponse);
			// setNode returns the helper, so this serializes the commonobject alone; the log line
			// repeats the same serialization.
			i.putExtra("commonobject", und.setNode(commonobject).createOutputData()); 
			
			LogClient.log(und.setNode(commonobject).createOutputData());
			
			// ziskam popis hotela, kedze treba 
			// z neho ziskat mesto, zielgebiet a krajinu
			if (!commonobject.parameters.get("gid").parameterValue.equals("0")) {
				
				// The inner try keeps a failed hotelinfo lookup from stopping the launch;
				// hotelData then keeps its original value.
				try {
					// skupinovy vstup neriesim
					String dataReq = 
						"<tdrequest typ="
							+ "\"hotelinfo\"" + " "
							+ "usr=\"YOUR_USER\" pwd=\"YOUR_PASSWORD\""
							+ " " + "lng=\"sk\"><hotelinfo " + "gid="
							+ "\"" + commonobject.parameters.get("gid").parameterValue + "\"" + " "
							+ "opi=\"\" />"
							+ "</tdrequest>";
					
					String dataResp = 
						soap.callSoap("&lt;?xml version=\"1.0\" encoding=\"ISO-8859-1\"?&gt;" + 
							SOAP.escapeXMLChars(dataReq));
					
					LogClient.log(dataResp);
					
					NodeData nodeData = 
						ParseXML2NodeData.parseXML2NodeData(dataResp);
					UtilsNodeData utilsNodeData = new UtilsNodeData(nodeData);
					// Narrows the helper to the data node so the lookups below read from the
					// hotelinfo reply body.
					utilsNodeData.setNode(utilsNodeData.findNode("data"));
					
					LogClient.log(utilsNodeData.findNode("Stadtname").nodeData + " "
						+ utilsNodeData.findNode("Zielgebietsname").nodeData + " "
						+ utilsNodeData.findNode("Landcode").nodeData);
					
					// hotelData must already carry stadtname, zielgebietsname and landcode
					// attributes; if one is missing the assignment throws and hotelData, only
					// reassigned below, stays as it was.
					nodeData = ParseXML2NodeData.parseXML2NodeData(hotelData);
					nodeData.parameters.get("stadtname").parameterValue =
						utilsNodeData.findNode("Stadtname").nodeData;
					nodeData.parameters.get("zielgebietsname").parameterValue =
						utilsNodeData.findNode("Zielgebietsname").nodeData;
					nodeData.parameters.get("landcode").parameterValue =
						utilsNodeData.findNode("Landcode").nodeData;
					
					utilsNodeData.setNode(nodeData);
					hotelData = utilsNodeData.createOutputData();
					
				} catch (Exception e) {
					LogClient.logException(e);
				}
				
			}
			
			// Either the enriched copy or the original string passed to the constructor.
			i.putExtra("hoteldata", hotelData);
			
			context.startActivity(i);
			
		} catch (NullPointerException e) {
			LogClient.logException(e);
		} catch (Exception e) {
			LogClient.logException(e);
		}
	}

}
