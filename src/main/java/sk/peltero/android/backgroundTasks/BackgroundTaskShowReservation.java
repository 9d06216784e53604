/*
 * Loads and shows the details of one reservation in two phases. backgroundTaskDo parses the
 * common-offer and response XML, downloads the operator icon and hotel image, and resolves the
 * operator name from a tour-operator list, leaving every result in fields. backgroundTaskOnPost
 * then reads those fields to fill the activity's views, so it has to run after backgroundTaskDo.
 * The caller's hotelDataNode is shared and gains an "operatorname" parameter here.
 */
package sk.peltero.android.backgroundTasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import sk.peltero.android.R;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.storage.Storage;
import sk.peltero.android.tags.TagSearch;
import sk.peltero.android.ui.UI;
import sk.peltero.android.utils.DownloadImage;
import sk.peltero.android.utils.VerneConstants;

public class BackgroundTaskShowReservation extends BackgroundTask 
{
	  private Activity activity = null;
	
	  /**
	   * Raw XML strings from the caller, parsed only in backgroundTaskDo.
	   */
	  private String response = "";
	  private String commonOffer = "";

	  /**
	   * Stays empty unless the operator lookup succeeds, and is shown as it stands in
	   * backgroundTaskOnPost.
	   */
	  private String tourOperatorName = "";
	  
	  private UtilsNodeData searchUtilsCommonOffer = null;
	  private UtilsNodeData searchUtilsResponse = null;

	  /**
	   * Looked up by tag name in backgroundTaskDo and read only in backgroundTaskOnPost.
	   */
	  private NodeData offerHotelNode = null;
	  private NodeData offerFlightNode = null;
	  private NodeData commonOfferNode = null;
	  private NodeData responseNode = null;
	  
	  private Bitmap operatorIcon = null;
	  private Bitmap hotelImage = null;
	  private NodeData hotelDataNode = null;
	  /**
	   * Tour-operator list, read from the storage file when a storage directory is available and
	   * otherwise fetched over the network.
	   */
	  private NodeData tocNodes = null;
	  
	public BackgroundTaskShowReservation(BackgroundTaskManager parentTaskManager, Activity activity, String request, String response, String commonOffer,  NodeData hotelDataNode) 
	{
		super(parentTaskManager);

		this.activity = activity;
		this.response = response;
		this.commonOffer = commonOffer;
		
		this.hotelDataNode = hotelDataNode;
	}

	@Override
	public void backgroundTaskDo() 
	{
		try
		{
			// common offer
			commonOfferNode = ParseXML2NodeData.parseXML2NodeData(commonOffer);
			// Returning here leaves every later field at its initial value, so the post phase
			// works with null nodes, null images and an empty operator name.
			if(commonOfferNode==null) return;
			
			// response offer
			responseNode = ParseXML2NodeData.parseXML2NodeData(response);
			if(responseNode==null) return;
			
			// search utils
			searchUtilsCommonOffer = new UtilsNodeData(commonOfferNode);
			searchUtilsResponse = new UtilsNodeData(responseNode);
			
			// offerhotel node
			offerHotelNode = searchUtilsCommonOffer.findNode("offerhotel");
			
			// offerflight node
			offerFlightNode = searchUtilsCommonOffer.findNode("offerflight");
			
			// tour operator icon
			DownloadImage downloadImage = new DownloadImage();
			// The icon address is the common offer's "tocurl" value, and the same DownloadImage
			// instance is reused for the hotel image below.
			operatorIcon = downloadImage.downloadImage(UI.npv(commonOfferNode, "tocurl"));
			
			// tour operator info
			File directory = Storage.getExternalStorageDirectory( "Verne/" );
			// With a storage directory the list comes from the VerneConstants.VERNE_TOC file
			// there; without one it is parsed straight from a network address.
			if ( directory != null ) 
			{
				Storage tocFiles = new Storage(directory);
				String toc = tocFiles.loadAsString(VerneConstants.VERNE_TOC);
				LogClient.log("using toc from sd card");
				tocNodes = ParseXML2NodeData.parseXML2NodeData(toc);
			}
			else
			{
				LogClient.log("downloading toc from internet");
				tocNodes = ParseXML2NodeData.parseXML2NodeData(new URL("http://www.tour-operators.example/android/tours/"));
			}
			
			if(tocNodes!=null)
			{
				LogClient.log("toc ok");
				// Created without a root node and pointed at the list with setNode before it
				// searches.
				UtilsNodeData und = new UtilsNodeData(null);
				// This lookup has its own catch, so a missing operator only leaves
				// tourOperatorName empty and the hotel image is still downloaded.
				try
				{
					LogClient.log(searchUtilsResponse.createOutputData());
					// The operator id is the "toc" value of the response's "hotel" node, and an
					// empty id skips the lookup.
					String operatorID = UI.npv(searchUtilsResponse.findNode("hotel"), "toc");
					if(!operatorID.equals(""))
					{
						LogClient.log("operatorID: " + operatorID);
						und.setNode(tocNodes);
						// Selects the "touroperator" entry whose "id" parameter equals the
						// operator id, and uses it only if that entry also carries a "name".
						NodeData touroperator = und.findNode("touroperator", new NodeParameter("id", operatorID, ""));
						if(touroperator!=null && touroperator.parameters.containsKey("name"))
						{
							tourOperatorName = touroperator.parameters.get("name").parameterValue;
							// Written into the shared hotel data, so anyone holding the same node
							// sees the operator name.
							hotelDataNode.parameters.put("operatorname", new NodeParameter("operatorname", tourOperatorName, ""));
							LogClient.log(tourOperatorName);
						}
					}
				}
				catch(Exception e)
				{ 
					// no info about operator in response
				}
			}
			
			
			
			/*
			 *  download hotel image
			 */
			if(hotelDataNode.parameters.containsKey("image"))
				hotelImage = downloadImage.downloadImage(hotelDataNode.parameters.get("image").parameterValue);
			
			// hotel data
			UtilsNodeData printHotelDataNode = new UtilsNodeData(hotelDataNode);
			// Logged after the operator name has been added, so the log shows the final hotel
			// data.
			LogClient.log(printHotelDataNode.createOutputData());

		}
		catch(Exception e)
		{
			// A failure ends the work phase, but fields set before it keep their values for the
			// post phase.
			LogClient.logException(e);
		}
	}

	@Override
	public void backgroundTaskOnPost()
	{
		super.backgroundTaskOnPost();
		try
		{
			// create fonts
			Typeface font_roboto_regular = Typeface.createFromAsset(activity.getAssets(),"fonts/Roboto-Regular.ttf");
			Typeface font_roboto_bold = Typeface.createFromAsset(activity.getAssets(),"fonts/Roboto-Bold.ttf");
			
			// create ui object
			UI ui = new UI(activity);
		
			/*
			 * UI PART
			 */
			ui.tv(R.id.verne_reservation_tour_operator_text, font_roboto_regular);
			ui.tv(R.id.verne_reservation_hotel_name, UI.npv(offerHotelNode, "htn"), font_roboto_regular);
			ui.iv(R.id.verne_reservation_hotel_stars, "stars_" + UI.npv(offerHotelNode, "stc"));
			ui.tv(R.id.verne_reservation_hotel_city, UI.npv(hotelDataNode, "stadtname") + ", " + UI.npv(hotelDataNode, "zielgebietsname") + ", " + UI.npv(hotelDataNode, "landcode"), font_roboto_bold);
			
			ui.iv(R.id.verne_reservation_operator_icon, operatorIcon);
			ui.iv(R.id.verne_reservation_hotel_image, hotelImage);
			
			// The term reads day.month - day.month, built from "vnd" and "bsd" values in
			// dd.MM.yyyy form. Calendar.MONTH is zero-based, hence the +1, and nothing is padded,
			// so a day of 05 with month index 6 prints as 5.7.
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			
			StringBuilder terminTime = new StringBuilder(10);
			// A value that does not match the pattern makes parse throw, and the outer catch then
			// skips every view after this point.
			cal.setTime(sdf.parse(UI.npv(offerHotelNode, "vnd")));
			terminTime.append(cal.get(Calendar.DAY_OF_MONTH)).append('.').append(cal.get(Calendar.MONTH)+1).append(" - ");
			cal.setTime(sdf.parse(UI.npv(offerHotelNode, "bsd")));
			terminTime.append(cal.get(Calendar.DAY_OF_MONTH)).append('.').append(cal.get(Calendar.MONTH)+1);
			
			ui.tv(R.id.verne_reservation_tour_operator_text, font_roboto_bold);
			ui.tv(R.id.verne_reservation_tour_operator_value, tourOperatorName, font_roboto_regular);
			
			ui.tv(R.id.verne_reservation_termin_text, font_roboto_bold);
			ui.tv(R.id.verne_reservation_termin_value, terminTime.toString(), font_roboto_regular);
			
			ui.tv(R.id.verne_reservation_food_text, font_roboto_bold);
			ui.tv(R.id.verne_reservation_food_value, UI.npv(offerHotelNode, "vtx"), font_roboto_regular);
			
			ui.tv(R.id.verne_reservation_duration_text, font_roboto_bold);
			ui.tv(R.id.verne_reservation_duration_value, UI.npv(offerHotelNode, "tdc") + " " + activity.getResources().getString(R.string.days), font_roboto_regular);
			
			ui.tv(R.id.verne_reservation_transport_text, font_roboto_bold);
			String transportType = UI.npv(commonOfferNode, "trt");
			// The three checks are independent, so a "trt" value matching none of the TagSearch
			// constants leaves the transport value unset here.
			if(transportType.equals(TagSearch.TRT_AVIATION))
				ui.tv(R.id.verne_reservation_transport_value, activity.getResources().getString(R.string.transport_plane), font_roboto_regular);
			if(transportType.equals(TagSearch.TRT_OWN))
				ui.tv(R.id.verne_reservation_transport_value, activity.getResources().getString(R.string.transport_own), font_roboto_regular);
			if(transportType.equals(TagSearch.TRT_BUS))
				ui.tv(R.id.verne_reservation_transport_value, activity.getResources().getString(R.string.transport_bus), font_roboto_regular);

			ui.tv(R.id.verne_reservation_persons_text, font_roboto_bold);
			NodeData travellersNode = searchUtilsResponse.findNode("travellers");
			// The person count comes from the response's "travellers" node and is skipped when
			// that node is missing.
			if(travellersNode!=null)
				ui.tv(R.id.verne_reservation_persons_value, UI.npv(travellersNode, "itc"), font_roboto_regular);
			
			ui.tv(R.id.verne_reservation_departure_text, font_roboto_bold);
			ui.tv(R.id.verne_reservation_departure_value, UI.npv(offerFlightNode, "ahn"), font_roboto_regular);
			
			ui.tv(R.id.verne_reservation_accommodation_text, font_roboto_bold);
			ui.tv(R.id.verne_reservation_accommodation_value, UI.npv(offerHotelNode, "ztx"), font_roboto_regular);

			ui.tv(R.id.verne_reservation_sum_cost_text, font_roboto_bold);
			NodeData priceNode = searchUtilsResponse.findNode("price");
			if(priceNode!=null)
			{
				double price;
				// %.0f rounds to whole units, so a "ttp" of 1234.6 shows as 1235 €. A non-numeric
				// value throws and ends the filling through the outer catch.
				price = Double.parseDouble(UI.npv(priceNode, "ttp"));
				ui.tv(R.id.verne_reservation_sum_cost_value, String.format("%.0f", price) + " €", font_roboto_bold);
			}

			ui.tv(R.id.verne_reservation_confirmation_text, font_roboto_regular);
			// The text is set from HTML so that the second string renders bold, joined to the
			// first by a non-breaking space. A missing view is skipped.
			TextView confirm_text = (TextView) activity.findViewById(R.id.verne_reservation_confirmation_text);
			if(confirm_text!=null)
				confirm_text.setText(Html.fromHtml(activity.getString(R.string.confirmation_text_1) + "<b>&nbsp;" + activity.getString(R.string.confirmation_text_2) + "</b>"));
			
			ui.tv(R.id.verne_reservation_personal_data_text, font_roboto_regular);

			ui.et(R.id.verne_reservation_name, font_roboto_bold);
 
			ui.et(R.id.verne_reservation_surname, font_roboto_bold);

			ui.et(R.id.verne_reservation_email, font_roboto_bold);

			ui.et(R.id.verne_reservation_phone, font_roboto_bold);

		}
		catch(Exception e)
		{
			// Views not yet reached when a failure happens are left untouched by this method.
			LogClient.logException(e);
		}
	}
	
       
}
