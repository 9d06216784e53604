/*
 * Fetches information for one hotel and opens VerneHotelDetail with it. The commonObject XML
 * string is parsed only to read its gid attribute, which goes into a hotelinfo tdrequest sent over
 * SOAP. The response, the original commonObject string and the hotel data node turned back into
 * text are passed to the screen as extras.
 */
package sk.peltero.android.backgroundTasks;

import android.content.Context;
import android.content.Intent;

import sk.peltero.android.VerneHotelDetail;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.soap.SOAP;

public class BackgroundTaskSearchHotelDetail extends BackgroundTask {
	private String commonObject="";
	private Context context=null;
	private NodeData hotelDataNode=null;
	public BackgroundTaskSearchHotelDetail(BackgroundTaskManager backgroundTaskManager, Context context, String commonObject, NodeData hotelDataNode) {
		super(backgroundTaskManager);
		this.commonObject=commonObject;
		this.context=context;
		this.hotelDataNode=hotelDataNode;
	}

	@Override
	public void backgroundTaskDo() {
		try{
			NodeData commonObjectNode=ParseXML2NodeData.parseXML2NodeData(this.commonObject);
			// Without a gid nothing is sent and no screen opens. A null parse result throws, and
			// the exception is only logged.
			if(commonObjectNode.parameters.get("gid")==null)			
				return;
			String request="<tdrequest typ=\"hotelinfo\" usr=\"YOUR_USERNAME\" pwd=\"YOUR_PASSWORD\" lng=\"sk\"><hotelinfo gid=\""+commonObjectNode.parameters.get("gid").parameterValue+"\" opi=\"\" /></tdrequest>";
			SOAP soap=new SOAP();
			// As in the destination search, the request is XML-escaped as a whole and an
			// already-escaped declaration is added in front of it.
			String response=soap.callSoap("&lt;?xml version=\"1.0\" encoding=\"ISO-8859-1\"?&gt;"+SOAP.escapeXMLChars(request));
			
			Intent i = new Intent(context, VerneHotelDetail.class);
	    	i.putExtra("response", response);
	    	i.putExtra("commonobject", this.commonObject);
	    	UtilsNodeData una=new UtilsNodeData(this.hotelDataNode);
	    	i.putExtra("hoteldata", una.createOutputData());
	    	context.startActivity(i);
		}
		catch(Exception e){
			LogClient.logException(e);
		}
	}

}
