/*
 * On click, creates a resort-search background task from the stored parameters and SOAP request,
 * registers it with the manager, and runs it by the id that addTask returns.
 */
package sk.peltero.android.listeners;

import android.view.View;

import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTasks.BackgroundTaskSearchResorts;
import sk.peltero.android.nodetree.NodeData;

public class ShowResortsListener implements View.OnClickListener {
	
	BackgroundTaskManager backgroundTaskManager = null;
	NodeData parameters = null;
	String soapRequest = "";
	
	public ShowResortsListener(BackgroundTaskManager backgroundTaskManager, NodeData parameters, String soapRequest) {
		
		this.backgroundTaskManager = backgroundTaskManager;
		this.parameters = parameters;
		this.soapRequest = soapRequest;
		
	}

	@Override
	public void onClick(View v) {
		
		// The Context comes from the clicked view rather than a stored field. Each click adds a
		// fresh task to the manager.
		BackgroundTaskSearchResorts bgSearchResorts = new BackgroundTaskSearchResorts(backgroundTaskManager, parameters, soapRequest, v.getContext());
		
		int TASK_SEARCH_RESORTS = backgroundTaskManager.addTask(bgSearchResorts);
		
		backgroundTaskManager.runTask(TASK_SEARCH_RESORTS);		
		
	}
		
}
