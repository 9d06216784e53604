/*
 * Shows the destination list for a search. The "request" and "response" strings from the launching
 * intent go to a BackgroundTaskShowDestinations task, run by a BackgroundTaskManager that fills
 * the destinations table. The activity is the manager's listener: it shows a progress overlay from
 * task begin until end or cancel, and warns by toast when there is no connection. A second
 * listener on the task and the scroll view's listener both call updateBottomPanelVisibility, which
 * shows a down arrow while the last row is off screen. onPause cancels the load, and onResume
 * reruns the same task id while the table has no rows.
 */
package sk.peltero.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.BackgroundTaskListener;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManagerListener;
import sk.peltero.android.backgroundTasks.BackgroundTaskShowDestinations;
import sk.peltero.android.debug.DR;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.ui.VerneScrollView;
import sk.peltero.android.ui.VerneScrollViewListener;
import sk.peltero.android.utils.VerneNetwork;

public class VerneDestinations extends Activity implements BackgroundTaskManagerListener {  
	// String which contains the request sent to backend 
	private String request			= "";
	// String which contains the xml response from the backend
	private String response			= "";
	// Layout which contains destinations table
	private LinearLayout destinationsTable						= null;
	// Layout which contains bottom panel
	private LinearLayout bottomPanel							= null;
	//ImageView which contains the scroll arrow.
	private ImageView arrowDown									= null;
	// AsyncTask maaanager
	private BackgroundTaskManager backgroundTaskManager			= null;
	/**
	 * Id returned by addTask in onCreate. It stays -1 until then, and onResume reruns the task
	 * through this id.
	 */
	private int TASK_SHOW_DESTINATIONS							= -1;	
	
	/** Called when the activity is first created. */
	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to be called before setContentView. Its result decides whether
		// the custom title layout is installed afterwards.
		Boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// setDefaultUncaughtExceptionHandler is static, so this handler covers every thread in the
		// process that has no handler of its own, not only this screen.
		Thread.setDefaultUncaughtExceptionHandler(new LogClient(DR.serverIP));		
		setContentView(R.layout.layout_verne_destinations_screen);	
		
    	if ( customTitleSupported ) {
    		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_verne_titlebar );
    	}
    	
    	// Extract search parameters from bundle
        Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		// A missing extra becomes an empty string, so the task is always handed non-null
    		// request and response values.
    		request	= (extras.getString("request") != null) ? extras.getString("request") : "";
    		response= (extras.getString("response") != null) ? extras.getString("response") : "";
    	}         
		
		TextView title = (TextView)findViewById(R.id.verne_titlebar_text);					
		Typeface robotoRegular = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
		
		if ( title != null ){
			title.setText( getResources().getString(R.string.destination_screen_title) );
			title.setTypeface(robotoRegular);		
		}
		
		destinationsTable = (LinearLayout)findViewById(R.id.verne_destinations_body_table);
		bottomPanel = (LinearLayout)findViewById(R.id.verne_destinations_bottom_panel);	
		if ( bottomPanel != null ){
			arrowDown = (ImageView)bottomPanel.findViewById(R.id.verne_destinations_bottom_panel_arrow_down);
		}
		
		VerneScrollView vsv = (VerneScrollView)findViewById(R.id.scroll_view_destinations_screen);
		// Each scroll event rechecks whether the last row is on screen, so the arrow disappears
		// once the end of the list is reached.
		vsv.setVerneScrollViewListener(new VerneScrollViewListener(){
			public void onScrollChanged(VerneScrollView verneScrollView, int l, int t, int oldl, int oldt) {							
				updateBottomPanelVisibility();
			}
		});	
		
		Button searchButton = (Button)findViewById(R.id.titlebar_verne_search_button);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {				
					Intent intent = new Intent(VerneDestinations.this, VerneSearch.class);
					// REORDER_TO_FRONT brings an existing VerneSearch instance forward instead of
					// stacking a new one. If that start throws, the catch starts VerneSearch again
					// without the flag.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) ;
					VerneDestinations.this.startActivity(intent);                            	
				} catch ( Exception e ){                            		
					Intent intent = new Intent(VerneDestinations.this, VerneSearch.class);                            
					VerneDestinations.this.startActivity(intent);
				}
            
			}
		}); 
		
		// Create task manager, which will run task and will communicate with UI
		backgroundTaskManager 	= new BackgroundTaskManager();	

		// Start searching destinations in background
		backgroundTaskManager.setBackgroundTaskManagerListener(this);
		BackgroundTaskShowDestinations bgShowDestinations = new BackgroundTaskShowDestinations(backgroundTaskManager, VerneDestinations.this, request, response);
		// Every stage of the task (pre, progress update, post, cancel) reruns the arrow check, so
		// the arrow follows the table while it is being filled.
		bgShowDestinations.setBackgroundTaskListener(new BackgroundTaskListener(){
			@Override
			public void backgroundTaskOnPost(BackgroundTask backgroundTask) {
				updateBottomPanelVisibility();
			}

			@Override
			public void backgroundTaskOnPre(BackgroundTask backgroundTask) {
				updateBottomPanelVisibility();
			}

			@Override
			public void backgroundTaskOnCancel(BackgroundTask backgroundTask) {
				updateBottomPanelVisibility();
			}

			@Override
			public void backgroundTaskOnProgressUpdate(BackgroundTask backgroundTask) {
				updateBottomPanelVisibility();
			}
		});
		// addTask only registers the task and hands back its id; runTask is what starts it.
		TASK_SHOW_DESTINATIONS = backgroundTaskManager.addTask(bgShowDestinations);
		backgroundTaskManager.runTask(TASK_SHOW_DESTINATIONS);					
				
	} // onCreate  
	
	@Override
	public void onStart(){
		super.onStart();
		// activityStart here is paired with activityStop in onStop for each time the screen
		// becomes visible.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();				
		EasyTracker.getInstance().activityStop(this);
	}	
	
	@Override
	public void onResume(){
		super.onResume();
		// A load that onPause cancelled before any row was shown starts again. While the first
		// load still runs, the manager refuses a second one.
		if ( destinationsTable != null && destinationsTable.getChildCount() == 0 ){
			backgroundTaskManager.runTask(TASK_SHOW_DESTINATIONS);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Leaving the screen cancels the destination load. onResume starts it again while the
		// table is still empty.
		backgroundTaskManager.cancelTasks();		
	}

	
	/**
	 * Shows the arrow only when the table's last row has no part on screen. getLocalVisibleRect
	 * returns true if any part of the view is visible, so with 20 rows the arrow hides as soon as
	 * row 20 begins to scroll in. With no rows the arrow keeps its current visibility, and the
	 * panel itself is never hidden here.
	 */
	public void updateBottomPanelVisibility(){	
		// Update visibility of bottom panel
		if (destinationsTable != null ){
			int childs = destinationsTable.getChildCount();
			if ( childs > 0  ){
				@SuppressWarnings("static-access")
				Rect visibleRect = new Rect();
				if ( destinationsTable.getChildAt(childs-1).getLocalVisibleRect(visibleRect)){
					if ( arrowDown != null ){
						arrowDown.setVisibility(View.GONE);
					}
				} else {
					if ( arrowDown != null ){
						arrowDown.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	


	@Override
	public void onTaskBegin(BackgroundTask backgroundTask) {
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.destinations_screen_progress_bar);
		
		// The toast is only a warning: the overlay is still shown below and the task is not
		// stopped.
		if (VerneNetwork.isConnected(VerneDestinations.this) == false) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.internet_not_accessible),
					Toast.LENGTH_SHORT).show();
		}
		
		if ( rl != null )
			rl.setVisibility(RelativeLayout.VISIBLE);			
	}

	/**
	 * Left empty; progress stages reach updateBottomPanelVisibility through the task's own
	 * listener set in onCreate.
	 */
	@Override
	public void onTaskProgressUpdate(BackgroundTask backgroundTask) {		
	}
	
	@Override
	public void onTaskEnd(BackgroundTask backgroundTask) {
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.destinations_screen_progress_bar);
		// INVISIBLE hides the overlay but keeps its space in the layout.
		if ( rl != null )
			rl.setVisibility(RelativeLayout.INVISIBLE);				
	}

	@Override
	public void onTaskCancel(BackgroundTask backgroundTask) {
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.destinations_screen_progress_bar);
		if ( rl != null )
			rl.setVisibility(RelativeLayout.INVISIBLE);		
		
	}	
	
} // class
