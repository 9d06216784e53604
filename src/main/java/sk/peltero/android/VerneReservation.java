/*
 * Shows the booking form for a chosen offer and sends the reservation. onCreate reads the request,
 * response, common offer and hotel XML strings from the launching intent. It wires the title bar,
 * the scroll listener, the terms checkbox and the confirm button, then creates a
 * BackgroundTaskManager and runs a BackgroundTaskShowReservation built from that data. The
 * activity is the manager's listener, so each task callback toggles the progress overlay and
 * re-evaluates the floating bottom panel. Pressing confirm validates the contact fields, assembles
 * one upload tree and runs a send task. When that send task ends, onTaskEnd opens
 * VerneReservationDone with the results.
 */
package sk.peltero.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManagerListener;
import sk.peltero.android.backgroundTasks.BackgroundTaskSendReservation;
import sk.peltero.android.backgroundTasks.BackgroundTaskShowReservation;
import sk.peltero.android.debug.DR;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.listeners.SpanListener;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.ui.VerneScrollView;
import sk.peltero.android.ui.VerneScrollViewListener;
import sk.peltero.android.utils.VerifyEmail;
import sk.peltero.android.utils.VerneNetwork;

public class VerneReservation extends Activity 
	implements BackgroundTaskManagerListener {
	/**
	 * Shared by both tasks and by the span listeners. It is assigned near the end of onCreate, and
	 * the confirm handler can use it because clicks are only delivered after onCreate returns.
	 */
	private BackgroundTaskManager backgroundTaskManager = null;
	private BackgroundTaskShowReservation bgShowReservation = null;
	private BackgroundTaskSendReservation bgSendReservation = null;
	/**
	 * Task ids returned by addTask; they stay -1 until the matching task is registered.
	 */
	private int TASK_SHOW_RESERVATION = -1;
	private int TASK_SEND_RESERVATION = -1;
	
	/**
	 * Raw XML strings from the launching intent, empty when an extra is missing. request, response
	 * and commonOffer are parsed again on every confirm press, so traveller edits made during one
	 * press do not carry over to the next.
	 */
	private String request = "";
	private String response = "";
	private String commonOffer = "";
	private String hotelData = "";
	/**
	 * Parsed form of hotelData, kept so onTaskEnd can serialize it again for the next screen; it
	 * stays null when the intent has no extras.
	 */
	private NodeData hotelDataNode = null;

	private TextView confirmButton = null;
	private LinearLayout bottomPanel = null;
	private EditText etName = null;
	private EditText etSurName = null;
	private EditText etEmail = null;
	private EditText etPhone = null;
	private CheckBox smo = null;
	
	/**
	 * Forwarded as extras to VerneReservationDone when the send task ends; this class only reads
	 * them.
	 */
	public String reservation_request = "";
	public String reservation_response = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to come before setContentView; the returned flag
		// decides whether the custom title layout is applied below.
		Boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		// Installs a process-wide handler for uncaught exceptions; each onCreate replaces the
		// previous one.
		Thread.setDefaultUncaughtExceptionHandler(new LogClient(DR.serverIP));

		setContentView(R.layout.layout_verne_reservation_screen);
	
		// set custom title bar
		if (customTitleSupported)
			{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_verne_titlebar);
			}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			{
			// Each extra falls back to an empty string, so the parsing and task code below
			// receives a string rather than null.
			request = extras.getString("request") != null ? extras.getString("request") : ""; 
			response = extras.getString("response") != null ? extras.getString("response") : "";
			commonOffer = extras.getString("commonoffer") != null ? extras.getString("commonoffer") : "";
			hotelData = extras.getString("hoteldata") != null ? extras.getString("hoteldata") : "";
			hotelDataNode = ParseXML2NodeData.parseXML2NodeData(hotelData);
			}
		
		Button searchButton = (Button)findViewById(R.id.titlebar_verne_search_button);
		searchButton.setVisibility(Button.VISIBLE);
		searchButton.setOnClickListener(	new View.OnClickListener()
								 	{	
										public void onClick(View v) 
													{
													try 
														{
														Intent myIntent = new Intent(VerneReservation.this, VerneSearch.class);
														// REORDER_TO_FRONT brings an existing search
														// activity forward instead of stacking a new one; if
														// starting it throws, the catch retries with a plain
														// intent.
														myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
														startActivity(myIntent);
														}
													catch (Exception e)
														{
														Intent myIntent = new Intent(VerneReservation.this, VerneSearch.class);
														startActivity(myIntent);
														}
													}
								 	});
		
	    // getting roboto font
		Typeface tfRegular = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf");
		
		// set text in custom title bar
	    TextView bar_text = (TextView)findViewById(R.id.verne_titlebar_text);
	    if (bar_text != null)
	    	{
	    	bar_text.setText(getResources().getString(R.string.reservation_screen_title));
	    	bar_text.setTypeface(tfRegular);
	    	}

	    // create an on scroll listener to update the bottom panel
 	    VerneScrollView vsv = (VerneScrollView)findViewById(R.id.verne_reservation_scroll_view);
 	    if (vsv != null)
	    	{
 	    	// Any scroll can reveal or hide the confirm button, so the bottom panel is
 	    	// re-evaluated on every scroll change.
 	    	vsv.setVerneScrollViewListener(new VerneScrollViewListener()
			     	{
				 		public void onScrollChanged(VerneScrollView verneScrollView, int x, int y, int oldx, int oldy)
			 		 	{
			 			updateBottomPanelVisibility();			 			 
			 		 	}
			     	});
	    	}

	    // create EditText boxes
	    etName = (EditText)findViewById(R.id.verne_reservation_name);
	    etSurName = (EditText)findViewById(R.id.verne_reservation_surname);
	    etEmail = (EditText)findViewById(R.id.verne_reservation_email);
	    etPhone = (EditText)findViewById(R.id.verne_reservation_phone);
	    smo = (CheckBox)findViewById(R.id.verne_reservation_smo);
	    
	    // get confirm button and assign action to it
	    confirmButton = (TextView)findViewById(R.id.verne_reservation_confirm_button);
	    if (confirmButton != null)
	    	{
	    	confirmButton.setOnClickListener(new View.OnClickListener()
	    		{
	    			public void onClick(View view)
	    				{
	    					try 
	    						{
	    						NodeData nodeUpload;	    						
	    						// create new nodeData database
	    						nodeUpload = new NodeData(null, "reservation", "");
	    						                                  
	    						// add request node to upload
	    						nodeUpload.innerNodes.add(ParseXML2NodeData.parseXML2NodeData(request));

	    						// create iterator
	    						UtilsNodeData utilResponse = new UtilsNodeData(ParseXML2NodeData.parseXML2NodeData(response));
	    						
	    						// get travellers node
	    						NodeData nodeTdResponse = utilResponse.findNode("tdresponse");
	    						// The same helper is re-pointed at the tdresponse subtree, so the
	    						// travellers lookup starts from nodeTdResponse rather than from
	    						// the whole response.
	    						NodeData nodeTravellers = utilResponse.setNode( nodeTdResponse ).findNode("travellers");
	    						if (nodeTravellers != null)
	    							{
	    							// Traveller nodes are edited in place: any existing age is
	    							// overwritten and a bday parameter is added. The changes
	    							// therefore travel with nodeTdResponse when it is appended
	    							// below.
	    							for ( NodeData nodeTraveller : nodeTravellers.innerNodes )
	    								{
	    								if ( nodeTraveller.parameters.containsKey( "age" ) )
	    									{
	    									// TODO: travellers age and birthday should be set properly
	    									nodeTraveller.parameters.get( "age" ).parameterValue = "28";
	    									}
	    								// TODO: here should be added proper date of birth for traveller
	    								nodeTraveller.parameters.put( "bday", new NodeParameter( "bday", "15.03.1984", "" ) );	    								
	    								}	    							
	    							}
	    
	    						// add modified travelers node to the upload data
	    						nodeUpload.innerNodes.add( nodeTdResponse ); 
	    						
	    						// copy commonoffer node to nodeUpload
	    						nodeUpload.innerNodes.add(ParseXML2NodeData.parseXML2NodeData(commonOffer));	    						
	    						
	    						// create customer node with contact information
	    						NodeData nodeCustomer = new NodeData(null, "customer", "");
	    						
	    						// Fields are checked in the order name, surname, email, phone, and
	    						// the email must also pass VerifyEmail. The first empty or invalid
	    						// field shows a toast and ends the handler, so nothing is sent and
	    						// the partly filled customer node is discarded.
	    						if (etName.getText().toString().equals(""))
	    							Toast.makeText(getApplicationContext(), getResources().getString(R.string.name_not_set), Toast.LENGTH_SHORT).show();
	    						else
	    							{
	    							nodeCustomer.parameters.put("name", new NodeParameter("name", etName.getText().toString(), ""));
	    							
	    							if (etSurName.getText().toString().equals(""))
	    								Toast.makeText(getApplicationContext(), getResources().getString(R.string.surname_not_set), Toast.LENGTH_SHORT).show();
	    							else
	    								{
	    								nodeCustomer.parameters.put("surname", new NodeParameter("surname", etSurName.getText().toString(), ""));

	    								if (etEmail.getText().toString().equals(""))
	    									Toast.makeText(getApplicationContext(), getResources().getString(R.string.email_not_set), Toast.LENGTH_SHORT).show();
	    								else if (! VerifyEmail.validEmail(etEmail.getText().toString()))
	    									Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
	    								else
	    									{
	    									nodeCustomer.parameters.put("email", new NodeParameter("email", etEmail.getText().toString(), ""));
	    									
	    									if (etPhone.getText().toString().equals(""))
	    										Toast.makeText(getApplicationContext(), getResources().getString(R.string.phone_not_set), Toast.LENGTH_SHORT).show();
	    									else
	    										{
	    										nodeCustomer.parameters.put("phone", new NodeParameter("phone", etPhone.getText().toString(), ""));
	    										
	    										// The checkbox state is sent as the string "1" or
	    										// "0" under the smo key.
	    										if (smo.isChecked())
	    											nodeCustomer.parameters.put("smo", new NodeParameter("smo", "1", ""));
	    										else
	    											nodeCustomer.parameters.put("smo", new NodeParameter("smo", "0", ""));
	    										
	    										// finally 
	    										nodeUpload.innerNodes.add(nodeCustomer);

	    										// now we can upload our data
	    										utilResponse.setNode(nodeUpload);

	    										// A new send task is created and registered on every
	    										// valid press. Its reference is kept in
	    										// bgSendReservation so onTaskEnd can recognise it by
	    										// identity.
	    										bgSendReservation = new BackgroundTaskSendReservation(	backgroundTaskManager, 
		    																									utilResponse.createOutputData(), 
		    																									VerneReservation.this);
	    										TASK_SEND_RESERVATION = backgroundTaskManager.addTask(bgSendReservation);
	    										backgroundTaskManager.runTask(TASK_SEND_RESERVATION);
	    										}
	    									}	    								
	    								}
	    							}
	    						}
	    					catch (Exception e)
	    						{
	    						// Any exception during assembly or dispatch is only logged; the
	    						// press then has no other visible effect.
	    						LogClient.logException(e);
	    						}
	    				}
	    		});
	    	}

	    // create new background task manager
		backgroundTaskManager = new BackgroundTaskManager();
		// The listener is set before any task runs, so this activity receives every begin, end,
		// cancel and progress callback.
		backgroundTaskManager.setBackgroundTaskManagerListener(this);
		bgShowReservation = new BackgroundTaskShowReservation( backgroundTaskManager, 
																											this, 
																											request, 
																											response,
																											commonOffer,
																											hotelDataNode
																											);
		// The task is registered now but run only at the end of onCreate, after the checkbox and
		// bottom panel are wired.
		TASK_SHOW_RESERVATION = backgroundTaskManager.addTask(bgShowReservation);	

		// disable/enable confirm button
		CheckBox ackCheckBox = (CheckBox)findViewById( R.id.verne_reservation_ack_checkbox );
				
		// update source of the tc
		String ttx = "Súhlasím s obchodnými podmienkami <span><u>agency.example</u></span> a <span><u>podmienkami CK</u></span>.";
		// Html.fromHtml turns each u tag into an UnderlineSpan. Each underlined phrase then gets a
		// SpanListener over the same range with the same flags.
		SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(ttx));
		UnderlineSpan[] uss= ssb.getSpans(0, ttx.length(), UnderlineSpan.class);
		for (int i=0; i < uss.length; i++)
			{
			int start = ssb.getSpanStart(uss[i]);
			int end = ssb.getSpanEnd(uss[i]);
			int flags = ssb.getSpanFlags(uss[i]);

			SpanListener spanListener = null;
			// The first underline gets an empty target. Every later one gets the toc parameter of
			// the parsed commonOffer, and without a toc parameter spanListener stays null.
			if ( i == 0 )
				{
				// this is reference to the agency terms
				spanListener = new SpanListener( backgroundTaskManager, this, "", i );
				}
			else
				{
				// this is reference to TOC
				NodeData ttxNode = ParseXML2NodeData.parseXML2NodeData( commonOffer );
				if ( ttxNode.parameters.containsKey( "toc" ) )
					{
					spanListener = new SpanListener( backgroundTaskManager, this, ttxNode.parameters.get( "toc" ).parameterValue, i );
					}					
				}
			ssb.setSpan(spanListener, start, end, flags);
			}

		ackCheckBox.setText( ssb );
		// LinkMovementMethod is what lets the custom spans receive taps inside the checkbox text.
		ackCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
					
							
		// Confirm is enabled only while the terms checkbox is checked. Its state before the first
		// toggle comes from the layout.
		ackCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		    	{
		    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            if (isChecked)
		            	confirmButton.setEnabled( true );
		            else
		            	confirmButton.setEnabled( false );
		    	}
		    	});

		// Get bottom panel to show if screen is not scrolled so the button is not seen
		bottomPanel = (LinearLayout)findViewById( R.id.verne_reservation_bottom_panel );
		
	    // run all tasks
	    backgroundTaskManager.runTask(TASK_SHOW_RESERVATION);
		}

	// google analytics
	public void onStart()
		{
	    // Analytics start and stop are paired with the activity's visible lifetime through onStart
	    // and onStop.
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
		}
	
	public void onStop()
		{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
		}

	/**
	 * Hides the bottom panel while any part of the confirm button is on screen and shows it
	 * otherwise. getLocalVisibleRect returns false once the button is fully scrolled out. Does
	 * nothing if confirmButton was not found.
	 */
	public void updateBottomPanelVisibility()
		{
		if (confirmButton != null)
	    	{
			Rect scrollBounds = new Rect();
   			if ( confirmButton.getLocalVisibleRect(scrollBounds) )
   				{
   				if ( bottomPanel != null )
   					bottomPanel.setVisibility( View.GONE );
   				}
   			else
   				{
   				if ( bottomPanel != null )
   					bottomPanel.setVisibility( View.VISIBLE );
   				}
	    	}
		}
	
	/**
	 * The connectivity check only shows a warning toast; the progress overlay and the panel update
	 * run regardless.
	 */
	public void onTaskBegin(BackgroundTask backgroundTask) 
		{
		// show progress bar
		RelativeLayout progressBar = (RelativeLayout)findViewById(R.id.verne_reservation_progress_bar);
		
		// check is Internet is accessible
		if (! VerneNetwork.isConnected(this))
			{
			// show warning notice
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_not_accessible), Toast.LENGTH_SHORT).show();
			}
		
		// show progress bar here
		if (progressBar != null)
			{
			progressBar.setVisibility(View.VISIBLE);
			}

		// update bottom panel visibility status
		updateBottomPanelVisibility();
		}
	
	/**
	 * The progress overlay is made INVISIBLE rather than GONE, so it keeps its place in the
	 * layout.
	 */
	public void onTaskEnd(BackgroundTask backgroundTask) 
		{
		// hide progress bar
		RelativeLayout progressBar = (RelativeLayout)findViewById(R.id.verne_reservation_progress_bar);
		if (progressBar != null)
			{
			progressBar.setVisibility(View.INVISIBLE);
			}

		// The reference comparison tells the send task from the show task; only the end of the
		// send task moves on to the confirmation screen.
		if ( backgroundTask == bgSendReservation )
			{
			Intent myIntent = new Intent(VerneReservation.this, VerneReservationDone.class);
			myIntent.putExtra("reservation_request", reservation_request);
			myIntent.putExtra("reservation_response", reservation_response);
			// The hotel tree is serialized back to text because it is passed on as a string extra.
			myIntent.putExtra("hotel_data",	new UtilsNodeData( hotelDataNode ).createOutputData());
			startActivity(myIntent);			
			}

		// update bottom panel visibility status
		updateBottomPanelVisibility();
		}

	/**
	 * Cancelling hides the overlay but opens no screen, whichever task was cancelled.
	 */
	public void onTaskCancel(BackgroundTask backgroundTask) 
		{
		// hide progress bar
		RelativeLayout progressBar = (RelativeLayout)findViewById(R.id.verne_reservation_progress_bar);
		if (progressBar != null)
			{
			progressBar.setVisibility(View.INVISIBLE);
			}

		// update bottom panel visibility status
		updateBottomPanelVisibility();
		}

	/**
	 * Progress only re-evaluates the bottom panel; the overlay is left as it is.
	 */
	public void onTaskProgressUpdate(final BackgroundTask backgroundTask)
		{
		// update bottom panel visibility status
		updateBottomPanelVisibility();
		}

	}
