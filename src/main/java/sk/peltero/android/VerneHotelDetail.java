/*
 * Shows one hotel's detail page from two intent extras. "hoteldata" is parsed into a node tree
 * that supplies the name, stars and location lines. "response" is parsed for the hotel description
 * and parsed again for the slideshow. The description starts in its "sk" text, and tapping the
 * warning strip swaps between that and the "de" text, tracked by the translated flag. A
 * BackgroundTaskShowHotelDetail task, given the hotel node, runs through a BackgroundTaskManager
 * whose listener is this activity; each callback toggles the progress overlay and rechecks the
 * bottom panel, which also follows scrolling.
 */
package sk.peltero.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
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
import sk.peltero.android.backgroundTasks.BackgroundTaskShowHotelDetail;
import sk.peltero.android.debug.DR;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.ui.UI;
import sk.peltero.android.ui.VerneScrollView;
import sk.peltero.android.ui.VerneScrollViewListener;
import sk.peltero.android.utils.VerneNetwork;

public class VerneHotelDetail extends Activity implements
		BackgroundTaskManagerListener {
	private BackgroundTaskManager backgroundTaskManager = null;
	// String which contains the xml response from the backend
	private String response = "";
	/**
	 * Description nodes found in the response by their lang parameter. Each stays null when
	 * absent, and the warning strip's click handler reads both.
	 */
	private NodeData hotelDescriptionSK = null;
	private NodeData hotelDescriptionDE = null;
	/**
	 * Parsed from the hoteldata extra. It feeds the header fields and is handed to the background
	 * task.
	 */
	private NodeData hotelDataNode = null;

	// View which contains textbox for description
	private View controlView = null;
	// Layout which contains bottom panel
	private LinearLayout bottomPanel = null;
	//Layout which contains change language textview
	private LinearLayout changeLanguage = null;
	//Translated or original hotel description
	private boolean translated = true;
	//Translated warning message
	private TextView translateWarningMessage = null;
	//Original hotel description
	private TextView originalHotelDescription = null;	
	
	/** Called when the activity is first created. */
	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; the custom title is installed only if this returns
		// true.
		Boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		Thread.setDefaultUncaughtExceptionHandler(new LogClient(DR.serverIP));
		setContentView(R.layout.layout_verne_hotel_detail_screen);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.layout_verne_titlebar);
		}

		Typeface robotoRegular = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf");
		Typeface robotoBold = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Bold.ttf");

		TextView title = (TextView) findViewById(R.id.verne_titlebar_text);
		if (title != null) {
			title.setText(getResources().getString(R.string.hotel_detail_title));
			title.setTypeface(robotoRegular);
		}

		controlView = findViewById(R.id.verne_detail_control_view);
		bottomPanel = (LinearLayout) findViewById(R.id.verne_detail_bottom_panel);

		Button searchButton = (Button) findViewById(R.id.titlebar_verne_search_button);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(
							VerneHotelDetail.this, VerneSearch.class);
					intent
							.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					VerneHotelDetail.this.startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(
							VerneHotelDetail.this, VerneSearch.class);
					VerneHotelDetail.this.startActivity(intent);
				}

			}
		});

		// Everything below runs in one try. An exception at any step is logged, and the steps
		// after it, including starting the background task, are skipped.
		try {

			// Extract search parameters from bundle
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				response = (extras.getString("response") != null) ? extras.getString("response") : "";
				// A missing hoteldata extra is parsed as an empty string rather than passing null
				// to the parser.
				hotelDataNode = ParseXML2NodeData.parseXML2NodeData(((extras.getString("hoteldata") != null) ? extras.getString("hoteldata") : "")); 
			}

			VerneScrollView vsv = (VerneScrollView) findViewById(R.id.verne_detail_scroll_view);
			if (vsv != null) {
				vsv.setVerneScrollViewListener(new VerneScrollViewListener() {
					public void onScrollChanged(VerneScrollView verneScrollView,
							int l, int t, int oldl, int oldt) {
						updateBottomPanelVisibility();
					}
				});
			}

			//Get node from XML description
			UtilsNodeData und = new UtilsNodeData(
					ParseXML2NodeData.parseXML2NodeData(response));

			// Looks for the "Text" nodes whose lang parameter is sk or de. Either may be null, and
			// both are when the reply can't be read; the rest of the screen is set up all the same.
			if (und.getNode() != null) {
				hotelDescriptionSK = und.findNode("Text", new NodeParameter("lang",
						"sk", ""));
				hotelDescriptionDE = und.findNode("Text", new NodeParameter("lang",
						"de", ""));
			}

			if (hotelDescriptionSK != null) {
				TextView hotelDescriptionTV = (TextView) findViewById(R.id.verne_detail_description);
				// fromHtml runs twice because the text is entity-escaped markup. For example,
				// "&lt;b&gt;x&lt;/b&gt;" first decodes to "<b>x</b>", then renders as a bold x.
				hotelDescriptionTV.setText(Html
						.fromHtml(Html.fromHtml(hotelDescriptionSK.nodeData)
								.toString()));
				// Marks the sk text as shown, so the first tap on the warning strip switches to
				// the de text.
				translated = true;
			}
			
			changeLanguage = (LinearLayout) findViewById(R.id.verne_automatic_translate_warning);
			translateWarningMessage = (TextView) findViewById(R.id.verne_translate_warning_message);
			originalHotelDescription = (TextView) findViewById(R.id.verne_original_hotel_description);
			if (changeLanguage != null) {
				// Each tap swaps the text and the flag. The flag is set only after setText has
				// run, so if the needed node is null, the caught exception leaves the text, flag
				// and labels as they were.
				changeLanguage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView hotelDescriptionTV = (TextView) findViewById(R.id.verne_detail_description);
						try {
							if (translated) {
								hotelDescriptionTV.setText(Html.fromHtml(
										Html.fromHtml(
												hotelDescriptionDE.nodeData)
												.toString()));
								translated = false;
								translateWarningMessage.setText(getResources().getString(R.string.back_to_translated_text));
								// The original-description label is hidden while the de text is
								// shown and made visible again when switching back.
								originalHotelDescription.setVisibility(View.GONE);
								
							} else {
								hotelDescriptionTV.setText(Html.fromHtml(
										Html.fromHtml(
												hotelDescriptionSK.nodeData)
												.toString()));
								translated = true;
								originalHotelDescription.setVisibility(View.VISIBLE);
								translateWarningMessage.setText(getResources().getString(R.string.verne_translate_warning_message));
							}
						} catch (Exception e) {
							// Do nothing
						}
					}
				});
			}

			UI ui = new UI(this);

			// Name of the hotel
			ui.tv(R.id.verne_detail_hotel_name,
					UI.npv(hotelDataNode, "hotelname"), robotoRegular);			
			// Number of stars for this hotel
			ui.iv(R.id.verne_detail_hotel_stars, "stars_"+(UI.npv(hotelDataNode, "stars")));			
			// City, Destination and Country of this hotel
			ui.tv(R.id.verne_detail_hotel_city,
					UI.npv(hotelDataNode, "stadtname") +", "+ UI.npv(hotelDataNode, "zielgebietsname") +", "+ UI.npv(hotelDataNode, "landcode"), robotoBold);		
			
			ImageView hotelDetailSlideShow = (ImageView) findViewById(R.id.verne_detail_hotel_image);
			if (hotelDetailSlideShow != null) {
				hotelDetailSlideShow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// The response is parsed again on every tap instead of reusing the
							// tree from onCreate. createOutputData's result goes to VerneSlideShow
							// as the hotel_details extra, and any failure leaves the screen as it
							// is.
							NodeData hotelDetails = ParseXML2NodeData
									.parseXML2NodeData(response);
							UtilsNodeData und = new UtilsNodeData(hotelDetails);

							Intent intent = new Intent(v.getContext(),
									VerneSlideShow.class);
							String xml = und.createOutputData();
							intent.putExtra("hotel_details", xml);
							v.getContext().startActivity(intent);
						} catch (Exception e) {

						}

					}
				});
			}

			backgroundTaskManager = new BackgroundTaskManager();
			backgroundTaskManager.setBackgroundTaskManagerListener(this);
			// The id is kept only locally, since this screen never reruns or cancels the task.
			int TASK_SHOW_HOTEL_DETAIL = backgroundTaskManager.addTask(
					new BackgroundTaskShowHotelDetail(backgroundTaskManager,
							VerneHotelDetail.this, hotelDataNode));
			backgroundTaskManager.runTask(TASK_SHOW_HOTEL_DETAIL);

		} catch (Exception e) {
			LogClient.logException(e);
		}

	}

	/**
	 * Hides the bottom panel whenever any part of controlView is on screen and shows it otherwise;
	 * getLocalVisibleRect returns false once the view is fully scrolled out. The whole panel is
	 * toggled here, not just an arrow.
	 */
	public void updateBottomPanelVisibility() {
		// Update visibility of bottom panel
		if (controlView != null) {
			@SuppressWarnings("static-access")
			Rect visibleRect = new Rect();
			if (controlView.getLocalVisibleRect(visibleRect)) {
				if (bottomPanel != null) {
					bottomPanel.setVisibility(View.GONE);
				}
			} else {
				if (bottomPanel != null) {
					bottomPanel.setVisibility(View.VISIBLE);
				}
			}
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

	@Override
	public void onTaskBegin(BackgroundTask backgroundTask) {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.verne_detail_progress_bar);

		// The toast is only a warning: the overlay is still shown below and the task keeps
		// running.
		if (VerneNetwork.isConnected(VerneHotelDetail.this) == false) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.internet_not_accessible),
					Toast.LENGTH_SHORT).show();
		}

		if (rl != null) {
			rl.setVisibility(RelativeLayout.VISIBLE);
		}
		// Each manager callback ends with the same panel recheck that a scroll event triggers.
		updateBottomPanelVisibility();
	}

	@Override
	public void onTaskEnd(BackgroundTask backgroundTask) {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.verne_detail_progress_bar);
		if (rl != null)
			rl.setVisibility(RelativeLayout.INVISIBLE);
		updateBottomPanelVisibility();
	}

	@Override
	public void onTaskCancel(BackgroundTask backgroundTask) {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.verne_detail_progress_bar);
		if (rl != null)
			rl.setVisibility(RelativeLayout.INVISIBLE);
		updateBottomPanelVisibility();

	}

	@Override
	public void onTaskProgressUpdate(BackgroundTask backgroundTask) {
		updateBottomPanelVisibility();
	}

}
