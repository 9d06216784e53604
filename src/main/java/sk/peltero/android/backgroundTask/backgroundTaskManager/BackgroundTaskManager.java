/*
 * Keeps BackgroundTask objects in a list, where a task's position is its ID. It starts a task by
 * ID only while no other task counts as running, and it passes task lifecycle events to one
 * optional listener. runTask raises the running count, and the taskOnPost and taskOnCancel hooks
 * lower it, so a new task can start only after the running one reports its end or its
 * cancellation. The taskOnPre and taskOnProgressUpdate hooks only forward to the listener.
 */
package sk.peltero.android.backgroundTask.backgroundTaskManager;

import java.util.Vector;

import sk.peltero.android.backgroundTask.BackgroundTask;

public class BackgroundTaskManager {
	private BackgroundTaskManagerListener backgroundTaskManagerListener=null;
	private Vector<BackgroundTask> tasks=null;
	private int backgroundTaskManagerMode=MODE_SINGLE_TASK;
	private int runningTasks=0;
	
	public static final int MODE_SINGLE_TASK=0;
	
	public BackgroundTaskManager(){
		tasks=new Vector<BackgroundTask>();
	}
	
	public void setBackgroundTaskManagerListener(BackgroundTaskManagerListener backgroundTaskManagerListener) {
		this.backgroundTaskManagerListener = backgroundTaskManagerListener;
	}
	public void setMode (int mode){
		this.backgroundTaskManagerMode=mode;
	}
	public int getMode(){
		return this.backgroundTaskManagerMode;
	}
	
	/**
	 * Returns the result of indexOf, which finds the first occurrence. Adding a task that is
	 * already in the list appends it again but returns its earlier ID, and a null task returns -1
	 * and is not stored.
	 */
	public int addTask(BackgroundTask backgroundTask){
		if(backgroundTask==null)
			return -1;
		tasks.add(backgroundTask);
		return tasks.indexOf(backgroundTask);
	}
	
	public int getIdOfTask(BackgroundTask backgroundTask){
		if(backgroundTask==null)
			return -1;
		return tasks.indexOf(backgroundTask);
	}
	
	/**
	 * IDs past the end of the list return null instead of throwing.
	 */
	public BackgroundTask getTask(int taskID){
		if(taskID>tasks.size()-1)
			return null;
		return tasks.get(taskID);
	}
	
	public boolean runTask(int taskID){
		if(this.tasks==null)
			return false;
		try{
			// Only one task can run at a time: while one is running, further calls return false
			// and nothing is queued. An exception from an out-of-range ID also ends in false.
			if(runningTasks==0){
				runningTasks++;
				tasks.get(taskID).run();
				return true;				
			}
		}
		catch(Exception e){
			
		}
		return false;
	}
	
	public void cancelTasks(){
		if(this.tasks!=null){
			for(BackgroundTask bt:tasks){
				bt.cancel();
			}
		}
	}
	
	public void taskOnPost(BackgroundTask backgroundTask){
		runningTasks--;
		if (backgroundTaskManagerListener!=null)
			backgroundTaskManagerListener.onTaskEnd(backgroundTask);
	}
	
	public void taskOnPre(BackgroundTask backgroundTask){
		if (backgroundTaskManagerListener!=null)
			backgroundTaskManagerListener.onTaskBegin(backgroundTask);
	}
	public void taskOnCancel(BackgroundTask backgroundTask){
		runningTasks--;
		if (backgroundTaskManagerListener!=null)
			backgroundTaskManagerListener.onTaskCancel(backgroundTask);
	}
	public void taskOnProgressUpdate(BackgroundTask backgroundTask){
		if (backgroundTaskManagerListener!=null)
			backgroundTaskManagerListener.onTaskProgressUpdate(backgroundTask);
	}
	
	
}
