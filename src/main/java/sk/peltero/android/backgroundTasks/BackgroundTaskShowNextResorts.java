package sk.peltero.android.backgroundTasks;

import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.soap.SOAP;
import sk.peltero.android.utils.VerneConstants;

/**
 * Requests the next page of resorts by advancing tsc in the stored request, then flags when no
 * more commonobject entries come back.
 */
public class BackgroundTaskShowNextResorts extends BackgroundTask {
	
	public String request = "", response = "";
	
	public boolean everythingDisplayed = false;
	
	public BackgroundTaskShowNextResorts(BackgroundTaskManager backgroundTaskManager, String request) {
		super(backgroundTaskManager);
		this.request = request;
	}

	public void backgroundTaskDo() {
		try {
			// zvysim parameter tsc
			UtilsNodeData searchUtils = new UtilsNodeData(
					ParseXML2NodeData.parseXML2NodeData(this.request));
			NodeData navigationNode = searchUtils.findNode("navigation");		
			int navigationTSC = Integer.parseInt(
					navigationNode.parameters.get("tsc").parameterValue);
			// tsc sa musi zvacsit
			navigationTSC += VerneConstants.PAGING;
			
			navigationNode.parameters.get("tsc").parameterValue = 
				String.valueOf(navigationTSC);
			// The request is replaced before the call, so a failed call still leaves tsc advanced.
			this.request = searchUtils.createOutputData();
			// posielam na server
			SOAP soap = new SOAP();
			response = soap.callSoap("&lt;?xml version=\"1.0\" encoding=\"ISO-8859-1\"?&gt;" + 
					SOAP.escapeXMLChars(request.replaceAll("&", "&amp;")));
			
			searchUtils.setNode(ParseXML2NodeData.parseXML2NodeData(this.response));
			NodeData searchNode = searchUtils.findNode("search");
			// Set when the reply has no search node or no commonobject children, or when the call
			// fails. This task never sets it back to false.
			if (searchNode == null) {
				this.everythingDisplayed = true;
			} else {
				// vyfiltrujem
				if (searchUtils.setNode(searchNode).getChilds("commonobject").size() == 0) this.everythingDisplayed = true;
			}
		
		} catch (Exception e) {
			LogClient.logException(e);
			// a failed page ends the paging, and the last page is not shown again
			this.response = "";
			this.everythingDisplayed = true;
		}
	}

}
