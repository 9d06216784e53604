/*
 * Builds a resort search request from a request template and the selected region, sends it over
 * SOAP, and opens the resort list screen with the reply. backgroundTaskDo parses soapRequest into
 * a node tree, overwrites attributes of the search, destination, dynfilter and navigation nodes,
 * serializes the tree and passes request, response and both region nodes to the activity as Intent
 * extras. One UtilsNodeData helper is repointed between the request tree and the parameters tree,
 * so the order of its setNode calls decides which tree each findNode searches.
 */
package sk.peltero.android.backgroundTasks;

import android.content.Context;
import android.content.Intent;

import sk.peltero.android.VerneResorts;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.soap.SOAP;
import sk.peltero.android.tags.TagDynFilter;
import sk.peltero.android.tags.TagSearch;

public class BackgroundTaskSearchResorts extends BackgroundTask {
	
	/**
	 * Tree holding a regiondata and a commonregion node, as built by the destinations list; it is
	 * only read here.
	 */
	private NodeData parameters = null;
	private String soapRequest = "";
	private Context context = null;	

	public BackgroundTaskSearchResorts(BackgroundTaskManager backgroundTaskManager, NodeData parameters, String soapRequest, Context context) {
		super(backgroundTaskManager);
		this.parameters = parameters;
		this.soapRequest = soapRequest;
		this.context = context;
	}
	
	public void backgroundTaskDo() {
		try {
			
			NodeData tdRequest = 
				ParseXML2NodeData.parseXML2NodeData(soapRequest);
			UtilsNodeData und = new UtilsNodeData(tdRequest);
			NodeData search = und.findNode("search");
			// If the template lacks the search node or one of these attributes, a
			// NullPointerException is thrown here and no activity is started.
			search.parameters.get("opt").parameterValue = TagSearch.OPT_EVALUATION;
			search.parameters.get("out").parameterValue = TagSearch.OUT_COMMONOBJECT;
			search.parameters.get("qst").parameterValue = TagSearch.QST_PMN;
			/**
			 * nacitam commonregion aj regiondata z parametrov
			 */
			
			und.setNode(parameters /* root */);
			
			// Both lookups run against parameters, because setNode moved the helper off the
			// request tree.
			NodeData regiondata = und.findNode("regiondata");
			NodeData commonregion = und.findNode("commonregion");
			
			// The helper must return to the request tree before editing it; the region code rgc
			// from regiondata becomes the destination's dsr.
			und.setNode(tdRequest);
			NodeData destination = und.findNode("destination");
			destination.parameters.get("dsr").parameterValue = 
				regiondata.parameters.get("rgc").parameterValue;
			
			NodeData dynfilter = und.findNode("dynfilter");
			dynfilter.parameters.get("flt").parameterValue = TagDynFilter.FLT_OID;
			NodeData navigation = und.findNode("navigation");
			// tsc "1" requests the first page of results; the paging tasks later raise it by
			// VerneConstants.PAGING.
			navigation.parameters.get("tsc").parameterValue = "1";
			
			
			SOAP soap = new SOAP();
			String soapResponse;
			
			soapResponse = soap.callSoap("&lt;?xml version=\"1.0\" encoding=\"ISO-8859-1\"?&gt;" + 
					SOAP.escapeXMLChars(und.createOutputData()));
			
			Intent i = new Intent(context, VerneResorts.class);
			
			// tu treba nastavit data pre activity
			i.putExtra("request", und.createOutputData());
			i.putExtra("response", soapResponse);
			// setNode returns the helper itself, so each region node is serialized on its own;
			// these calls come after the request extra because they leave the helper pointing at
			// the region nodes.
			i.putExtra("regiondata", und.setNode(regiondata).createOutputData());
			i.putExtra("commonregion", und.setNode(commonregion).createOutputData());
			
			context.startActivity(i);
			
		} catch (NullPointerException e) {
			
		} catch (Exception e) {
			
		}
	}

}
