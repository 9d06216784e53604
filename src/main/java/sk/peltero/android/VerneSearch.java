/*
 * Runs a holiday search form. Option rows and list dialogs write the user's choices into one
 * shared SearchDialogData object, and updateDialogData copies that object back onto the screen
 * after each change. Four background tasks are registered with a BackgroundTaskManager in
 * onCreate. onResume starts the cached-data load, the end of that load starts the server download,
 * choosing a destination starts the locality update, and the search button starts the search call.
 * The activity listens to the manager, so the bgRunning flag and the progress bar follow the
 * tasks. onPause cancels the tasks and writes the current selection to a cache file.
 */
package sk.peltero.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.BackgroundTaskListener;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManagerListener;
import sk.peltero.android.backgroundTasks.BackgroundTaskLoadCachedData;
import sk.peltero.android.backgroundTasks.BackgroundTaskLoadXML;
import sk.peltero.android.backgroundTasks.BackgroundTaskSearchDestinations;
import sk.peltero.android.backgroundTasks.BackgroundTaskUpdateLocality;
import sk.peltero.android.cache.Cache;
import sk.peltero.android.debug.DR;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.dialog.SearchDialogData;
import sk.peltero.android.dialog.SearchDialogDataAdapter;
import sk.peltero.android.dialog.SearchDialogDataSave;
import sk.peltero.android.ui.UI;
import sk.peltero.android.utils.TimeDate;
import sk.peltero.android.utils.VerneConstants;
import sk.peltero.android.utils.VerneNetwork;

/**
 * As the manager's listener, this activity gets the begin, end and cancel callbacks of the tasks
 * it runs. It tells the tasks apart by comparing the task reference with the fields that hold each
 * task.
 */
public class VerneSearch extends Activity implements BackgroundTaskManagerListener {

	// Dialog ID's
	static final int DIALOG_DEPARTURE_DATE = 0;
	/**
	 * showDialog, onCreateDialog and removeDialog all use these IDs, so the IDs only need to be
	 * distinct from one another.
	 */
	static final int DIALOG_ARRIVAL_DATE = 1;
	static final int DIALOG_ADULTS = 5;
	static final int DIALOG_CHILD_1 = 6;
	static final int DIALOG_CHILD_2 = 7;
	static final int DIALOG_CHILD_3 = 8;
	static final int DIALOG_FOOD = 9;

	// Search options selected by the user
	public SearchDialogData searchDialogData = null;

	// Background task - manage background tasks
	private BackgroundTaskManager backgroundTaskManager = null;

	// Background task - ID's
	private int GET_DATA_TASK = -1;
	/**
	 * These IDs, and GET_DATA_TASK, hold -1 until onCreate stores the handle that addTask returns
	 * for each task. They are passed to runTask only from click handlers, lifecycle methods and
	 * callbacks that run after onCreate.
	 */
	private int UPDATE_LOCALITY_TASK = -1;
	private int SOAP_CALL = -1;
	private int LOAD_CACHED_DATA = -1;

	// Background task - load cached data and SOAP call
	private BackgroundTaskLoadCachedData bgLoadCachedData = null;
	/**
	 * These references exist only so onTaskBegin and onTaskEnd can recognise the task by identity.
	 * They must stay the same objects that were passed to addTask.
	 */
	private BackgroundTaskSearchDestinations bgTaskSOAP = null;

	/**
	 * Set in onTaskBegin and cleared in onTaskEnd and onTaskCancel. While it is true, the option
	 * rows ignore clicks, so the dialogs cannot change searchDialogData during a task.
	 */
	private boolean bgRunning = false;
	/**
	 * Checked by onResume and by onTaskEnd of the cached-data task. Once the server download has
	 * finished, neither the cache load nor the download is run again.
	 */
	private boolean dataDownloaded = false;

	// Background task - download locality
	private BackgroundTaskUpdateLocality btUpdtLocality = null;

	// Extended menu
	private LinearLayout extendedMenu = null;

	// Dialogs
	Dialog destinationDialog = null;
	/**
	 * Each field holds the dialog that the last click on its row created. The item listener inside
	 * it uses the field to dismiss the dialog. Every click builds a new Dialog and overwrites the
	 * reference.
	 */
	Dialog localitiesDialog = null;
	Dialog hotelLevelDialog = null;
	Dialog transportDialog = null;
	Dialog durationMaxDialog = null;
	Dialog durationMinDialog = null;
	Dialog airportsDialog = null;

	/**
	 * Holds the managed arrival picker once onCreateDialog has built it. showDialog reuses that
	 * picker instead of building a new one, so the departure listener moves its date directly.
	 */
	private DatePickerDialog arrivalDateDialog = null;

	// Hotel name
	private EditText etHotelName = null;

	// Google Analytics
	private GoogleAnalytics mGaInstance = null;
	/**
	 * Used only in onTaskBegin, where it sends one analytics event each time the search task
	 * starts.
	 */
	private Tracker mGaTracker = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set custom window
		Boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Log uncaught exception on server
		Thread.setDefaultUncaughtExceptionHandler(new LogClient(DR.serverIP));

		// Window features must be requested before content is added, so requestWindowFeature comes
		// before setContentView. The custom title layout is applied afterwards, and only if the
		// feature was granted. The default uncaught-exception handler is also installed before any
		// view work.
		setContentView(R.layout.layout_verne_search_screen);

		// Apply custom window
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.layout_verne_titlebar);
		}

		// Initialize style
		Typeface optionTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Medium.ttf");
		// The title and the regular text reuse the medium Typeface object instead of loading the
		// font asset again.
		Typeface titleTypeface = optionTypeface;

		Typeface bSearchTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Bold.ttf");
		
		Typeface regularTextTypeface = optionTypeface;
		
		UI ui = new UI(this);

		ui.tv(R.id.s2_b_search, bSearchTypeface);
		ui.tv(R.id.s2_option_destination_value, optionTypeface);
		ui.tv(R.id.s2_option_locality_value, optionTypeface);
		ui.tv(R.id.s2_option_date_from_value, optionTypeface);
		ui.tv(R.id.s2_option_date_to_value, optionTypeface);
		ui.tv(R.id.s2_option_extended_search, optionTypeface);
		ui.tv(R.id.extended_menu_adults_count_text, optionTypeface);
		ui.tv(R.id.s2_option_adults_value, optionTypeface);
		ui.tv(R.id.s2_option_child_age_1_value, optionTypeface);
		ui.tv(R.id.s2_option_child_age_2_value, optionTypeface);
		ui.tv(R.id.s2_option_child_age_3_value, optionTypeface);
		ui.tv(R.id.s2_option_food_value, optionTypeface);
		ui.tv(R.id.extended_menu_food_text, optionTypeface);
		ui.tv(R.id.extended_menu_hotel_name_text, optionTypeface);
		ui.tv(R.id.s2_et_hotel_name, optionTypeface);

		// Find e-text
		etHotelName = (EditText) findViewById(R.id.s2_et_hotel_name);
		// The field is cleared before the watcher below is attached. searchDialogData is still
		// null at this point, because it is created near the end of onCreate.
		etHotelName.setText("");

		// Obtain the shared Tracker instance.
		mGaInstance = GoogleAnalytics.getInstance(this);
		// The tracker obtained here is kept in mGaTracker for onTaskBegin.
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");

		// Hotel name
		etHotelName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Copies the full field text into searchDialogData on every edit. The setText
				// calls made by updateDialogData and by the destination handler also fire this
				// watcher, which writes the same value back.
				searchDialogData.setHotelName(etHotelName.getText().toString());
			}
		});

		// Apply custom style to titlebar
		TextView title = (TextView) findViewById(R.id.verne_titlebar_text);
		// Null-checked because the title view belongs to the custom title layout, which is applied
		// only when that feature was granted.
		if (title != null) {
			title.setText(getResources()
					.getString(R.string.search_screen_title));
			title.setTypeface(titleTypeface);
		}

		// Children's age label
		TextView extendedMenuChildsAgeText = (TextView) findViewById(R.id.extended_menu_childs_age_text);
		if(extendedMenuChildsAgeText != null) {
			// Html.fromHtml turns the markup into styled text, so the part in the b tag is shown
			// bold.
			extendedMenuChildsAgeText.setText(Html.fromHtml("<b>Vek detí</b> (na konci pobytu):"));
			extendedMenuChildsAgeText.setTypeface(regularTextTypeface);
		}

		// Option destination
		RelativeLayout optionDestination = (RelativeLayout) findViewById(R.id.s2_option_destination);
		optionDestination.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh list dialog over searchDialogData.destinations is built on every click
				// while no task runs.
				if (bgRunning == false) {
					destinationDialog = new Dialog(VerneSearch.this);
					destinationDialog
							.setTitle(getResources()
									.getString(
											R.string.dialog_select_destination_title));
					destinationDialog
							.setContentView(R.layout.layout_verne_dialog);
					ListView lw = (ListView) destinationDialog
							.findViewById(R.id.dialog_list_view);
					lw.setAdapter(new SearchDialogDataAdapter(
							VerneSearch.this,
							searchDialogData.destinations));
					lw.setOnItemClickListener(new OnItemClickListener() {
						// The destination index is stored before the locality task starts, and
						// that task was built with this same searchDialogData. The task's begin
						// callback sets bgRunning, which blocks the other rows until its end or
						// cancel callback redraws the screen. Clearing the field below fires the
						// watcher, which writes the same empty name again.
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Save destination
							searchDialogData
									.setDestination(position);
							
							// Close destinations dialog
							destinationDialog.dismiss();

							// Download locality
							backgroundTaskManager
									.runTask(UPDATE_LOCALITY_TASK);

							// Reset hotel name
							searchDialogData.setHotelName("");
							etHotelName.setText("");
							
							// Shows the new destination at once. The locality task's end or cancel
							// callback redraws the screen a second time.
							updateDialogData();
						}
					});
					destinationDialog.show();
				}
			}
		});

		// Option locality
		RelativeLayout optionLocality = (RelativeLayout) findViewById(R.id.s2_option_locality);
		optionLocality.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clicks do nothing while localities is null or a task runs. The position passed
				// to setLocality is the row index in that same list, so tapping the third row
				// stores 2.
				if ((searchDialogData.localities != null)
						&& (bgRunning == false)) {

					// Localities dialog
					localitiesDialog = new Dialog(VerneSearch.this);
					localitiesDialog.setTitle(getResources().getString(
							R.string.dialog_select_locality_title));
					localitiesDialog
							.setContentView(R.layout.layout_verne_dialog);
					ListView localitiesLW = (ListView) localitiesDialog
							.findViewById(R.id.dialog_list_view);
					localitiesLW.setAdapter(new SearchDialogDataAdapter(
							VerneSearch.this, searchDialogData.localities));
					localitiesLW.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Close locality dialog
							localitiesDialog.dismiss();

							// Save locality
							searchDialogData.setLocality(position);

							updateDialogData();
						}
					});
					localitiesDialog.show();
				}
			}
		});

		// Option air port
		RelativeLayout optionAirport = (RelativeLayout) findViewById(R.id.s2_option_departure);
		optionAirport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same pattern as the locality row, over the airports list. A pick stores the row
				// index through setAirports.
				if ((searchDialogData.airports != null)
						&& (bgRunning == false)) {

					// Airports dialog
					airportsDialog = new Dialog(VerneSearch.this);
					airportsDialog.setTitle(getResources().getString(
							R.string.dialog_select_airport_title));
					airportsDialog.setContentView(R.layout.layout_verne_dialog);
					ListView airportsLW = (ListView) airportsDialog
							.findViewById(R.id.dialog_list_view);
					airportsLW.setAdapter(new SearchDialogDataAdapter(
							VerneSearch.this, searchDialogData.airports));
					airportsLW.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Close airports dialog
							airportsDialog.dismiss();

							// Save airport
							searchDialogData.setAirports(position);

							updateDialogData();
						}
					});
					airportsDialog.show();
				}
			}
		});

		// Option transport
		RelativeLayout optionTransport = (RelativeLayout) findViewById(R.id.s2_option_transport);
		optionTransport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same pattern over tableTRT. The chosen row index goes to setTRT.
				if ((searchDialogData.tableTRT != null)
						&& (bgRunning == false)) {

					// Transport dialog
					transportDialog = new Dialog(VerneSearch.this);
					transportDialog.setTitle(getResources().getString(
							R.string.dialog_transport_title));
					transportDialog.setContentView(R.layout.layout_verne_dialog);
					ListView transportLW = (ListView) transportDialog
							.findViewById(R.id.dialog_list_view);
					transportLW.setAdapter(new SearchDialogDataAdapter(
							VerneSearch.this, searchDialogData.tableTRT));
					transportLW.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Close transport dialog
							transportDialog.dismiss();

							// Save TRT
							searchDialogData.setTRT(position);

							updateDialogData();
						}
					});
					transportDialog.show();
				}
			}
		});

		// Option hotel level
		RelativeLayout optionHotelLevel = (RelativeLayout) findViewById(R.id.s2_option_hotel_level);
		optionHotelLevel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same pattern over tableSTC. The chosen row index goes to setSTC.
				if ((searchDialogData.tableSTC != null)
						&& (bgRunning == false)) {

					// Hotel level dialog
					hotelLevelDialog = new Dialog(VerneSearch.this);
					hotelLevelDialog.setTitle(getResources().getString(
							R.string.dialog_hotel_level_title));
					hotelLevelDialog
							.setContentView(R.layout.layout_verne_dialog);
					ListView hotelLevelLW = (ListView) hotelLevelDialog
							.findViewById(R.id.dialog_list_view);
					hotelLevelLW.setAdapter(new SearchDialogDataAdapter(
							VerneSearch.this, searchDialogData.tableSTC));
					hotelLevelLW.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Close hotel level dialog
							hotelLevelDialog.dismiss();

							// Save STC
							searchDialogData.setSTC(position);

							updateDialogData();
						}
					});
					hotelLevelDialog.show();
				}
			}
		});

		// Option min days
		RelativeLayout optionDurationMin = (RelativeLayout) findViewById(R.id.s2_option_duration_min);
		optionDurationMin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The minimum and maximum rows both list tableDuration and store their indexes
				// through separate setters. This class does not compare the two values.
				if ((searchDialogData.tableDuration != null)
						&& (bgRunning == false)) {

					// Duration min dialog
					durationMinDialog = new Dialog(VerneSearch.this);
					durationMinDialog.setTitle(getResources().getString(
							R.string.dialog_duration_min_title));
					durationMinDialog.setContentView(R.layout.layout_verne_dialog);
					ListView durationMinLW = (ListView) durationMinDialog
							.findViewById(R.id.dialog_list_view);
					durationMinLW.setAdapter(new SearchDialogDataAdapter(
							VerneSearch.this, searchDialogData.tableDuration));
					durationMinLW.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Close duration min dialog
							durationMinDialog.dismiss();

							// Save min
							searchDialogData.setDurationMin(position);

							updateDialogData();
						}
					});
					durationMinDialog.show();
				}
			}
		});

		// Option max days
		RelativeLayout optionDurationMax = (RelativeLayout) findViewById(R.id.s2_option_duration_max);
		optionDurationMax.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if ((searchDialogData.tableDuration != null)
						&& (bgRunning == false)) {

					// Duration max dialog
					durationMaxDialog = new Dialog(VerneSearch.this);
					durationMaxDialog.setTitle(getResources().getString(
							R.string.dialog_duration_max_title));
					durationMaxDialog.setContentView(R.layout.layout_verne_dialog);
					ListView durationMaxLW = (ListView) durationMaxDialog
							.findViewById(R.id.dialog_list_view);
					durationMaxLW.setAdapter(new SearchDialogDataAdapter(
							VerneSearch.this, searchDialogData.tableDuration));
					durationMaxLW.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Close duration max dialog
							durationMaxDialog.dismiss();

							// Save max
							searchDialogData.setDurationMax(position);

							updateDialogData();
						}
					});
					durationMaxDialog.show();
				}
			}
		});

		RelativeLayout optionDateFrom = (RelativeLayout) findViewById(R.id.s2_option_date_from);
		optionDateFrom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// showDialog calls onCreateDialog only the first time for an ID, or again after
				// removeDialog. Later clicks reshow the dialog that was already built.
				if (bgRunning == false) {
					showDialog(DIALOG_DEPARTURE_DATE);
				}
			}
		});
		RelativeLayout optionDateTo = (RelativeLayout) findViewById(R.id.s2_option_date_to);
		optionDateTo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bgRunning == false) {
					showDialog(DIALOG_ARRIVAL_DATE);
				}
			}
		});
		RelativeLayout optionAdults = (RelativeLayout) findViewById(R.id.s2_option_adults);
		optionAdults.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bgRunning == false) {
					showDialog(DIALOG_ADULTS);
				}
			}
		});
		RelativeLayout optionChildAge1 = (RelativeLayout) findViewById(R.id.s2_option_child_age_1);
		optionChildAge1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bgRunning == false) {
					showDialog(DIALOG_CHILD_1);
				}
			}
		});
		RelativeLayout optionChildAge2 = (RelativeLayout) findViewById(R.id.s2_option_child_age_2);
		optionChildAge2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bgRunning == false) {
					showDialog(DIALOG_CHILD_2);
				}
			}
		});
		RelativeLayout optionChildAge3 = (RelativeLayout) findViewById(R.id.s2_option_child_age_3);
		optionChildAge3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bgRunning == false) {
					showDialog(DIALOG_CHILD_3);
				}
			}
		});

		RelativeLayout optionFood = (RelativeLayout) findViewById(R.id.s2_option_food);
		optionFood.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bgRunning == false) {
					showDialog(DIALOG_FOOD);
				}
			}
		});

		// Extended menu
		extendedMenu = (LinearLayout) findViewById(R.id.extened_search_menu);

		// Show extended menu
		RelativeLayout extendedSearchButton = (RelativeLayout) findViewById(R.id.extended_search_button);
		// Toggles the menu between VISIBLE and GONE. GONE also removes the menu's space from the
		// layout.
		if (extendedSearchButton != null) {
			extendedSearchButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (extendedMenu != null) {
						if (extendedMenu.getVisibility() == View.VISIBLE) {
							extendedMenu.setVisibility(View.GONE);
						} else {
							extendedMenu.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}

		// Close extended menu
		LinearLayout extendedSearchCloseButton = (LinearLayout) findViewById(R.id.extended_search_menu_close_button);
		if (extendedSearchCloseButton != null) {
			extendedSearchCloseButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Looks the menu up again by the same ID. The view found is the one held in
					// the extendedMenu field.
					LinearLayout extendedMenu = (LinearLayout) findViewById(R.id.extened_search_menu);
					if (extendedMenu != null) {
						extendedMenu.setVisibility(View.GONE);
					}
				}
			});
		}

		// Initialize SEARCH button
		TextView bSearch = (TextView) findViewById(R.id.s2_b_search);
		if (bSearch != null) {
			bSearch.setTypeface(bSearchTypeface);
			bSearch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The search task starts only when the days between departure and arrival
					// reach LENGTH_OF_STAY_MIN. Otherwise a short toast is shown and no task runs.
					if (TimeDate.daysBetween(
							searchDialogData.departureDate,
							searchDialogData.arrivalDate) >= VerneConstants.LENGTH_OF_STAY_MIN) {

						// Connect to search engine
						backgroundTaskManager.runTask(SOAP_CALL);
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.increase_length_of_stay),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		// Fill data struct with fresh data
		searchDialogData = new SearchDialogData();
		// Calendar.add rolls the month and year when needed. For example, adding 3 days to 30
		// January gives 2 February.
		searchDialogData.departureDate.add(Calendar.DAY_OF_MONTH, VerneConstants.DEPARTURE_IN);
		searchDialogData.arrivalDate.add(Calendar.DAY_OF_MONTH, VerneConstants.ARRIVAL_IN);
		searchDialogData.setHotelName("");

		// Create and initialize background task manager
		backgroundTaskManager = new BackgroundTaskManager();
		// The listener is attached before any task is added or run, so no begin callback happens
		// without it.
		backgroundTaskManager.setBackgroundTaskManagerListener(this);

		// Get data from server
		BackgroundTaskLoadXML btLoadXML = new BackgroundTaskLoadXML(
				backgroundTaskManager, searchDialogData,
				this.getApplicationContext());
		// dataDownloaded is cleared when the download starts and set on completion only. A
		// download that onPause cancelled is therefore started again by the next onResume.
		btLoadXML.setBackgroundTaskListener(new BackgroundTaskListener() {

			@Override
			public void backgroundTaskOnPre(BackgroundTask backgroundTask) {
				dataDownloaded = false;
			}

			@Override
			public void backgroundTaskOnProgressUpdate(
					BackgroundTask backgroundTask) {
			}

			@Override
			public void backgroundTaskOnPost(BackgroundTask backgroundTask) {
				dataDownloaded = true;

				// Only if data wasn't saved
				if (searchDialogData.dataInitialized == false) {
					updateDialogData();
				}
			}

			@Override
			public void backgroundTaskOnCancel(BackgroundTask backgroundTask) {
				dataDownloaded = false;
			}
		});
		// The task is only registered here; onCreate starts no task. The chain begins in onResume,
		// which runs the cached-data load.
		GET_DATA_TASK = backgroundTaskManager.addTask(btLoadXML);

		// Sync data
		btUpdtLocality = new BackgroundTaskUpdateLocality(backgroundTaskManager,
				searchDialogData, this.getApplicationContext());
		// Started by the destination item handler. Its end and cancel callbacks refresh the
		// screen.
		UPDATE_LOCALITY_TASK = backgroundTaskManager
				.addTask(btUpdtLocality);
		
		// Set SOAP call
		bgTaskSOAP = new BackgroundTaskSearchDestinations(backgroundTaskManager,
				searchDialogData, this);
		// Unlike the other tasks, this one receives the activity itself rather than the
		// application context.
		SOAP_CALL = backgroundTaskManager.addTask(bgTaskSOAP);

		// Load cached data if exists
		bgLoadCachedData = new BackgroundTaskLoadCachedData(
				backgroundTaskManager, searchDialogData);
		// When this task ends, onTaskEnd redraws the screen and then starts GET_DATA_TASK if the
		// download has not finished.
		LOAD_CACHED_DATA = backgroundTaskManager.addTask(bgLoadCachedData);
	}

	/**
	 * On first launch, dataDownloaded is false, so the cache load runs and its end starts the
	 * download. After a completed download, returning to the screen runs neither task.
	 */
	public void onResume() {
		super.onResume();

		if (dataDownloaded == false) {
			backgroundTaskManager.runTask(LOAD_CACHED_DATA);
		}
	}

	/**
	 * Tasks are cancelled first, and the progress bar is hidden here as well as in the cancel
	 * callback. The selection is saved only when dataInitialized is true. An IOException is caught
	 * and dropped, so it does not stop the pause.
	 */
	public void onPause() {
		super.onPause();

		try {
			// Kill background task
			backgroundTaskManager.cancelTasks();

			// Hide progress bar
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.s2_progress_bar);
			if (rl != null) {
				rl.setVisibility(View.INVISIBLE);
			}

			// Save data only if data isn't empty
			if ((searchDialogData != null)
					&& (searchDialogData.dataInitialized == true)) {
				// The relative path names the cache file. The write goes through
				// SearchDialogDataSave, which takes a copy of the selection and stores it under
				// VERNE_SEARCH_DIALOG_DATA_SAVE_NAME.
				Cache cache = new Cache(new File("Verne/cache.data"));
				if (cache.isCacheAccessible() == true) {
					// Save data
					SearchDialogDataSave searchDialogDataSave = new SearchDialogDataSave();
					searchDialogDataSave.save(searchDialogData);
					cache.add(searchDialogDataSave,
							VerneConstants.VERNE_SEARCH_DIALOG_DATA_SAVE_NAME);
				}
			}
		} catch (IOException e) {

		}
	}

	/**
	 * If the extended menu is visible, Back closes it and returns true to consume the event. Any
	 * other key, or Back with the menu hidden, goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (extendedMenu.getVisibility() == View.VISIBLE)) {
			extendedMenu.setVisibility(View.GONE);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics sees the screen between start and stop.
		EasyTracker.getInstance().activityStart(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Calendar.MONTH and the picker's monthOfYear are both zero-based, so the value is passed
	 * through unchanged. After the departure date is set, arrival is reset to departure plus
	 * ARRIVAL_IN days. With ARRIVAL_IN at 7, picking 28 March moves arrival to 4 April.
	 */
	private DatePickerDialog.OnDateSetListener dialogDepartureDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			searchDialogData.departureDate.set(Calendar.YEAR, year);
			searchDialogData.departureDate.set(Calendar.MONTH, monthOfYear);
			searchDialogData.departureDate.set(Calendar.DAY_OF_MONTH,
					dayOfMonth);
			searchDialogData.arrivalDate.set(
					searchDialogData.departureDate.get(Calendar.YEAR),
					searchDialogData.departureDate.get(Calendar.MONTH),
					searchDialogData.departureDate
							.get(Calendar.DAY_OF_MONTH));
			searchDialogData.arrivalDate.add(Calendar.DAY_OF_MONTH, VerneConstants.ARRIVAL_IN);
			// arrivalDateDialog stays null until the arrival picker is first opened. After that
			// the same picker is reused, so this update makes it open on the moved arrival date.
			if (arrivalDateDialog != null) {
				arrivalDateDialog.updateDate(
						searchDialogData.arrivalDate.get(Calendar.YEAR),
						searchDialogData.arrivalDate.get(Calendar.MONTH),
						searchDialogData.arrivalDate
								.get(Calendar.DAY_OF_MONTH));
			}

			updateDialogData();
		}
	};

	/**
	 * Only the arrival date changes here. A stay that is too short is caught later, when the
	 * search button checks the length of stay.
	 */
	private DatePickerDialog.OnDateSetListener dialogArrivalDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			searchDialogData.arrivalDate.set(Calendar.YEAR, year);
			searchDialogData.arrivalDate.set(Calendar.MONTH, monthOfYear);
			searchDialogData.arrivalDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			updateDialogData();
		}
	};

	/**
	 * Builds the managed dialog for an ID and returns null for an unknown one. List dialogs call
	 * removeDialog after a pick, so the next opening rebuilds them from the current table. The
	 * date pickers are never removed, so their starting date is read only when they are first
	 * built.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_DEPARTURE_DATE:
			dialog = new DatePickerDialog(this,
					dialogDepartureDateListener,
					searchDialogData.departureDate.get(Calendar.YEAR),
					searchDialogData.departureDate.get(Calendar.MONTH),
					searchDialogData.departureDate.get(Calendar.DAY_OF_MONTH));

			break;

		case DIALOG_ARRIVAL_DATE:
			arrivalDateDialog = new DatePickerDialog(this,
					dialogArrivalDateListener,
					searchDialogData.arrivalDate.get(Calendar.YEAR),
					searchDialogData.arrivalDate.get(Calendar.MONTH),
					searchDialogData.arrivalDate.get(Calendar.DAY_OF_MONTH));
			dialog = arrivalDateDialog;
			break;
		// The adults list comes from tablePCT. A pick stores the row index, so the first row gives
		// setAdults(0).
		case DIALOG_ADULTS:
			dialog = new Dialog(this);
			dialog.setTitle(getResources().getString(
					R.string.dialog_select_adults_title));
			dialog.setContentView(R.layout.layout_verne_dialog);
			ListView adultsLW = (ListView) dialog
					.findViewById(R.id.dialog_list_view);
			adultsLW.setAdapter(new SearchDialogDataAdapter(this,
					searchDialogData.tablePCT));
			adultsLW.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					searchDialogData.setAdults(position);
					// removeDialog dismisses the dialog and drops the managed instance. Without
					// it, showDialog would reshow the old dialog with the list it was built with.
					removeDialog(DIALOG_ADULTS);
					
					updateDialogData();
				}
			});
			break;
		case DIALOG_CHILD_1:
			// All three child dialogs list tableCHD. Each one stores its index in its own setter.
			Dialog child1Dialog = new Dialog(this);
			child1Dialog.setTitle(getResources().getString(
					R.string.dialog_select_first_child_title));
			child1Dialog.setContentView(R.layout.layout_verne_dialog);
			ListView child1LW = (ListView) child1Dialog
					.findViewById(R.id.dialog_list_view);
			child1LW.setAdapter(new SearchDialogDataAdapter(this,
					searchDialogData.tableCHD));
			child1LW.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					searchDialogData.setFirstChildAge(position);
					removeDialog(DIALOG_CHILD_1);
					
					updateDialogData();
				}
			});
			dialog = child1Dialog;
			break;
		case DIALOG_CHILD_2:
			Dialog child2Dialog = new Dialog(this);
			child2Dialog.setTitle(getResources().getString(
					R.string.dialog_select_second_child_title));
			child2Dialog.setContentView(R.layout.layout_verne_dialog);
			ListView child2LW = (ListView) child2Dialog
					.findViewById(R.id.dialog_list_view);
			child2LW.setAdapter(new SearchDialogDataAdapter(this,
					searchDialogData.tableCHD));
			child2LW.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					searchDialogData.setSecondChildAge(position);
					removeDialog(DIALOG_CHILD_2);
					
					updateDialogData();
				}
			});
			dialog = child2Dialog;
			break;
		case DIALOG_CHILD_3:
			Dialog child3Dialog = new Dialog(this);
			child3Dialog.setTitle(getResources().getString(
					R.string.dialog_select_third_child_title));
			child3Dialog.setContentView(R.layout.layout_verne_dialog);
			ListView child3LW = (ListView) child3Dialog
					.findViewById(R.id.dialog_list_view);
			child3LW.setAdapter(new SearchDialogDataAdapter(this,
					searchDialogData.tableCHD));
			child3LW.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					searchDialogData.setThirdChildAge(position);
					removeDialog(DIALOG_CHILD_3);
					
					updateDialogData();
				}
			});
			dialog = child3Dialog;
			break;
		case DIALOG_FOOD:
			// The food list comes from tableFOT. The chosen row index goes to setFOT.
			Dialog foodDialog = new Dialog(this);
			foodDialog.setTitle(getResources().getString(
					R.string.dialog_select_food_title));
			foodDialog.setContentView(R.layout.layout_verne_dialog);
			ListView foodLW = (ListView) foodDialog
					.findViewById(R.id.dialog_list_view);
			foodLW.setAdapter(new SearchDialogDataAdapter(this,
					searchDialogData.tableFOT));
			foodLW.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					searchDialogData.setFOT(position);
					removeDialog(DIALOG_FOOD);
					
					updateDialogData();
				}
			});
			dialog = foodDialog;
			break;
		}
		return dialog;
	}

	/**
	 * When no connection is found, a toast is shown but the task is not stopped here. The progress
	 * bar then becomes visible.
	 */
	@Override
	public void onTaskBegin(BackgroundTask backgroundTask) {
		bgRunning = true;

		// Check Internet connection
		if (VerneNetwork.isConnected(this) == false) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.internet_not_accessible),
					Toast.LENGTH_SHORT).show();
		}

		// Show circular progress bar
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.s2_progress_bar);
		if (rl != null) {
			rl.setVisibility(View.VISIBLE);
		}
		
		// Send event to google analytics
		if (backgroundTask == bgTaskSOAP) {
			String destination = searchDialogData.getDestination();
			String locality = searchDialogData.getLocality();
			// Sends an event in the category "search", with the destination as the action, the
			// locality as the label and a value of 1.
			mGaTracker.sendEvent("search", destination, locality, 1L);
		}
	}

	@Override
	public void onTaskEnd(BackgroundTask backgroundTask) {
		// Clearing bgRunning lets the option rows respond to clicks again.
		bgRunning = false;

		// Hide progress bar
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.s2_progress_bar);
		if (rl != null) {
			rl.setVisibility(View.INVISIBLE);
		}
		
		// The cached-data task ends the first step of the chain. The screen is refreshed from the
		// restored values, and only then is the server download started, unless it has already
		// finished.
		if (backgroundTask == bgLoadCachedData) {
			updateDialogData();

			// Download fresh data from server
			if (dataDownloaded == false) {
				backgroundTaskManager.runTask(GET_DATA_TASK);
			}
		}

		// Redraws so the locality the update task left in searchDialogData is shown.
		if (backgroundTask == btUpdtLocality) {
			updateDialogData();
		}
	}

	@Override
	public void onTaskProgressUpdate(BackgroundTask backgroundTask) {
	}

	@Override
	public void onTaskCancel(BackgroundTask backgroundTask) {
		// The cache-load task's successor is not started on cancel. onResume runs the cache load
		// again while dataDownloaded is false.
		bgRunning = false;

		// Hide progress bar
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.s2_progress_bar);
		if (rl != null) {
			rl.setVisibility(View.INVISIBLE);
		}

		// The screen is refreshed after a cancelled locality update as well as after one that
		// finished.
		if (backgroundTask == btUpdtLocality) {
			updateDialogData();
		}
	}

	/**
	 * Copies every displayed value from searchDialogData onto its view, looking each view up by ID
	 * on every call. It runs after each selection and after the cache-load and locality tasks.
	 */
	public void updateDialogData() {

		// Update destination, locality, departure, arrival
		TextView destination = (TextView) findViewById(R.id.s2_option_destination_value);
		destination.setText(searchDialogData.getDestination());
		TextView locality = (TextView) findViewById(R.id.s2_option_locality_value);
		locality.setText(searchDialogData.getLocality());
		TextView airports = (TextView) findViewById(R.id.s2_option_departure_value);
		airports.setText(searchDialogData.getAirports());
		TextView departure = (TextView) findViewById(R.id.s2_option_date_from_value);
		departure.setText(searchDialogData.getDepartureDate());
		TextView arrival = (TextView) findViewById(R.id.s2_option_date_to_value);
		arrival.setText(searchDialogData.getArrivalDate());

		// Update adults and childs
		TextView adults = (TextView) findViewById(R.id.s2_option_adults_value);
		adults.setText(searchDialogData.getAdults());
		TextView firstChildAge = (TextView) findViewById(R.id.s2_option_child_age_1_value);
		firstChildAge.setText(searchDialogData.getFirstChildAge());
		TextView secondChildAge = (TextView) findViewById(R.id.s2_option_child_age_2_value);
		secondChildAge.setText(searchDialogData.getSecondChildAge());
		TextView thirdChildAge = (TextView) findViewById(R.id.s2_option_child_age_3_value);
		thirdChildAge.setText(searchDialogData.getThirdChildAge());

		// Update food, transport and hotel level
		TextView foodText = (TextView) findViewById(R.id.s2_option_food_value);
		foodText.setText(searchDialogData.getFOT());
		TextView trtText = (TextView) findViewById(R.id.s2_option_transport_value);
		trtText.setText(searchDialogData.getTRT());
		TextView stcText = (TextView) findViewById(R.id.s2_option_hotel_level_value);
		stcText.setText(searchDialogData.getSTC());

		// Update days
		TextView durationMinText = (TextView) findViewById(R.id.s2_option_duration_min_value);
		// The prefix is joined with no separator, so any space has to be part of the min and max
		// strings.
		durationMinText.setText(getResources().getString(R.string.min)
				+ searchDialogData.getDurationMin());

		TextView durationMaxText = (TextView) findViewById(R.id.s2_option_duration_max_value);
		durationMaxText.setText(getResources().getString(R.string.max)
				+ searchDialogData.getDurationMax());

		// Update hotel name
		EditText etHotelName = (EditText) findViewById(R.id.s2_et_hotel_name);
		etHotelName.setText(searchDialogData.getHotelName());
	}
}
