/*
 * On click, hands the stored common object, SOAP request and hotel data string to a new
 * term-search background task, then adds it to the manager and runs it.
 */
package sk.peltero.android.listeners;

import android.view.View;

import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTasks.BackgroundTaskSearchTermins;
import sk.peltero.android.nodetree.NodeData;

public class ShowTerminsListener implements View.OnClickListener{

	private BackgroundTaskManager backgroundTaskManager = null;
	private NodeData commonObject = null;
	private String soapRequest = "";
	private String hotelDataNode = null;
	
	public ShowTerminsListener(BackgroundTaskManager backgroundTaskManager, NodeData commonObject, String soapRequest, String hotelDataNode){
		this.backgroundTaskManager = backgroundTaskManager;
		this.commonObject = commonObject;
		this.soapRequest = soapRequest;
		this.hotelDataNode = hotelDataNode;
	}
	
    @Override
    public void onClick(View v) {
    	
		// A new task is created and added on every click, so repeated taps each register their own
		// task. The context is taken from the clicked view.
		BackgroundTaskSearchTermins bgSearchTermins = new BackgroundTaskSearchTermins(backgroundTaskManager, commonObject, soapRequest, v.getContext(), hotelDataNode);
		int TASK_SEARCH_TERMINS = backgroundTaskManager.addTask(bgSearchTermins);
		backgroundTaskManager.runTask(TASK_SEARCH_TERMINS);
    	
    }
}
