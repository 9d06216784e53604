/*
 * Shows the termins screen for one hotel. onCreate reads the request, response, commonobject and
 * hoteldata extras, fills the hotel header and adds a show-termins task to a BackgroundTaskManager
 * whose callbacks come back to this activity. onResume empties the table and runs the next-termins
 * task from its start. When that task ends, its request and response are passed to the
 * show-termins task, which is then run. Whenever the last row becomes visible, after scrolling or
 * after show-termins ends, more termins are requested. The bottom arrow is visible while that row
 * is out of view.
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
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManagerListener;
import sk.peltero.android.backgroundTasks.BackgroundTaskSearchHotelDetail;
import sk.peltero.android.backgroundTasks.BackgroundTaskShowNextTermins;
import sk.peltero.android.backgroundTasks.BackgroundTaskShowTermins;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.ui.UI;
import sk.peltero.android.ui.VerneScrollView;
import sk.peltero.android.ui.VerneScrollViewListener;
import sk.peltero.android.utils.VerneNetwork;

public class VerneTermins extends Activity implements BackgroundTaskManagerListener {
	/**
	 * Each of these stays an empty string when its extra is missing, so the later equals call and
	 * the task constructors never get null from here.
	 */
	private String request = "";
	private String response = "";
	private String commonObject = "";
	/**
	 * Stays null when the intent has no extras, because parsing happens only inside that branch.
	 */
	private NodeData hotelDataNode = null;
	
	private BackgroundTaskManager backgroundTaskManager = null;
	/**
	 * Ids returned by addTask and later passed to runTask to start the same task again; -1 until
	 * the task is added.
	 */
	private int TASK_SHOW_TERMINS = -1;
	private int TASK_SHOW_NEXT_TERMINS = -1;
	
	/**
	 * Each is created once and reused, and onTaskEnd compares the finished task to these by
	 * reference to decide what runs next.
	 */
	private BackgroundTaskShowTermins bgShowTermins = null;
	private BackgroundTaskShowNextTermins bgShowNextTermins = null;
	
	private LinearLayout terminsTable = null;
	private ImageView arrowDown = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The custom title has to be requested before setContentView, and its layout can only be
		// set after it.
		Boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
        setContentView(R.layout.layout_verne_termins_screen);
        
        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_verne_titlebar);
        }
        
        /////////////////////////////////////////////////////////
        // load request, response, commonobject
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
	        request = extras.getString("request") != null ? extras.getString("request") : "";
	    	response = extras.getString("response") != null ? extras.getString("response") : "";
	    	commonObject = extras.getString("commonobject") != null ? extras.getString("commonobject") : "";
	    	String strHotelDataNode = extras.getString("hoteldata") != null ? extras.getString("hoteldata") : "";
			hotelDataNode = ParseXML2NodeData.parseXML2NodeData(strHotelDataNode);
		}
        /////////////////////////////////////////////////////////

	    ////////////////////////////
	    Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
	    Typeface robotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
	    
	    TextView title = (TextView) findViewById(R.id.verne_titlebar_text);
	    if (title != null) {
	    	title.setText(getApplicationContext().getResources().getString(R.string.termins));
	    	title.setTypeface(robotoRegular);
	    }
	    ////////////////////////////
		
	    terminsTable = (LinearLayout) findViewById(R.id.termins_screen_termins_table);
	    arrowDown = (ImageView) findViewById(R.id.verne_termin_bottom_panel_arrow_down);
	    
	    // Loads more as soon as the last row shows any visible part, for example child 9 of a
	    // 10-row table, and then refreshes the arrow.
	    VerneScrollView vsv = (VerneScrollView) findViewById(R.id.termins_screen_scroll_view);
	    vsv.setVerneScrollViewListener( new VerneScrollViewListener() {			
			@Override
			public void onScrollChanged(VerneScrollView scrollView, int x, int y, int oldx, int oldy) {
				LinearLayout terminsTable = (LinearLayout) findViewById(R.id.termins_screen_termins_table);
				if ( terminsTable != null && terminsTable.getChildCount() > 0 ) {
					Rect localVisibleRect = new Rect();
					if ( terminsTable.getChildAt(terminsTable.getChildCount() - 1).getLocalVisibleRect(localVisibleRect) ) {
						showNextTermins();
					}
				}
				updateBottomPanelVisibility();
			}
		});
	    
		// Reorder-to-front brings an existing search screen forward instead of stacking a new one;
		// if that start throws, a plain start is tried.
		Button searchButton = (Button) findViewById(R.id.titlebar_verne_search_button);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(VerneTermins.this, VerneSearch.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(VerneTermins.this, VerneSearch.class);
					startActivity(intent);						
				}
			}
		});
     
		/////////////////////////
		// detaily o hoteli
		if ( !commonObject.equals("") ) {
			try {
				NodeData commonObjectNode = ParseXML2NodeData.parseXML2NodeData(commonObject);
				
				// add hotel name
				TextView hotelName = (TextView) findViewById(R.id.verne_termin_hotel_name);
				hotelName.setTypeface(robotoBold);
				// An absent "htn" gives an empty name, and the rest of the header is still set.
				String name = UI.npv(commonObjectNode, "htn");
				hotelName.setText(name);
				
				// add hotel position
				TextView cityName = (TextView) findViewById(R.id.verne_termin_hotel_city);
				cityName.setTypeface(robotoBold);
				// Joins three hoteldata values with ", ", so city, region and code give "city,
				// region, code".
				cityName.setText(UI.npv(hotelDataNode, "stadtname") + ", " +
						UI.npv(hotelDataNode, "zielgebietsname") + ", " +
						UI.npv(hotelDataNode, "landcode"));				
				
				// add stars image
				if ( commonObjectNode.parameters.get("stc") != null ) {
					String	stars = commonObjectNode.parameters.get("stc").parameterValue;
					if ( !stars.equals("") ) {
						stars = "stars_" + stars;
						
						ImageView starsImage = (ImageView) findViewById(R.id.verne_termin_hotel_stars);
						int resID = getResources().getIdentifier(stars, "drawable", getPackageName()); 
						if ( resID != 0 ) {				
							starsImage.setImageDrawable( getResources().getDrawable(resID) );
						}
					}
				}
				
				// link so detailom o hotely
				View.OnClickListener hotelDetailListener = new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						BackgroundTaskSearchHotelDetail bgSearchHotelDetail = new BackgroundTaskSearchHotelDetail(backgroundTaskManager, v.getContext(), commonObject, hotelDataNode);
						backgroundTaskManager.runTask( backgroundTaskManager.addTask(bgSearchHotelDetail) );
					}
				};
				
				View view = findViewById(R.id.verne_termin_hotel_panel);
				if ( view != null ) {
					view.setOnClickListener(hotelDetailListener);
				}
				
				Button hotelInfoButton = (Button) findViewById(R.id.verne_termin_hotel_info_button);
				if ( hotelInfoButton != null ) {
					hotelInfoButton.setOnClickListener(hotelDetailListener);
				}
			} catch (Exception e) {
			}
		}
		
		// The show-termins task is only added here, not run; it runs from onTaskEnd after
		// next-termins has fetched data.
		backgroundTaskManager = new BackgroundTaskManager();
		backgroundTaskManager.setBackgroundTaskManagerListener(this);
		
		bgShowTermins = new BackgroundTaskShowTermins(backgroundTaskManager, VerneTermins.this, request, response, hotelDataNode);
		TASK_SHOW_TERMINS = backgroundTaskManager.addTask(bgShowTermins);
    }
    
    /**
     * Creates and registers the next-termins task on first use, then runs it unless it reports
     * everythingDisplayed. A call while it is already running is ignored by BackgroundTask.run.
     */
    public void showNextTermins() {
    	if (bgShowNextTermins == null) {
    		bgShowNextTermins = new BackgroundTaskShowNextTermins(backgroundTaskManager, request);
    		TASK_SHOW_NEXT_TERMINS = backgroundTaskManager.addTask(bgShowNextTermins);
    	}
    	
    	if ( !bgShowNextTermins.everythingDisplayed ) {
    		backgroundTaskManager.runTask(TASK_SHOW_NEXT_TERMINS);
    	}
    }
    
    @Override
	public void onResume() {
		super.onResume();
		try {
			// onResume also follows onCreate, so the first load starts here. Every resume clears
			// the rows and calls fromBegin, so the list is rebuilt from the first page rather than
			// appended to.
			LinearLayout terminsTable = (LinearLayout) findViewById(R.id.termins_screen_termins_table);
			if (terminsTable != null) {
				if (terminsTable.getChildCount() > 0) {
					terminsTable.removeViews(0, terminsTable.getChildCount());
				}
				
				if ( bgShowNextTermins == null ) {
					bgShowNextTermins = new BackgroundTaskShowNextTermins(backgroundTaskManager, request);
					TASK_SHOW_NEXT_TERMINS = backgroundTaskManager.addTask(bgShowNextTermins);
				}
				bgShowNextTermins.fromBegin();
				backgroundTaskManager.runTask(TASK_SHOW_NEXT_TERMINS);
			}
		} catch (Exception e) {
		}
	}
    
    @Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
    
    @Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
    
    /**
     * Hides the arrow when the last row is visible and shows it otherwise; with no rows the arrow
     * keeps its current state.
     */
    public void updateBottomPanelVisibility() {
    	if (terminsTable == null) {
    		return;
    	}
    	
    	int childs = terminsTable.getChildCount();
    	if (childs > 0) {
    		Rect visibleRect = new Rect();
			if ( terminsTable.getChildAt(childs - 1).getLocalVisibleRect(visibleRect) ) {
				// visible fully
				if (arrowDown != null) {
					arrowDown.setVisibility(View.GONE);
				}
			} else {
				// not visible fully
				if (arrowDown != null) {
					arrowDown.setVisibility(View.VISIBLE);
				}
			}
    	}
    }
    
	@Override
	public void onTaskBegin(BackgroundTask backgroundTask) {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.termins_screen_progress_bar);
		// Offline only shows a warning; the task still goes ahead and the progress bar is shown.
		if ( !VerneNetwork.isConnected(this) ) {
			Toast.makeText(getApplicationContext(),
			    	getResources().getString(R.string.internet_not_accessible),
		         	Toast.LENGTH_SHORT).show();
		}
		if (rl != null) {
			rl.setVisibility(View.VISIBLE);
		}
		
		updateBottomPanelVisibility();
	}

	@Override
	public void onTaskEnd(BackgroundTask backgroundTask) {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.termins_screen_progress_bar);
		if (rl != null) {
			rl.setVisibility(View.INVISIBLE);
		}
		
		// Fetching and drawing are two steps: the next-termins results are copied into the
		// show-termins soap fields and that task is run to add the rows.
		if (backgroundTask == bgShowNextTermins) {
			bgShowTermins.soapRequest = bgShowNextTermins.request;
			bgShowTermins.soapResponse = bgShowNextTermins.response;
			backgroundTaskManager.runTask(TASK_SHOW_TERMINS);	
		}		
				
		// If the last drawn row is already visible, as with a list shorter than the screen, the
		// next page is requested at once. This repeats until the view is filled or
		// everythingDisplayed is set.
		if (backgroundTask == bgShowTermins) {
			try {
		    	TableLayout terminsTable = (TableLayout) findViewById(R.id.termins_screen_termins_table);
				if ( terminsTable == null ) {
					return;
				}
				
				Rect localVisibleRect = new Rect(); 
				if (terminsTable.getChildCount() == 0) {
					return;
				}
					
				if (terminsTable.getChildAt(terminsTable.getChildCount() - 1).getLocalVisibleRect(localVisibleRect)) {
					showNextTermins();
				}			
			} catch (Exception e) {
				
			}
		}
		
		updateBottomPanelVisibility();
	}

	@Override
	public void onTaskCancel(BackgroundTask backgroundTask) {
		// A cancelled task hides the progress bar just as a finished one does, but nothing is
		// chained after it.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.termins_screen_progress_bar);
		if (rl != null) {
			rl.setVisibility(View.INVISIBLE);
		}
		
		updateBottomPanelVisibility();
	}

	@Override
	public void onTaskProgressUpdate(BackgroundTask backgroundTask) {
		// Rows may be added during progress, so the arrow is rechecked on each update.
		updateBottomPanelVisibility();
	}
}
