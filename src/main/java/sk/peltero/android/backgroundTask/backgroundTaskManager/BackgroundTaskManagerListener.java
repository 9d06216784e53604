/*
 * Callback contract for BackgroundTaskManager, which calls each method from the matching taskOn
 * hook, and only when a listener has been set.
 */
package sk.peltero.android.backgroundTask.backgroundTaskManager;

import sk.peltero.android.backgroundTask.BackgroundTask;

public interface BackgroundTaskManagerListener {
	public void onTaskBegin(BackgroundTask backgroundTask);
	public void onTaskCancel(BackgroundTask backgroundTask);
	public void onTaskEnd(BackgroundTask backgroundTask);
	public void onTaskProgressUpdate(BackgroundTask backgroundTask);
}
