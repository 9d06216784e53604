/*
 * Callbacks a BackgroundTask makes after its manager on post, pre, cancel and progress, each given
 * the task that raised it.
 */
package sk.peltero.android.backgroundTask;

public interface BackgroundTaskListener {
	public void backgroundTaskOnPost(BackgroundTask backgroundTask);
	public void backgroundTaskOnPre(BackgroundTask backgroundTask);
	public void backgroundTaskOnCancel(BackgroundTask backgroundTask);
	public void backgroundTaskOnProgressUpdate(BackgroundTask backgroundTask);
}
