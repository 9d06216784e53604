/*
 * Shows a paged list of resort results in a scroll view and reacts to the callbacks of a
 * background task manager. onCreate reads the search request, the response and the region strings
 * from the launching intent. If a common region is given, it also sets the title and the hotel
 * template's city name from it, then registers and runs the show-resorts task. When the last row
 * becomes visible, after a scroll or after a page is shown, showNextResorts runs the next-page
 * task. When that task ends, its request and response are handed to the show-resorts task, which
 * runs again, so each page is fetched first and then displayed. The bottom arrow is hidden while
 * the last row is on screen.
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
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManagerListener;
import sk.peltero.android.backgroundTasks.BackgroundTaskShowNextResorts;
import sk.peltero.android.backgroundTasks.BackgroundTaskShowResorts;
import sk.peltero.android.debug.DR;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.tags.TagHotelData;
import sk.peltero.android.ui.VerneScrollView;
import sk.peltero.android.ui.VerneScrollViewListener;
import sk.peltero.android.utils.VerneNetwork;

public class VerneResorts extends Activity implements BackgroundTaskManagerListener
{
	private String request = ""; // soap-encoded search request
	private String response = ""; // soap-encoded search response

	public String regionData = ""; // extra filtering based on region selected
								   // previously
	public String commonRegion = ""; // extra filtering based on region selected
									 // previously

	// BACKGROUND TASK
	private BackgroundTaskManager backgroundTaskManager = null;
	/**
	 * Renders the response it holds into the table, and is reused for every page by swapping its
	 * soapRequest and soapResponse in onTaskEnd.
	 */
	private BackgroundTaskShowResorts bgShowResorts = null;
	/**
	 * Created on the first showNextResorts call and kept afterwards, so its everythingDisplayed
	 * flag carries across pages.
	 */
	private BackgroundTaskShowNextResorts bgShowNextResorts = null;
	// TASK IDS
	public int TASK_SHOW_RESORTS = -1;
	/**
	 * Stays -1 until showNextResorts first registers the next-page task.
	 */
	public int TASK_SHOW_NEXT_RESORTS = -1;
	// UI ELEMENTS
	private LinearLayout resortsTable = null;

	/**
	 * Shown while rows lie below the visible area, and changed only by
	 * updateBottomPanelVisibility.
	 */
	private ImageView arrowDown = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Has to be requested before setContentView; the custom title layout is applied only if
		// the feature was granted.
		Boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// EXCEPTIONS
		Thread.setDefaultUncaughtExceptionHandler(new LogClient(DR.serverIP));
		// LAYOUT
		setContentView(R.layout.layout_verne_resorts_screen);

		if (customTitleSupported)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.layout_verne_titlebar);
		}

		// EXTRAS
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// A missing extra becomes an empty string, so the later equals check on commonRegion
			// never sees null.
			request = (extras.getString("request") != null) ? extras.getString("request") : "";
			response = (extras.getString("response") != null) ? extras.getString("response") : "";
			regionData = (extras.getString("regiondata") != null) ? extras.getString("regiondata") : "";
			commonRegion = (extras.getString("commonregion") != null) ? extras.getString("commonregion") : "";
		}

		Button searchButton = (Button) findViewById(R.id.titlebar_verne_search_button);

		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Intent intent = new Intent(VerneResorts.this, VerneSearch.class);
					// REORDER_TO_FRONT brings an existing search screen forward instead of
					// stacking a new one; if starting it throws, the catch retries with a plain
					// intent.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} catch (Exception ex)
				{
					Intent intent = new Intent(VerneResorts.this, VerneSearch.class);
					startActivity(intent);
				}
			}
		});

		resortsTable = (LinearLayout) findViewById(R.id.resorts_screen_resorts_table);

		arrowDown = (ImageView) findViewById(R.id.verne_resorts_bottom_panel_arrow_down);

		// SCROLVIEW LISTENER
		VerneScrollView vsv = (VerneScrollView) findViewById(R.id.resorts_screen_scroll_view);
		vsv.setVerneScrollViewListener(new VerneScrollViewListener()
		{
			@Override
			public void onScrollChanged(VerneScrollView verneScrollView, int x, int y, int oldX, int oldY)
			{
				// With an empty table, getChildAt returns null and the call below throws; the
				// catch logs it and skips the arrow update for that scroll event.
				try
				{
					LinearLayout resortsTable = (LinearLayout) VerneResorts.this.findViewById(R.id.resorts_screen_resorts_table);

					Rect localVisibleRect = new Rect();

					// load the next page once the last row becomes visible
					if (resortsTable.getChildAt(resortsTable.getChildCount() - 1).getLocalVisibleRect(localVisibleRect))
					{
						showNextResorts();
					}

					updateBottomPanelVisibility();
				} catch (Exception ex)
				{
					LogClient.logException(ex);
				}

			}
		});

		// VARIABLES
		TagHotelData tagHotelData = new TagHotelData();

		NodeData hotelDataNode = tagHotelData.getNodeData();
		Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

		// Only a non-empty common region is parsed; its rgn value becomes the title and replaces
		// stadtname in the template node that the show-resorts task receives.
		if (!commonRegion.equals(""))
		{
			NodeData commonRegionNode = ParseXML2NodeData.parseXML2NodeData(commonRegion);

			if (commonRegionNode.parameters.get("rgn") != null)
			{
				TextView title = (TextView) findViewById(R.id.verne_titlebar_text);

				if (title != null)
				{
					title.setText(commonRegionNode.parameters.get("rgn").parameterValue);
					title.setTypeface(robotoRegular);
				}

				hotelDataNode.parameters.get("stadtname").parameterValue = commonRegionNode.parameters.get("rgn").parameterValue;
			}
		}

		// BACKGROUND TASK INITIALIZATION
		backgroundTaskManager = new BackgroundTaskManager();
		backgroundTaskManager.setBackgroundTaskManagerListener(this);

		bgShowResorts = new BackgroundTaskShowResorts(backgroundTaskManager, this, request, response, hotelDataNode);

		// addTask returns the id that every later runTask call uses for this task.
		TASK_SHOW_RESORTS = backgroundTaskManager.addTask(bgShowResorts);
		backgroundTaskManager.runTask(TASK_SHOW_RESORTS);
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public void updateBottomPanelVisibility()
	{
		// Hides the arrow when the last row is at least partly visible and shows it otherwise;
		// with no rows, or before the fields are set, the arrow is left as it is.
		if (resortsTable != null)
		{
			int childs = resortsTable.getChildCount();
			if (childs > 0)
			{
				Rect visibleRect = new Rect();

				if (resortsTable.getChildAt(childs - 1).getLocalVisibleRect(visibleRect))
				{
					if (arrowDown != null) arrowDown.setVisibility(View.GONE);
				} else
				{
					if (arrowDown != null) arrowDown.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onTaskBegin(BackgroundTask backgroundTask)
	{
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.resorts_screen_progress_bar);

		// The offline toast is only a warning: the progress overlay still appears and the task is
		// not stopped here.
		if (!VerneNetwork.isConnected(this))
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_not_accessible), Toast.LENGTH_SHORT).show();
		}

		if (rl != null)
		{
			rl.setVisibility(View.VISIBLE);
		}

		updateBottomPanelVisibility();
	}

	@Override
	public void onTaskEnd(BackgroundTask backgroundTask)
	{
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.resorts_screen_progress_bar);

		if (rl != null)
		{
			rl.setVisibility(View.INVISIBLE);
		}

		// These are two separate checks: the end of a next-page task reruns show-resorts, whose
		// own end reaches the second branch. A page too short to fill the screen therefore chains
		// another fetch, and this repeats until the screen fills or everythingDisplayed is set.
		if (backgroundTask == bgShowNextResorts)
		{
			// display the next page with the show-resorts task
			bgShowResorts.soapRequest = bgShowNextResorts.request;
			bgShowResorts.soapResponse = bgShowNextResorts.response;
			backgroundTaskManager.runTask(TASK_SHOW_RESORTS);
		}
		if (backgroundTask == bgShowResorts)
		{
			try
			{
				LinearLayout resortsTable = (LinearLayout) findViewById(R.id.resorts_screen_resorts_table);

				// Either early return also skips the arrow update at the end of this method, and
				// exceptions in this block are swallowed without logging.
				if (resortsTable == null) return;

				Rect localVisibleRect = new Rect();

				if (resortsTable.getChildCount() == 0) return;

				if (resortsTable.getChildAt(resortsTable.getChildCount() - 1).getLocalVisibleRect(localVisibleRect))
				{
					showNextResorts();
				}
			}catch(Exception ex){
				
			}
		}

		updateBottomPanelVisibility();
	}

	@Override
	public void onTaskCancel(BackgroundTask backgroundTask)
	{
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.resorts_screen_progress_bar);

		if (rl != null)
		{
			rl.setVisibility(View.INVISIBLE);
		}

		updateBottomPanelVisibility();
	}

	@Override
	public void onTaskProgressUpdate(BackgroundTask backgroundTask)
	{
		updateBottomPanelVisibility();
	}

	public void showNextResorts()
	{
		// The next-page task is built from the original request only once, and each later call
		// reuses it.
		if (bgShowNextResorts == null)
		{
			bgShowNextResorts = new BackgroundTaskShowNextResorts(backgroundTaskManager, request);

			TASK_SHOW_NEXT_RESORTS = backgroundTaskManager.addTask(bgShowNextResorts);
		}

		// Once the next-page task reports that everything is displayed, further scroll and
		// task-end triggers do nothing.
		if (!bgShowNextResorts.everythingDisplayed)
		{
			backgroundTaskManager.runTask(TASK_SHOW_NEXT_RESORTS);
		}
	}
}
