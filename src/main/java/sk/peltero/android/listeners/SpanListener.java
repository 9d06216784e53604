/*
 * Clickable text span with two behaviors chosen by flags. A value of 0 opens a fixed web page in
 * the browser; any other value runs a BackgroundTaskTOCInfo built from the toc string through the
 * background task manager.
 */
package sk.peltero.android.listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTasks.BackgroundTaskTOCInfo;

public class SpanListener extends ClickableSpan{
	private String toc = "";
	private int flags = 0;
	private Activity activity = null;
	private BackgroundTaskManager bgManager = null;
	public SpanListener(BackgroundTaskManager bgManager, Activity activity, String toc, int flags){
		this.toc = toc;
		this.flags = flags;
		this.activity = activity;
		this.bgManager = bgManager;
	}
	
	@Override
	public void onClick(View widget) {
		// Only exactly 0 takes the browser branch, while 1 or -1 both run the task. The toc string
		// is unused in the browser branch.
		if (flags == 0){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.travelshop.example/o-nas/obchodne-podmienky/"));
            activity.startActivity(browserIntent);
		}
		else{
            BackgroundTaskTOCInfo bgTOCInfo = new BackgroundTaskTOCInfo(bgManager, activity, toc);
            // The id returned by addTask goes straight to runTask, so each click registers and
            // starts a new task.
            bgManager.runTask(bgManager.addTask(bgTOCInfo));
		}
		
	}
}
