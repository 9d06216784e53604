/*
 * Builds one clickable row per hotel found in a SOAP search response and hands the rows to the
 * screen's resorts table. backgroundTaskDo parses the response, inflates and fills a row for each
 * "commonobject" under "search", downloads its picture, attaches a ShowTerminsListener and
 * collects the rows in a shared vector. publishProgress then lets backgroundTaskOnProgressUpdate
 * append only the rows not yet added, counted by addedViews. Every exit publishes except a missing
 * "search" node or a cancelled task, so an empty result can show the alert.
 */
package sk.peltero.android.backgroundTasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Vector;

import sk.peltero.android.R;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.listeners.ShowTerminsListener;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.utils.DownloadImage;

public class BackgroundTaskShowResorts extends BackgroundTask 
{

	  /**
	   * Passed on unchanged to each row's listener.
	   */
	  public String soapRequest = "";
	  public String soapResponse = "";

	  private Activity activity = null;

	  /**
	   * Counts the rows already attached to the table, so repeated progress updates add only the
	   * new ones.
	   */
	  private int addedViews = 0;
	  
	  /**
	   * Filled in backgroundTaskDo and read in backgroundTaskOnProgressUpdate.
	   */
	  private Vector<View> rows = null;
	  
	  private LinearLayout resortsTable = null;
	  private BackgroundTaskManager backgroundTaskManager = null;
	  /**
	   * Shared with the caller and overwritten for each row. It must already hold "hotelname",
	   * "zielgebietsname", "stars" and "image" parameters, because they are assigned through get
	   * rather than put.
	   */
	  private NodeData hotelDataNode = null;
	  
	public BackgroundTaskShowResorts(BackgroundTaskManager parentTaskManager, Activity activity, String soapRequest, String soapResponse, NodeData hotelDataNode) 
	{
		super(parentTaskManager);

		this.activity = activity;

		this.soapRequest = soapRequest;
		this.soapResponse = soapResponse;
		
		// Kept so that row listeners can start further tasks on the same manager.
		this.backgroundTaskManager = parentTaskManager;
		this.hotelDataNode = hotelDataNode;
	}

	@Override
	public void backgroundTaskDo() 
	{
		// A fresh vector and counter for each run keep rows from an earlier run from being added
		// again.
		rows = new Vector<View>();
		
		addedViews = 0;
		
		try
		{
			// An empty response still publishes progress, so the update step can show the
			// no-results alert.
			if(soapResponse.equals(""))
			{
				publishProgress();
				return;
			}
			
			UtilsNodeData searchUtils = new UtilsNodeData(null);
			
			NodeData responseNode = ParseXML2NodeData.parseXML2NodeData(soapResponse);
			if(responseNode==null)
			{
				publishProgress();
				return;
			}
			
			searchUtils.setNode(responseNode);
			NodeData searchNode = searchUtils.findNode("search");
		     
			if(searchNode!=null)
			{
				// Each "commonobject" returned for the "search" node becomes one row.
				Vector<NodeData> commonObjects = searchUtils.setNode(searchNode).getChilds("commonobject");
		     
				/*
				 * download icons
				 */
				DownloadImage di= new DownloadImage();
		     
				/*
				 * 
				 * BUILD TABLE 
				 * 
				 */
				LayoutInflater rowInflater= (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				Typeface font_roboto_regular = Typeface.createFromAsset(activity.getAssets(),"fonts/Roboto-Regular.ttf");
				Typeface font_roboto_bold = Typeface.createFromAsset(activity.getAssets(),"fonts/Roboto-Bold.ttf");

				View resortPreview = null;
				
				// With no hotels, an empty vector is published so that the alert is shown.
				if(commonObjects.size()==0)
				{
					publishProgress();
					return;
				}
				
				for(NodeData commonObject : commonObjects)
				{
					// inflate layout
					resortPreview = rowInflater.inflate(R.layout.layout_verne_resort_row, null);
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
					resortPreview.setLayoutParams(params);
		          
		          /*
		           * fill data
		           */
		          
					TextView hotelName = (TextView) resortPreview.findViewById(R.id.verne_resort_name);
					hotelName.setTypeface(font_roboto_bold);
					
					// The "htn" value is required. A row without it throws and ends the loop
					// through the outer catch, while rows already built are still published.
					String name = commonObject.parameters.get("htn").parameterValue;
					// Each shared field is reset before the row's optional values are copied in,
					// so one row's city, stars or image never carries over to the next.
					hotelDataNode.parameters.get("hotelname").parameterValue = name;
					hotelDataNode.parameters.get("zielgebietsname").parameterValue = "";
		          
					if(commonObject.parameters.containsKey("hon"))
					{
						TextView cityName = (TextView) resortPreview.findViewById(R.id.verne_resort_city_name);
						cityName.setTypeface(font_roboto_bold);
						cityName.setText(commonObject.parameters.get("hon").parameterValue);
						hotelDataNode.parameters.get("zielgebietsname").parameterValue = commonObject.parameters.get("hon").parameterValue;
					}
		         
					String stars="";
					hotelDataNode.parameters.get("stars").parameterValue = "";
					if(commonObject.parameters.get("stc")!=null)
					{
						stars = commonObject.parameters.get("stc").parameterValue;
						hotelDataNode.parameters.get("stars").parameterValue = stars;
					}
					
					/*
					 * BUILD HOTEL NAME + HTML STAR ICON
					 */
					StringBuilder hotelNameWithImage = new StringBuilder(20);
					hotelNameWithImage.append(name);
					try
					{
						// Only a star count from 1 to 5 appends an img tag named stars_N, so "3"
						// gives stars_3. "0", "6" or a non-number, whose exception is swallowed,
						// leaves the plain name.
						if(!stars.equals(""))
							if(Integer.parseInt(stars)>0 && Integer.parseInt(stars)<=5)
							{
								hotelNameWithImage.append(" <img src=\"stars_");
								hotelNameWithImage.append(stars);
								hotelNameWithImage.append("\" >");
							}
					}
					catch(Exception e)
					{
					}
					
					/*
					 * RENDER STAR - PARSE HTML
					 */
					hotelName.setText(Html.fromHtml(hotelNameWithImage.toString(),
							new Html.ImageGetter() {
								@Override
								public Drawable getDrawable(String source) 
								{
									int id;
				         
									// The img source is taken as a drawable resource name in the
									// app package. An unknown name yields id 0, whose lookup
									// throws and makes the getter return null.
									id = activity.getResources().getIdentifier(source, "drawable", activity.getPackageName());
									BitmapDrawable d = null;
				        	 
									try
									{
										d = (BitmapDrawable) activity.getResources().getDrawable(id);
									}
									catch(Exception e)
									{
										LogClient.logException(e);
										return null;
									}
									
									// The bounds are 9 pixels taller than the bitmap, and TOP
									// gravity draws the bitmap at their top, leaving the extra
									// space below the stars.
									d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(),d.getIntrinsicHeight()+9 ));
									d.setGravity(Gravity.TOP);
									return d;
								}
							}, null));
		         
					/*
					 * SUB,ZTX,VTX
					 */
					TextView hotelDescription = (TextView) resortPreview.findViewById(R.id.verne_resort_description);
					// Joins the "sub", "ztx" and "vtx" values with commas and renders them as
					// HTML, so all three must be present.
					String description = commonObject.parameters.get("sub").parameterValue + "," + commonObject.parameters.get("ztx").parameterValue + "," + commonObject.parameters.get("vtx").parameterValue;
					hotelDescription.setTypeface(font_roboto_regular);
					hotelDescription.setText(Html.fromHtml(description));
		         
					/*
					 * FROM TEXT
					 */
					TextView terminPriceFromText = (TextView) resortPreview.findViewById(R.id.verne_resort_price_from_text);
					terminPriceFromText.setTypeface(font_roboto_bold);
					
					/*
					 * TERMIN PRICE
					 */
				    TextView terminPrice = (TextView) resortPreview.findViewById(R.id.verne_resort_price);
						double price;

						 // %.0f rounds to whole units, so a "ppc" of 499.6 shows as " 500 €". A
						 // missing or non-numeric value throws and ends the loop through the outer
						 // catch.
						 price = Double.parseDouble(commonObject.parameters.get("ppc").parameterValue);
						 terminPrice.setText(" " + String.format("%.0f", price) + " €");
					 	
					 	terminPrice.setTypeface(font_roboto_bold);
					 	

					 	/*
					 	 * HOTEL IMAGE
					 	 */
					 	ImageView hotelImage = (ImageView) resortPreview.findViewById(R.id.verne_resort_image);
					 	// Cleared first so that a row without "picurl" does not inherit the
					 	// previous row's image address.
					 	hotelDataNode.parameters.get("image").parameterValue = "";
					 	
					 	if(commonObject.parameters.containsKey("picurl"))
					 	{
					 		hotelDataNode.parameters.get("image").parameterValue = commonObject.parameters.get("picurl").parameterValue;
					 		
					 		/*
					 		 * DOWNLOAD AND ADD IMAGE
					 		 */
					 		Bitmap hotelImageBitmap = di.downloadImage(commonObject.parameters.get("picurl").parameterValue);
							// A failed download leaves the layout's default image in place.
							if(hotelImageBitmap!=null)	
								hotelImage.setImageBitmap(hotelImageBitmap);
					 	}
		          
						/*
						 * ADD ROW TO TABLE
						 */
						rows.add(resortPreview);
		          
						/*
						 * ONCLICK FOR EACH ROW IN TABLE
						 */
						
						/*
						 *  create new object from current node
						 */
						NodeData commonObjectCopy = new NodeData(null, "commonobject", "");
						commonObjectCopy.parameters = commonObject.parameters;
						
						UtilsNodeData copy = new UtilsNodeData(commonObjectCopy);
						// Serializing to strings captures this row's values now. hotelDataNode is
						// overwritten by the next iteration, so passing the node itself would
						// leave every listener with the last row's data.
						String copyOfCommonObject = copy.createOutputData();
						copy.setNode(hotelDataNode);
						String copyOfHotelDataNode = copy.createOutputData();
						
						ShowTerminsListener showTerminListener = new ShowTerminsListener(backgroundTaskManager, ParseXML2NodeData.parseXML2NodeData(copyOfCommonObject), soapRequest, copyOfHotelDataNode);
						
						
						RelativeLayout rl = (RelativeLayout) resortPreview.findViewById(R.id.verne_resort_row_root);
						// Rows without the root view get no click handling.
						if(rl!=null)
								rl.setOnClickListener(showTerminListener);

			            // a cancelled task publishes nothing
			            if(isCancelled())
							return;
				}

				// Rows are published once, after the loop, not row by row.
				publishProgress();
			}
		}
		catch(Exception e)
		{
			LogClient.logException(e);
			// rows built before the failure are still shown, or the alert when there are none
			publishProgress();
		}
	}

	@Override
	public void backgroundTaskOnProgressUpdate()
	{
		super.backgroundTaskOnProgressUpdate();
		try
		{
			resortsTable = (LinearLayout) activity.findViewById(R.id.resorts_screen_resorts_table);
			
			// The alert shows only when this run produced no rows and the table is still empty, so
			// rows from earlier updates suppress it.
			if(rows.size()==0 && resortsTable.getChildCount()==0)
			{
				TextView alertMessage = (TextView) activity.findViewById(R.id.resorts_screen_alert_message);
				if(alertMessage!=null) alertMessage.setVisibility(View.VISIBLE);	
			}
			
			// Starts at addedViews, so rows attached by an earlier update are not added twice.
			while(addedViews<rows.size())
			{
				resortsTable.addView(rows.get(addedViews));
				addedViews++;
			}
		}
		catch(Exception e)
		{
			LogClient.logException(e);
		}
	}
	
}
