/*
 * Turns the current search dialog selections into a tdrequest XML tree, sends it over SOAP and
 * opens the result screen. Each tag object produces a NodeData, and these are appended under the
 * search node in a fixed order. The operator tag is filled from the tour-operator TOC that
 * BackgroundTaskLoadXML stored, or from a fresh download when there is no external storage. The
 * dialog state is cached before the call so BackgroundTaskLoadCachedData can restore it later, and
 * whether a locality is chosen decides both the output type and which screen starts.
 */
package sk.peltero.android.backgroundTasks;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import sk.peltero.android.R;
import sk.peltero.android.VerneDestinations;
import sk.peltero.android.VerneResorts;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.cache.Cache;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.dialog.SearchDialogData;
import sk.peltero.android.dialog.SearchDialogDataSave;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.soap.SOAP;
import sk.peltero.android.storage.Storage;
import sk.peltero.android.tags.TagCode;
import sk.peltero.android.tags.TagDate;
import sk.peltero.android.tags.TagDestination;
import sk.peltero.android.tags.TagDynFilter;
import sk.peltero.android.tags.TagHome;
import sk.peltero.android.tags.TagHotel;
import sk.peltero.android.tags.TagNavigation;
import sk.peltero.android.tags.TagOperator;
import sk.peltero.android.tags.TagSearch;
import sk.peltero.android.tags.TagTDRequest;
import sk.peltero.android.tags.TagView;
import sk.peltero.android.utils.VerneConstants;

public class BackgroundTaskSearchDestinations extends BackgroundTask {
	private SearchDialogData searchDialogData;
	private Context context=null;
	
	public BackgroundTaskSearchDestinations(BackgroundTaskManager backgroundTaskManager, SearchDialogData searchDialogData, Context context) {
		super(backgroundTaskManager);
		this.searchDialogData=searchDialogData;
		this.context=context;
	}
	
	@Override
	public void backgroundTaskDo() {
		try{
			
			TagSearch ts;
	    	TagView tq;
	    	TagDate td;
	    	TagOperator to;
	    	TagHome th;
	    	TagHotel thl;
	    	TagDestination tds;
	    	TagCode tcd;
	    	TagNavigation tn;
	    	TagDynFilter tdf;
	        NodeData tagSearch;
	        NodeData tagView;
	        NodeData tagDate;
	        NodeData tagOperator;
	        NodeData tagHome;
	        NodeData tagHotel;
	        NodeData tagDestination;
	        NodeData tagCode;
	        NodeData tagNavigation;
	        NodeData tagDynFilter;
	

	        // Root of the request. The search node goes under it, and every other tag goes under
	        // the search node in the order appended below.
	        NodeData dataNode=new TagTDRequest().getNodeData();
	        
	        ts = new TagSearch();
        	ts.epc=searchDialogData.getAdultsSOAPValue();
        	// An empty adults value falls back to "2".
        	if(ts.epc.equals("")){
        		ts.epc="2";
        	}
        	ts.ka1=searchDialogData.getFirstChildAgeSOAPValue();
        	ts.ka2=searchDialogData.getSecondChildAgeSOAPValue();
        	ts.ka3=searchDialogData.getThirdChildAgeSOAPValue();
        	ts.trt=searchDialogData.getTRTSOAPValue();
        	
        	// With no locality the output is OUT_COMMONREGION. With a locality it becomes
        	// OUT_COMMONOBJECT with OPT_EVALUATION and QST_PMN. The same choice later sets the
        	// dynamic filter and starts VerneResorts instead of VerneDestinations.
        	if(searchDialogData.getLocalitySOAPValue().equals("")){
        		ts.out=TagSearch.OUT_COMMONREGION;
        	}
        	else{
        		
        		
        		ts.out = TagSearch.OUT_COMMONOBJECT;
        		ts.opt = TagSearch.OPT_EVALUATION;
        		ts.qst = TagSearch.QST_PMN;
        		
        	}
        	tagSearch = ts.getNodeData();
        	dataNode.innerNodes.add(tagSearch);
            
	        tq = new TagView();
	        tagView = tq.getNodeData();
	        tagSearch.innerNodes.add(tagView);
	            
	        // Arrival and departure dates and the minimum and maximum stay length come from the
	        // dialog's SOAP-value getters.
	        td = new TagDate();
	        td.setBSD(searchDialogData.getArrivalDateSOAPValue());
	        td.setVND(searchDialogData.getDepartureDateSOAPValue());
	        td.tdm=searchDialogData.getDurationMinSOAPValue();
	        td.tdx=searchDialogData.getDurationMaxSOAPValue();
	        tagDate = td.getNodeData();
	        tagSearch.innerNodes.add(tagDate);
	            
	        to = new TagOperator();
	        
	
	        File externalStorageDirectory=Storage.getExternalStorageDirectory("Verne/");
	        NodeData tocNode=null;
	        // With external storage available, the TOC comes only from the stored file and never
	        // from the network, so it depends on BackgroundTaskLoadXML having saved it. If the
	        // file cannot be parsed, tocNode is null and opx keeps TagOperator's own value.
	        if(externalStorageDirectory!=null){
	        	Storage storage=new Storage(externalStorageDirectory);
	        	String fileTocData=storage.loadAsString(VerneConstants.VERNE_TOC);
	        	LogClient.log("using toc from sd card");
	        	tocNode=ParseXML2NodeData.parseXML2NodeData(fileTocData);
	        }
	        else{
	        	LogClient.log("downloading toc from internet");
	        	tocNode=ParseXML2NodeData.parseXML2NodeData(new URL("http://www.agency.example/android/tours/"));
	        }
	        
	        if(tocNode!=null){
		        UtilsNodeData und=new UtilsNodeData(tocNode);
		        Vector<NodeData> touroperators=und.getChilds("touroperator");
		        String opxValue="";
		        boolean addComma=false;
		        // Collects the id of every touroperator whose display is "0" into a
		        // comma-separated list; ids A (display 1), B (0) and C (0) give "B,C". A
		        // touroperator without a display or id attribute throws, and the outer catch ends
		        // the whole search.
		        for(int tourOperatorID=0;tourOperatorID<touroperators.size();tourOperatorID++){
		        	if(touroperators.get(tourOperatorID).parameters.get("display").parameterValue.equals("0")){
		        		if(addComma)
		        			opxValue+=","+touroperators.get(tourOperatorID).parameters.get("id").parameterValue;
		        		else{
		        			opxValue=touroperators.get(tourOperatorID).parameters.get("id").parameterValue;
		        			addComma=true;
		        		}
		        	}
		        }
		        to.opx=opxValue;
	        }
	        
	        
	        
	        tagOperator = to.getNodeData();
	        tagSearch.innerNodes.add(tagOperator);
	        
	        th = new TagHome();
	        th.hmi=searchDialogData.getAirportsSOAPValue();
	        tagHome = th.getNodeData();
	        tagSearch.innerNodes.add(tagHome);
	
	        thl = new TagHotel();
	        thl.stc=searchDialogData.getSTCSOAPValue();
	        // Hotel name and FOT are sent only when set; otherwise htn and vpc keep TagHotel's own
	        // values.
	        if(!searchDialogData.getHotelName().equals(""))
	        	thl.htn=searchDialogData.getHotelNameSOAPValue();
	        if(!searchDialogData.getFOTSOAPValue().equals(""))
	        	thl.vpc=searchDialogData.getFOTSOAPValue();
	        
	        tagHotel=thl.getNodeData();
	        tagSearch.innerNodes.add(tagHotel);
	        
	        tds=new TagDestination();
	        tds.dsr=searchDialogData.getLocalitySOAPValue();
	        tagDestination=tds.getNodeData();
	        tagSearch.innerNodes.add(tagDestination);
	        
	        tcd=new TagCode();
	        tagCode=tcd.getNodeData();
	        tagSearch.innerNodes.add(tagCode);
	        
	        tn=new TagNavigation();
	        tagNavigation=tn.getNodeData();
	        tagSearch.innerNodes.add(tagNavigation);
	
	        tdf=new TagDynFilter();
	        if(!searchDialogData.getLocalitySOAPValue().equals(""))
	        	tdf.flt=TagDynFilter.FLT_OID;
	        
	        tagDynFilter=tdf.getNodeData();
	        tagSearch.innerNodes.add(tagDynFilter);

	            
	        // Each createOutputData call below turns this same finished tree into text.
	        UtilsNodeData una=new UtilsNodeData(dataNode);
	        
        	// The dialog state is cached before the SOAP call, so it is kept even if the call or
        	// the screen start fails afterwards.
        	Cache cache= new Cache(new File("Verne/cache.data"));
			if(cache.isCacheAccessible()){
				SearchDialogDataSave searchDialogDataSave=new SearchDialogDataSave();
				searchDialogDataSave.save(searchDialogData);
				// a search that can't be kept on the card is sent all the same
				try{
					cache.add(searchDialogDataSave, VerneConstants.VERNE_SEARCH_DIALOG_DATA_SAVE_NAME);
				} catch (IOException e) {
					LogClient.logException(e);
				}
			}
	        
			LogClient.log(una.createOutputData());
	        SOAP soap=new SOAP();
	        // The whole request text is XML-escaped, and the declaration is added in
	        // already-escaped form to match it.
	        String request=SOAP.escapeXMLChars(una.createOutputData());
	        String response=soap.callSoap("&lt;?xml version=\"1.0\" encoding=\"ISO-8859-1\"?&gt;"+request);
	        LogClient.log(response);
	    	
			// The commonregion and regiondata extras are XML strings with & written as &amp; in
			// the names. The locality name is left empty when it is the any-locality label.
			if(ts.out==TagSearch.OUT_COMMONOBJECT){
	        	Intent i = new Intent(context, VerneResorts.class);
	        	i.putExtra("commonregion", "<commonregion rgc=\""+searchDialogData.getDestinationSOAPValue()+"\" rgn=\""+searchDialogData.getDestination().replaceAll("&", "&amp;")+"\"/>");
	        	String loc="";
	        	if(!searchDialogData.getLocality().equals(context.getResources().getString(R.string.search_dialog_any_locality))){
	        		loc=searchDialogData.getLocality().replaceAll("&", "&amp;");
	        	}
	        	i.putExtra("regiondata", "<regiondata rgc=\""+searchDialogData.getLocalitySOAPValue()+"\" rgn=\""+loc+"\"/>");
	        	i.putExtra("request", una.createOutputData());
	        	i.putExtra("response", response);
	        	context.startActivity(i);
        	}
        	else{
            	Intent i = new Intent(context, VerneDestinations.class);
        		i.putExtra("request", una.createOutputData());
            	i.putExtra("response", response);
            	context.startActivity(i);
        	}
        	
		} catch (Exception e) {
			LogClient.logException(e);
		}
	}
}
