/*
 * Fills a SearchDialogData with the option tables of the search form. The agency data XML is read
 * from the file cache, or downloaded if that fails, then parsed into a NodeData tree and written
 * back to the cache. Named table nodes are then copied into the dialog data, synthetic rows are
 * inserted, a 1 to 21 duration table is built, and default selections are set when no saved state
 * was restored. Finally the tour-operator TOC is downloaded and stored on external storage, where
 * BackgroundTaskSearchDestinations reads it.
 */
package sk.peltero.android.backgroundTasks;

import android.content.Context;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import sk.peltero.android.R;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.cache.Cache;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.dialog.SearchDialogData;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.storage.Storage;
import sk.peltero.android.utils.VerneConstants;

public class BackgroundTaskLoadXML extends BackgroundTask {
	private SearchDialogData searchDialogData;
	private Context context=null;
	private boolean errorDownload=false;
	
	public BackgroundTaskLoadXML(BackgroundTaskManager backgroundTaskManager, SearchDialogData searchDialogData, Context context) {
		
		super(backgroundTaskManager);
		this.searchDialogData=searchDialogData;
		this.context=context;
		
	}
	
	
	@Override
	public void backgroundTaskDo() {
		// Cleared on every run, so an earlier failure does not show the toast again.
		errorDownload=false;
		try {
			NodeData sourceDataNode=null;
			Cache cache=new Cache(new File("Verne/cache.data"));
			UtilsNodeData und=new UtilsNodeData(null);
			
			if(cache.isCacheAccessible()){
				if(cache.isCached(VerneConstants.VERNE_XML_DATA_SAVE_NAME)){
					// The cached entry is read whole into memory in 8192-byte chunks before
					// parsing. A cached copy that fails to parse leaves sourceDataNode null, so
					// the download below is used instead.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					int nRead;
					byte[] dataBuffer = new byte[8192];
					InputStream is;
					is = cache.get(VerneConstants.VERNE_XML_DATA_SAVE_NAME);
					while ((nRead = is.read(dataBuffer, 0, dataBuffer.length)) != -1) {
						buffer.write(dataBuffer, 0, nRead);
					}
					buffer.flush();
					sourceDataNode=ParseXML2NodeData.parseXML2NodeData(new String(buffer.toByteArray()));
					buffer.close();
					is.close();
					if(sourceDataNode!=null)
						und.setNode(sourceDataNode);
				}
			}
			
			if(sourceDataNode==null){
				sourceDataNode=ParseXML2NodeData.parseXML2NodeData(new URL("http://www.tourfeed.example/agency_db.xml"));
				if(sourceDataNode!=null){
					und.setNode(sourceDataNode);
					// The parsed tree is turned back into text and stored as UTF-8 under
					// VERNE_XML_DATA_SAVE_NAME, so the next run reads it from the cache.
					String dataAsString=und.createOutputData();
					if(cache.isCacheAccessible()){
						// a feed that can't be kept on the card still fills the options
						try{
							cache.add(new ByteArrayInputStream(dataAsString.getBytes("UTF-8")),VerneConstants.VERNE_XML_DATA_SAVE_NAME);
						} catch (IOException e) {
							LogClient.logException(e);
						}
					}
				}
				else{
					// With no data at all the tables are left untouched, and publishProgress lets
					// the progress hook show the failure toast.
					errorDownload=true;
					this.publishProgress();
					return;
				}
			}
			// If findNode finds no table, reading innerNodes throws. The outer catch logs it,
			// every later field stays unset and no toast is shown.
			searchDialogData.destinations=und.findNode("table", new NodeParameter("name", "rgc","")).innerNodes;
			
			// A synthetic first destination with an empty ID, the localized any label and Display
			// 1. Inserting it at index 0 makes it the default chosen further down.
			NodeData destinationRowNode=new NodeData(null, "row", "");
				NodeData destinationIDNode=new NodeData(destinationRowNode, "ID", "");
				destinationIDNode.nodeData="";
	        	NodeData destinationNameNode=new NodeData(destinationRowNode, "Name", "");
		        destinationNameNode.nodeData=this.context.getResources().getString(R.string.search_dialog_any);
		        NodeData destinationDisplayNode=new NodeData(destinationRowNode, "Display", "");
		        destinationDisplayNode.nodeData="1";
            destinationRowNode.innerNodes.add(destinationIDNode);
            destinationRowNode.innerNodes.add(destinationNameNode);
            destinationRowNode.innerNodes.add(destinationDisplayNode);
            
            
            this.searchDialogData.destinations.add(0,destinationRowNode);

			
			und.setNode(sourceDataNode);
			// tableDSC keeps the table node itself, while the other fields take its list of rows.
			searchDialogData.tableDSC=und.findNode("table", new NodeParameter("name", "dsc",""));
			searchDialogData.airports=und.findNode("table", new NodeParameter("name", "aph","")).innerNodes;
			searchDialogData.tableCHD=und.findNode("table", new NodeParameter("name", "chd","")).innerNodes;
			searchDialogData.tablePCT=und.findNode("table", new NodeParameter("name", "pct","")).innerNodes;
			searchDialogData.tableFOT=und.findNode("table", new NodeParameter("name", "fot","")).innerNodes;
			searchDialogData.tableTRT=und.findNode("table", new NodeParameter("name", "trt","")).innerNodes;
			
			searchDialogData.tableSTC=und.findNode("table", new NodeParameter("name", "stc","")).innerNodes;
			
			// A row with an empty ID and an empty name is put first in the STC list.
			NodeData row=new NodeData(null, "row", "");
			NodeData nodeID=new NodeData(row, "ID", "");
			row.innerNodes.add(nodeID);
			nodeID.nodeData="";
			NodeData nodeName=new NodeData(row, "Name", "");
			row.innerNodes.add(nodeName);
			nodeName.nodeData=this.context.getResources().getString(R.string.empty);
			searchDialogData.tableSTC.add(0,row);
			
			
	        // Builds 22 rows. Index 0 has an empty name and an ID node with no value set here.
	        // Each index i from 1 to 21 has ID and Name both equal to i, so the row at index 7 has
	        // ID and Name "7".
	        Vector<NodeData> durationTable=new Vector<NodeData>();
	        NodeData rowNode;
	        NodeData durationIDNode;
	        NodeData durationNameNode;
	        
	        rowNode=new NodeData(null, "row","");
	        durationIDNode=new NodeData(rowNode, "ID", "");
	        rowNode.innerNodes.add(durationIDNode);
        	durationNameNode=new NodeData(rowNode, "Name", "");
        	rowNode.innerNodes.add(durationNameNode);
        	durationNameNode.nodeData=this.context.getString(R.string.empty);
        	durationTable.add(rowNode);
	        
	        for(int i=1;i<22;i++){
		        rowNode=new NodeData(null, "row","");
		        durationIDNode=new NodeData(rowNode, "ID", "");
		        durationIDNode.nodeData=Integer.toString(i);
	        	rowNode.innerNodes.add(durationIDNode);
	        	durationNameNode=new NodeData(rowNode, "Name", "");
	        	rowNode.innerNodes.add(durationNameNode);
	        	durationNameNode.nodeData=Integer.toString(i);
	        	durationTable.add(rowNode);
	        }
	        searchDialogData.tableDuration=durationTable;
	        // The duration bounds are reset to the constants on every run, even when saved state
	        // was restored.
	        searchDialogData.setDurationMin(VerneConstants.LENGTH_OF_STAY_MIN);
            searchDialogData.setDurationMax(VerneConstants.LENGTH_OF_STAY_MAX);
            // Defaults apply only when BackgroundTaskLoadCachedData restored nothing. Index 0 of
            // destinations is the any row added above, and the adults and airports defaults are
            // set only when their tables have rows.
            if(!searchDialogData.dataInitialized){	        
		        if(searchDialogData.destinations.size()>0)
		        	searchDialogData.selectedDestination=searchDialogData.destinations.get(0);
		        if(searchDialogData.tablePCT !=null && searchDialogData.tablePCT.size()>0)
		        	searchDialogData.setAdults(1);
		        if(searchDialogData.airports != null && searchDialogData.airports.size()>0)
		        	searchDialogData.setAirports(1);
            }
            
            // The TOC is downloaded on every run and saved under VERNE_TOC only when external
            // storage is available. A failed parse leaves any earlier stored copy unchanged.
            NodeData tocNode=ParseXML2NodeData.parseXML2NodeData(new URL("http://www.agency.example/android/tours/"));
			
			if(tocNode!=null){
				File externalStorageDirectory=Storage.getExternalStorageDirectory("Verne/");
				if(externalStorageDirectory!=null && tocNode!=null){
					Storage storage=new Storage(externalStorageDirectory);
					und.setNode(tocNode);
					storage.save(und.createOutputData(),VerneConstants.VERNE_TOC);
				}
			}
           
		}
		catch (Exception e) {
			LogClient.logException(e);
			return;
		}
	}
	@Override
	public void backgroundTaskOnProgressUpdate() {
		// errorDownload is true only after a failed download, which is also the only place this
		// class calls publishProgress.
		super.backgroundTaskOnProgressUpdate();
		if(this.errorDownload){
			Toast.makeText(context, "Nepodarilo sa stiahnu\u0165 \u00fadaje z internetu.", Toast.LENGTH_SHORT).show();
		}
	}
}
