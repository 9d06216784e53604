/*
 * On click, starts a term-verification background task with the stored parameters, SOAP request,
 * row view, hotel data string and activity. The task is registered with the manager and run by its
 * returned id.
 */
package sk.peltero.android.listeners;

import android.app.Activity;
import android.view.View;

import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTasks.BackgroundTaskVerifyTermin;
import sk.peltero.android.nodetree.NodeData;

public class VerifyTerminListener implements View.OnClickListener{
	
	private BackgroundTaskManager backgroundTaskManager = null;
	private NodeData parameters = null;
	private String soapRequest = "";
	/**
	 * The row view is kept separately from the clicked view and is what the task receives.
	 */
	private View viewRow = null;
	private String hotelDataNode = null;
	private Activity activity = null;
	
	public VerifyTerminListener(BackgroundTaskManager backgroundTaskManager, NodeData parameters, String soapRequest, View viewRow, String hotelDataNode, Activity activity){
		this.backgroundTaskManager = backgroundTaskManager;
		this.parameters = parameters;
		this.soapRequest = soapRequest;
		this.viewRow = viewRow;
		this.hotelDataNode = hotelDataNode;
		this.activity = activity;
	}
	
    @Override
    public void onClick(View v) {

		// The clicked view v is not used here, unlike the other listeners, which take their
		// context from it. The task gets the stored viewRow and activity instead, and each click
		// adds a new task.
		BackgroundTaskVerifyTermin bgVerifyTermin = new BackgroundTaskVerifyTermin(backgroundTaskManager, parameters, soapRequest, viewRow, hotelDataNode, activity);
		int TASK_VERIFY_TERMIN = backgroundTaskManager.addTask(bgVerifyTermin);
		backgroundTaskManager.runTask(TASK_VERIFY_TERMIN);

    }
}
