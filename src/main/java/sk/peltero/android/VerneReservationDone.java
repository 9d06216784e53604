/*
 * Shows the confirmation screen after a reservation was sent. onCreate reads three XML strings
 * from the intent and parses them. It looks up the price, travellers, commonoffer, customer,
 * offerhotel, offerflight and reservation nodes and fills the layout's text and image views from
 * their parameters. One UtilsNodeData helper is re-pointed between lookups, so each findNode
 * result depends on the node set just before it. Images are downloaded inside onCreate, before the
 * image views are filled.
 */
package sk.peltero.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import sk.peltero.android.debug.DR;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.tags.TagSearch;
import sk.peltero.android.ui.UI;
import sk.peltero.android.utils.DownloadImage;

public class VerneReservationDone extends Activity 
	{
	@Override
	public void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		Boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		// Installs a process-wide handler for uncaught exceptions, replacing any earlier one.
		Thread.setDefaultUncaughtExceptionHandler(new LogClient(DR.serverIP));

		setContentView(R.layout.layout_verne_reservation_done_screen);
	
		// set custom title bar
		if (customTitleSupported)
			{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_verne_titlebar);
			}
		
		String reservation_request = ""; 
		String reservation_response = "";
		String hotel_data = "";
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			{
			// Missing extras become empty strings before they are parsed below.
			reservation_request = extras.getString("reservation_request") != null ? extras.getString("reservation_request") : ""; 
			reservation_response = extras.getString("reservation_response") != null ? extras.getString("reservation_response") : "";
			hotel_data = extras.getString("hotel_data") != null ? extras.getString("hotel_data") : ""; 
			}

		// get search button
		Button searchButton = (Button)findViewById(R.id.titlebar_verne_search_button);
		searchButton.setVisibility(Button.VISIBLE);
		searchButton.setOnClickListener(	new View.OnClickListener()
								 	{	
										public void onClick(View v) 
													{
													try 
														{
														Intent myIntent = new Intent(VerneReservationDone.this, VerneSearch.class);
														// REORDER_TO_FRONT reuses an existing search
														// activity; the catch falls back to a plain start.
														myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
														startActivity(myIntent);
														}
													catch (Exception e)
														{
														Intent myIntent = new Intent(VerneReservationDone.this, VerneSearch.class);
														startActivity(myIntent);
														}
													}
								 	});
		
	    // getting roboto font
		Typeface tfRegular = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf");
		
		Typeface tfBold = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Bold.ttf");
		
		// set text in custom title bar
	    TextView bar_text = (TextView)findViewById(R.id.verne_titlebar_text);
	    if (bar_text != null)
	    	{
	    	bar_text.setText(getResources().getString(R.string.reservation_screen_title));
	    	bar_text.setTypeface(tfRegular);
	    	}

	    // create iterator
		UtilsNodeData utilSearch = new UtilsNodeData(ParseXML2NodeData.parseXML2NodeData(reservation_request));
		NodeData nodePrice = utilSearch.findNode("price");
		NodeData nodeTravellers = utilSearch.findNode("travellers");
		NodeData nodeCommonoffer = utilSearch.findNode("commonoffer");
		NodeData nodeCustomer = utilSearch.findNode("customer");

		// Re-pointing at commonoffer limits the offerhotel and offerflight lookups to that
		// subtree.
		utilSearch.setNode( nodeCommonoffer );
		NodeData nodeOfferHotel = utilSearch.findNode("offerhotel");
		NodeData nodeOfferFlight = utilSearch.findNode("offerflight");
		
		// Re-pointed at the parsed response; the reservation node supplies the id shown as the
		// reservation number.
		utilSearch.setNode(ParseXML2NodeData.parseXML2NodeData(reservation_response));
		NodeData nodeReservation = utilSearch.findNode("reservation");
		
		// The hotel tree is parsed separately; it supplies city, operator and image values, not
		// the helper lookups.
		NodeData nodeHotel = ParseXML2NodeData.parseXML2NodeData(hotel_data);

		// HTML text with bold parts; Html.fromHtml turns the b tags into bold spans before
		// display.
		String s_text_4 = "Naši pracovníci Vás budú v čo najkratšom čase kontaktovať ohľadne doplňujúcich informácií k Vašej rezervácii na zadaný e-mail alebo telefónne číslo. V prípade akýchkoľvek otázok nás tiež môžete kontaktovať na <b>info@agency.example</b> alebo telefonicky na <b>0800 000 000</b>.";
		
		// establish UI
		UI ui = new UI( this );

		// set strings
		ui.tv( R.id.verne_reservation_done_hotel_name, UI.npv( nodeOfferHotel, "htn" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_hotel_city, UI.npv( nodeHotel, "stadtname" ) + ", " + UI.npv( nodeHotel, "zielgebietsname" ) + ", " + UI.npv( nodeHotel, "landcode" ), tfBold );
		ui.tv( R.id.verne_reservation_done_text_1, "Vážený/-á " + UI.npv( nodeCustomer, "name" ) + " " +UI.npv( nodeCustomer, "surname" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_text_2, tfRegular );
		ui.tv( R.id.verne_reservation_done_text_3, tfRegular );
		ui.tv( R.id.verne_reservation_done_reservation_number, UI.npv( nodeReservation, "id" ), tfBold );
		ui.tv( R.id.verne_reservation_done_text_4, Html.fromHtml( s_text_4 ), tfRegular );
		ui.tv( R.id.verne_reservation_done_text_5, tfBold );
		ui.tv( R.id.verne_reservation_done_tour_operator_text, tfBold );
		ui.tv( R.id.verne_reservation_done_tour_operator_value, UI.npv( nodeHotel, "operatorname" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_termin_text, tfBold );
		
		// The ttp value must hold a number, since Double.parseDouble throws on other text. %.0f
		// rounds to a whole amount, for example 499.5 becomes "500 €".
		double priceDouble = Double.parseDouble( UI.npv( nodePrice, "ttp" ) ); 
		ui.tv( R.id.verne_reservation_done_price, String.format("%.0f", priceDouble) + " \u20ac", tfRegular );
		
		// create termin string
		final Calendar cal = Calendar.getInstance();
		// Both offer dates are expected in dd.MM.yyyy form and are printed as day.month without
		// leading zeros, joined by " - ". Calendar.MONTH is zero-based, hence the + 1; a day field
		// of 05 prints as 5.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		final StringBuilder sb = new StringBuilder(10);
		// A parse failure keeps whatever was appended so far: an empty string if vnd fails, or the
		// first part plus " - " if bsd fails.
		try
			{
			cal.setTime(sdf.parse( UI.npv( nodeOfferHotel, "vnd" ) ));
			sb.append(cal.get(Calendar.DAY_OF_MONTH));
			sb.append('.');
			sb.append(cal.get(Calendar.MONTH) + 1);
			sb.append(" - ");
			cal.setTime(sdf.parse( UI.npv( nodeOfferHotel, "bsd" ) ));
			sb.append(cal.get(Calendar.DAY_OF_MONTH));
			sb.append('.');
			sb.append(cal.get(Calendar.MONTH) + 1);
			}
		catch ( ParseException pe )
			{
			
			}	
		
		ui.tv( R.id.verne_reservation_done_termin_value, sb.toString(), tfRegular );
		ui.tv( R.id.verne_reservation_done_food_text, tfBold );
		ui.tv( R.id.verne_reservation_done_food_value, UI.npv( nodeOfferHotel, "vtx" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_duration_text, tfBold );
		ui.tv( R.id.verne_reservation_done_duration_value, UI.npv( nodeOfferHotel, "tdc" ) + " " + getResources().getString( R.string.days ), tfRegular );
		ui.tv( R.id.verne_reservation_done_transport_text, tfBold );
		
		// The three checks below are independent. A trt value matching none of the TagSearch
		// constants leaves the transport value unset by this code.
		String s_transport_type = UI.npv( nodeCommonoffer, "trt" ); // trt
		
		if ( s_transport_type.equals( TagSearch.TRT_AVIATION ) ) ui.tv( R.id.verne_reservation_done_transport_value, getResources().getString( R.string.transport_plane ), tfRegular );
		if ( s_transport_type.equals( TagSearch.TRT_OWN ) ) ui.tv( R.id.verne_reservation_done_transport_value, getResources().getString( R.string.transport_own ), tfRegular );
		if ( s_transport_type.equals( TagSearch.TRT_BUS ) ) ui.tv( R.id.verne_reservation_done_transport_value, getResources().getString( R.string.transport_bus ), tfRegular );
		
		ui.tv( R.id.verne_reservation_done_persons_text, tfBold );
		ui.tv( R.id.verne_reservation_done_persons_value, UI.npv( nodeTravellers, "itc" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_departure_text, tfBold );
		ui.tv( R.id.verne_reservation_done_departure_value, UI.npv( nodeOfferFlight, "ahn" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_accommodation_text, tfBold );
		ui.tv( R.id.verne_reservation_done_accommodation_value, UI.npv( nodeOfferHotel, "ztx" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_text_6, tfRegular );
		ui.tv( R.id.verne_reservation_done_name_text, tfBold );
		ui.tv( R.id.verne_reservation_done_name_value, UI.npv( nodeCustomer, "name" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_email_text, tfBold );
		ui.tv( R.id.verne_reservation_done_email_value, UI.npv( nodeCustomer, "email" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_surname_text, tfBold );
		ui.tv( R.id.verne_reservation_done_surname_value, UI.npv( nodeCustomer, "surname" ), tfRegular );
		ui.tv( R.id.verne_reservation_done_phone_text, tfBold );
		ui.tv( R.id.verne_reservation_done_phone_value, UI.npv( nodeCustomer, "phone" ), tfRegular );

		// set images 
	    DownloadImage downloader = new DownloadImage();
    	// The operator icon comes from the tocurl value of commonoffer, the hotel image from the
    	// image value of the hotel tree.
    	Bitmap operatorIcon =  downloader.downloadImage( UI.npv( nodeCommonoffer, "tocurl" ) );
    	Bitmap hotelImage;
    	
    	// Only logs the missing hotel tree; the image lookup and download below still run.
    	if ( nodeHotel == null )
    		LogClient.log( "hotel data: " + "null" );
    	LogClient.log( "hotel image name: " + UI.npv( nodeHotel, "image" ) );
    	hotelImage =  downloader.downloadImage( UI.npv( nodeHotel, "image" ) );
    	
    	ui.iv( R.id.verne_reservation_done_hotel_image, hotelImage );
    	ui.iv( R.id.verne_reservation_done_operator_icon, operatorIcon );

    	// set stars
    	ui.iv( R.id.verne_reservation_done_hotel_stars, "stars_" + UI.npv( nodeOfferHotel, "stc" ) );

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

	}
