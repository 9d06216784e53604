/*
 * Restores the search dialog state saved in the file cache into a SearchDialogData, after first
 * deleting cache entries older than one hour.
 */
package sk.peltero.android.backgroundTasks;

import java.io.File;
import java.util.Calendar;

import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.cache.Cache;
import sk.peltero.android.dialog.SearchDialogData;
import sk.peltero.android.dialog.SearchDialogDataSave;
import sk.peltero.android.utils.VerneConstants;

public class BackgroundTaskLoadCachedData extends BackgroundTask {
	private Cache cache=null;
	private SearchDialogData searchDialogData=null;

	public BackgroundTaskLoadCachedData(
			BackgroundTaskManager backgroundTaskManager,
			SearchDialogData searchDialogData) {
		
		super(backgroundTaskManager);
		this.searchDialogData=searchDialogData;
		this.cache=new Cache(new File("Verne/cache.data"));
		
    	// Pruning happens at construction, with a cutoff one hour before now, so an entry stored
    	// 90 minutes ago is deleted before backgroundTaskDo can load it.
    	Calendar date=Calendar.getInstance();
    	date.add(Calendar.HOUR_OF_DAY, -1);
		this.cache.delOlderThan(date);
		
		
	}

	@Override
	public void backgroundTaskDo() {
		if(cache.isCacheAccessible()){
			if(cache.isCached(VerneConstants.VERNE_SEARCH_DIALOG_DATA_SAVE_NAME)){
				try{
					((SearchDialogDataSave)cache.getObject(VerneConstants.VERNE_SEARCH_DIALOG_DATA_SAVE_NAME)).load(searchDialogData);
					// Set only after a successful load. BackgroundTaskLoadXML checks this flag and
					// skips its default selections when it is true.
					searchDialogData.dataInitialized=true;
				}
				catch(Exception e){
				}
			}
		}
	}
}
