/*
 * Wraps an AsyncTask so that one task object can be run many times. Each run after the previous
 * AsyncTask has finished or been cancelled creates a fresh one, because an AsyncTask instance
 * executes only once. Subclasses put their work in backgroundTaskDo, which runs off the main
 * thread. The inner task forwards pre, post, cancel and progress events first to the manager and
 * then to the optional listener. Status queries read the current AsyncTask; before the first run
 * they return false, and cancel returns true.
 */
package sk.peltero.android.backgroundTask;

import android.os.AsyncTask;

import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;

public abstract class BackgroundTask {
	
	private BackgroundTaskManager backgroundTaskManager = null;
	private BackgroundAsyncTask asyncTask = null;
	private BackgroundTaskListener backgroundTaskListener = null;
	/**
	 * Passed to AsyncTask.cancel; when true, cancel may interrupt the worker thread in the middle
	 * of backgroundTaskDo.
	 */
	private boolean mayInterruptIfRunning = true;
	
	protected BackgroundTask(BackgroundTaskManager aBackgroundTaskManager) {
		backgroundTaskManager = aBackgroundTaskManager;
	}
	
	/**
	 * A call made while the current AsyncTask is pending or running does nothing, so the same work
	 * never runs twice at once.
	 */
	public void run() {
		if (asyncTask != null) {
			if ( asyncTask.getStatus() == AsyncTask.Status.FINISHED || asyncTask.isCancelled() ) {
				asyncTask = createAsyncTask();
				asyncTask.execute();
			} else if ( asyncTask.getStatus() != AsyncTask.Status.FINISHED ) {
				return;
			}
		} else {
			asyncTask = createAsyncTask();
			asyncTask.execute();
		}
	}
	
	private BackgroundAsyncTask createAsyncTask() {
		return new BackgroundAsyncTask();
	}
	
    public abstract void backgroundTaskDo();
    
    public void setMayInterruptIfRunning(boolean state) {
    	mayInterruptIfRunning = state;
    }
    
    public boolean getMayInterruptIfRunning() {
    	return mayInterruptIfRunning;
    }
    
    /**
     * Works only after run has created the AsyncTask; calling it from backgroundTaskDo delivers
     * onProgressUpdate on the main thread.
     */
    public void publishProgress() {
    	asyncTask.publishProgress();
    }

    /**
     * Before any run there is nothing to stop, so it reports success.
     */
    public boolean cancel() {
    	return (asyncTask == null) ? true : asyncTask.cancel(mayInterruptIfRunning);
    }
    
    public boolean isRunning() {
    	return (asyncTask != null) && (asyncTask.getStatus() == AsyncTask.Status.RUNNING);
    }
    
    public boolean isPending() {
    	return (asyncTask != null) && (asyncTask.getStatus() == AsyncTask.Status.PENDING);
    }
    
    public boolean hasFinished() {
    	return (asyncTask != null) && (asyncTask.getStatus() == AsyncTask.Status.FINISHED);
    }
    
    public boolean isCancelled() {
    	return (asyncTask == null) ? false : asyncTask.isCancelled();
    }
    
    public void setBackgroundTaskListener(BackgroundTaskListener listener) {
    	backgroundTaskListener = listener;
    }
    
    public BackgroundTaskListener getBackgroundTaskListener() {
    	return backgroundTaskListener;
    }
    
    /**
     * The manager is told before the listener in this and each of the following callbacks.
     */
    protected void backgroundTaskOnPost() {
    	if (backgroundTaskManager != null) {
    		backgroundTaskManager.taskOnPost(this);
    	}
    	
    	if (backgroundTaskListener != null) {
    		backgroundTaskListener.backgroundTaskOnPost(this);
    	}
    }

    protected void backgroundTaskOnPre() {
    	if (backgroundTaskManager != null) {
	    	backgroundTaskManager.taskOnPre(this);
    	}

    	if (backgroundTaskListener != null) {
    		backgroundTaskListener.backgroundTaskOnPre(this);
    	}
    }

    protected void backgroundTaskOnCancel() {
    	if (backgroundTaskManager != null) {
	    	backgroundTaskManager.taskOnCancel(this);
    	}
    	
    	if (backgroundTaskListener != null) {
    		backgroundTaskListener.backgroundTaskOnCancel(this);
    	}
    }
    
    protected void backgroundTaskOnProgressUpdate() {
    	if (backgroundTaskManager != null) {
	    	backgroundTaskManager.taskOnProgressUpdate(this);
    	}

    	if (backgroundTaskListener != null) {
    		backgroundTaskListener.backgroundTaskOnProgressUpdate(this);
    	}
    }
    
	/**
	 * All of these callbacks except doInBackground run on the main thread, so the manager and
	 * listener may touch views.
	 */
	private class BackgroundAsyncTask extends AsyncTask<Void, Integer, Void> {
		
    	@Override
		protected Void doInBackground(Void... params) {
			backgroundTaskDo();
			return null;
		}
    	
    	@Override
        protected void onPostExecute(Void param) {
    		backgroundTaskOnPost();
    	}
        
    	@Override
        protected void onPreExecute() {
    		backgroundTaskOnPre();
    	}
    	
    	@Override
        protected void onCancelled() {
    		backgroundTaskOnCancel();
    	}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			backgroundTaskOnProgressUpdate();
		}
		
		/**
		 * Makes AsyncTask's protected publishProgress callable from the outer class; no values are
		 * sent, so onProgressUpdate gets an empty array.
		 */
		public void publishProgress() {
			super.publishProgress();
		}
    	
	}
}
