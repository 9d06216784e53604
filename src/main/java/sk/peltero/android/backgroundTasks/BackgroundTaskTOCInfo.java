/*
 * Requests information for the toc code given at construction and opens VerneTOCInfo with the
 * answer. backgroundTaskDo builds a TD request of type info with one info child holding the code,
 * logs its XML, sends it through SOAP and puts the raw response string into the launched intent
 * under the extra "response". There is no progress step, so the activity is started straight from
 * this method.
 */
package sk.peltero.android.backgroundTasks;

import android.app.Activity;
import android.content.Intent;

import sk.peltero.android.VerneTOCInfo;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.soap.SOAP;
import sk.peltero.android.tags.TagInfo;
import sk.peltero.android.tags.TagTDRequest;

public class BackgroundTaskTOCInfo extends BackgroundTask
{
    private Activity activity = null;
    
    /**
     * Code copied into the info tag; it is read only in backgroundTaskDo.
     */
    private String toc = "";
    
    public BackgroundTaskTOCInfo(BackgroundTaskManager backgroundTaskManager, Activity activity, String toc)
    {
        super(backgroundTaskManager);
        
        this.activity = activity;
        this.toc = toc;
    }
    
    @Override
    public void backgroundTaskDo()
    {
        TagTDRequest tdRequest = new TagTDRequest();
        tdRequest.typ = TagTDRequest.TYP_INFO;
        
        TagInfo info = new TagInfo();
        info.toc = this.toc;
        
        NodeData tdRequestNode = tdRequest.getNodeData();
        // The info node has to be attached before UtilsNodeData serializes the tree, because both
        // the log line and the SOAP body are produced from it.
        tdRequestNode.innerNodes.add(info.getNodeData());
        
        UtilsNodeData createRequest = new UtilsNodeData(tdRequestNode);
        
        LogClient.log(createRequest.createOutputData());
        
        SOAP soap = new SOAP();
        // The prolog is written already escaped as entities and does not pass through
        // SOAP.escapeXMLChars. Only the body does, after its ampersands are turned into &amp;.
        String response = soap.callSoap("&lt;?xml version=\"1.0\" encoding=\"ISO-8859-1\"?&gt;" +
                                        SOAP.escapeXMLChars(createRequest.createOutputData().replaceAll("&", "&amp;")));
        
        // The response is passed on without any check here.
        Intent intent = new Intent(activity, VerneTOCInfo.class);
        intent.putExtra("response", response);
        
        activity.startActivity(intent);
    }
}
