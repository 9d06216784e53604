/*
 * Full-screen image gallery. onCreate reads an XML string from the hotel_details extra and finds
 * its data node. It hands the Bildfile children and the flipper to a background image task, which
 * it registers but does not start. onResume runs that task, so it starts again each time the
 * activity returns to the foreground. The task callbacks only show or hide a progress overlay and
 * warn when offline. Horizontal swipes flip between images with slide animations, and a double tap
 * switches the current image between its natural size and filling the screen.
 */
package sk.peltero.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManagerListener;
import sk.peltero.android.backgroundTasks.BackgroundTaskHotelImage;
import sk.peltero.android.debug.DR;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.listeners.OnGestureListener;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.ui.VerneViewFlipper;
import sk.peltero.android.utils.VerneNetwork;

public class VerneSlideShow extends Activity implements BackgroundTaskManagerListener
{
	private BackgroundTaskManager backgroundTaskManager = null;

	private String hotelImages = "";
	private NodeData hotelImagesNode = null;

	/**
	 * Stays -1 if the flipper, the parsed tree or its data node is missing, yet onResume still
	 * passes it to runTask.
	 */
	private int TASK_HOTEL_IMAGES = -1;

	private VerneViewFlipper slideShowTable = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// full screen without title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature and the full-screen flag are both set before setContentView, which
		// is the order they require.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// EXCEPTIONS
		Thread.setDefaultUncaughtExceptionHandler(new LogClient(DR.serverIP));

		// LAYOUT
		setContentView(R.layout.layout_verne_slide_show_screen);

		// BACKGROUND TASK MANAGER
		backgroundTaskManager = new BackgroundTaskManager();
		backgroundTaskManager.setBackgroundTaskManagerListener(this);

		// HOTEL IMAGES
		slideShowTable = (VerneViewFlipper) findViewById(R.id.slide_show_flipper);

		// Any exception during parsing or setup is logged, and the screen is then left without a
		// registered image task.
		try
		{
			if (slideShowTable != null)
			{
				// EXTRAS
				Bundle extras = getIntent().getExtras();

				if (extras != null)
				{
					hotelImages = (extras.getString("hotel_details") != null) ? extras.getString("hotel_details") : "";
				}

				LogClient.log(hotelImages);

				slideShowTable.setOnTouchListener(new OnGestureListener()
						{

							// A right-to-left swipe advances with left-push animations; both
							// animations are set before each flip so their direction matches the
							// swipe.
							@Override
							public void onRightToLeft()
							{
								slideShowTable.setInAnimation(slideShowTable.getContext(), R.anim.push_left_in);
								slideShowTable.setOutAnimation(slideShowTable.getContext(), R.anim.push_left_out);

								slideShowTable.showNext();

							}

							// A left-to-right swipe goes back with the mirrored right-push
							// animations.
							@Override
							public void onLeftToRight()
							{
								slideShowTable.setInAnimation(slideShowTable.getContext(), R.anim.push_right_in);
								slideShowTable.setOutAnimation(slideShowTable.getContext(), R.anim.push_right_out);

								slideShowTable.showPrevious();
							}

							@Override
							public void onBottomToTop()
							{

							}

							@Override
							public void onTopToBottom()
							{

							}

							// toggle between original size and full screen
							@Override
							public void onDoubleTapGesture(MotionEvent e)
							{
								View view = slideShowTable.getCurrentView();
								if (view instanceof ImageView)
								{
									ImageView image = (ImageView) view;
									// A WRAP_CONTENT height marks the natural-size state and any
									// other height counts as full screen, so the first double tap
									// on a wrapped image expands it.
									if (image.getLayoutParams().height == FrameLayout.LayoutParams.WRAP_CONTENT)
									{
										image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
									} else
									{
										image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
									}
								}
							}
						}
						);

				// NODE DATA
				hotelImagesNode = ParseXML2NodeData.parseXML2NodeData(hotelImages);

				if (hotelImagesNode != null)
				{
					UtilsNodeData und = new UtilsNodeData(hotelImagesNode);

					NodeData dataNode = und.findNode("data");

					if (dataNode != null)
					{
						// Moving the helper to the data node makes getChilds collect only the
						// Bildfile entries beneath it.
						und.setNode(dataNode);

						BackgroundTaskHotelImage bgHotelImage = new BackgroundTaskHotelImage(backgroundTaskManager, und.getChilds("Bildfile"), slideShowTable);
						TASK_HOTEL_IMAGES = backgroundTaskManager.addTask(bgHotelImage);
					}
				}
			}
		} catch (Exception ex)
		{
			LogClient.logException(ex);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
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

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, including the first one right after onCreate.
		backgroundTaskManager.runTask(TASK_HOTEL_IMAGES);
	}

	@Override
	public void onTaskBegin(BackgroundTask backgroundTask)
	{
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.verne_slide_show_progress_bar);

		// The offline toast only warns; the overlay is still shown.
		if (!VerneNetwork.isConnected(this))
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_not_accessible), Toast.LENGTH_SHORT).show();
		}

		if (rl != null)
		{
			rl.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTaskEnd(BackgroundTask backgroundTask)
	{
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.verne_slide_show_progress_bar);

		if (rl != null)
		{
			rl.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onTaskCancel(BackgroundTask backgroundTask)
	{
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.verne_slide_show_progress_bar);

		if (rl != null)
		{
			rl.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onTaskProgressUpdate(BackgroundTask backgroundTask)
	{

	}

}
