/*
 * Builds one clickable row view for each common offer in a search response and attaches the rows
 * to the termins table on screen. backgroundTaskDo parses soapResponse, downloads the hotel image
 * and each offer's operator icon, fills each inflated row and gives it a VerifyTerminListener
 * carrying copies of the offer and hotel data. The finished rows and bitmap are kept in fields.
 * backgroundTaskOnProgressUpdate reads those fields to set the hotel image, add the rows, or
 * reveal the alert message when there is nothing to show, so it depends on backgroundTaskDo having
 * filled them first.
 */
package sk.peltero.android.backgroundTasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import sk.peltero.android.R;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.listeners.VerifyTerminListener;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.tags.TagSearch;
import sk.peltero.android.ui.UI;
import sk.peltero.android.utils.DownloadImage;

public class BackgroundTaskShowTermins extends BackgroundTask
{
    
    private LayoutInflater rowInflater = null;
    
    private BackgroundTaskManager backgroundTaskManager = null;
    
    private Activity activity = null;
    
    /**
     * Original search request, handed unchanged to each row's VerifyTerminListener.
     */
    public String soapRequest = "";
    
    /**
     * Search response XML parsed in backgroundTaskDo; an empty value leads to a publish with no
     * rows.
     */
    public String soapResponse = "";
    
    /**
     * Rows filled in backgroundTaskDo and held until backgroundTaskOnProgressUpdate adds them to
     * terminTable; it stays empty when the response yields no offers.
     */
    private Vector<View> rows = null;
    
    /**
     * Stays null if the download gives nothing, and then the hotel image view keeps its current
     * content.
     */
    private Bitmap hotelImageBitmap = null;
    
    /**
     * Hotel node passed in; its operator parameter is overwritten for each offer just before it is
     * serialized for that offer's listener.
     */
    private NodeData hotelDataNode = null;
    
    private LinearLayout terminTable = null;
    
    public BackgroundTaskShowTermins(BackgroundTaskManager backgroundTaskManager, Activity activity, String soapRequest, String soapResponse,
                    NodeData hotelDataNode)
    {
        super(backgroundTaskManager);
        
        this.backgroundTaskManager = backgroundTaskManager;
        this.activity = activity;
        this.soapRequest = soapRequest;
        this.soapResponse = soapResponse;
        this.hotelDataNode = hotelDataNode;
    }
    
    @Override
    public void backgroundTaskDo()
    {
        try
        {
            rowInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rows = new Vector<View>();
            terminTable = (LinearLayout) activity.findViewById(R.id.termins_screen_termins_table);
            
            // Without the table there is nowhere to put rows, so the task ends here without
            // calling publishProgress.
            if (terminTable == null)
            {
                return;
            }
            
            // An empty response, a missing search node and an empty offer list all publish with an
            // empty rows list, which lets the update step show the alert message.
            if (soapResponse.equals(""))
            {
                publishProgress();
                return;
            }
            
            
            // One UtilsNodeData is re-pointed with setNode at the response root, the search node
            // and then each offer, so getChild and getChilds always act on the node set last.
            UtilsNodeData searchUtils = new UtilsNodeData(null);
            searchUtils.setNode(ParseXML2NodeData.parseXML2NodeData(soapResponse));
            
            NodeData searchNode = searchUtils.findNode("search");
            
            if (searchNode == null)
            {
                publishProgress();
                return;
            }
            
            searchUtils.setNode(searchNode);
            
            Vector<NodeData> commonOffers = searchUtils.getChilds("commonoffer");
            NodeData commonOffer = null;
            
            DownloadImage di = new DownloadImage();
            Typeface robotoRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
            Typeface robotoBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Bold.ttf");
            
            // The hotel image is fetched before the offer count is checked, so it is still shown
            // when there are no offers.
            hotelImageBitmap = di.downloadImage(hotelDataNode.parameters.get("image").parameterValue);
            
            if (commonOffers.size() == 0)
            {
                publishProgress();
                return;
            }
            
            // Each offer has its own try, so a failure on one offer, such as a non-numeric ppc, is
            // logged and only that row is dropped while the rest are still built.
            for (int commonOffersPos = 0; commonOffersPos < commonOffers.size(); commonOffersPos++)
            {
                try
                {
                    commonOffer = commonOffers.get(commonOffersPos);
                    View terminPreview = rowInflater.inflate(R.layout.termins_screen_termin_row, null);
                    
                    UI ui = new UI(terminPreview);
                    
                    searchUtils.setNode(commonOffer);
                    
                    NodeData offerFlight = searchUtils.getChild("offerflight");
                    
                    // Flight and hotel fields are filled only when those child nodes exist;
                    // otherwise the row keeps the layout's defaults for them.
                    if (offerFlight != null)
                    {
                        ui.tv(R.id.verne_termin_city_name_row, UI.npv(offerFlight, "ahn"), robotoRegular);
                        ui.tv(R.id.verne_termin_date_row, UI.npv(offerFlight, "vnd"), robotoRegular);
                    }
                    
                    NodeData offerHotel = searchUtils.getChild("offerhotel");
                        
                    if (offerHotel != null)
                    {
                        ui.tv(R.id.verne_termin_food_row, UI.npv(offerHotel, "vtx"), robotoRegular);
                        ui.tv(R.id.verne_termin_accommodation_row, UI.npv(offerHotel, "ztx"), robotoRegular);
                        ui.tv(R.id.verne_termin_duration_row, 
                                       UI.npv(offerHotel, "tdc") +
                                       " " +
                                       activity.getResources().getString(R.string.days), 
                                robotoRegular);
                    }
                    
                    // ppc is printed with no decimals, so a value of 449.6 shows as "450 €".
                    double price = Double.parseDouble(UI.npv(commonOffer, "ppc"));
                    ui.tv(R.id.verne_termin_price_row, String.format("%.0f", price) + " €", robotoBold);
                    
                    Bitmap operatorIcon = di.downloadImage(UI.npv(commonOffer, "tocurl"));
                    ui.iv(R.id.verne_termin_ck_icon_row, operatorIcon);
                    
                    
                    // The shared hotel node is overwritten on every pass, and setting operator
                    // before the serialization below makes each row's copy carry its own offer's
                    // tocurl.
                    hotelDataNode.parameters.get("operator").parameterValue = commonOffer.parameters.get("tocurl").parameterValue;
                    
                    ImageView transportImage = (ImageView) terminPreview.findViewById(R.id.verne_termin_transport_row);
                    
                    int resID = 0;
                    String transportType = UI.npv(commonOffer, "trt");
                    
                    // Three independent checks map trt to a drawable name; an unmatched type
                    // leaves resID at 0, and getIdentifier also returns 0 for an unknown name, so
                    // the transport image is replaced only on a match.
                    if (transportType.equals(TagSearch.TRT_AVIATION))
                    {
                        resID = activity.getResources().getIdentifier("icon_plane","drawable", activity.getPackageName());
                    }
                    
                    if (transportType.equals(TagSearch.TRT_OWN))
                    {
                        resID = activity.getResources().getIdentifier("icon_car","drawable", activity.getPackageName());
                    }
                    
                    if (transportType.equals(TagSearch.TRT_BUS))
                    {
                        resID = activity.getResources().getIdentifier("icon_bus","drawable", activity.getPackageName());
                    }
                    
                    
                    if (resID != 0)
                    {
                        transportImage.setImageDrawable(activity.getResources().getDrawable(resID));
                    }
                    
                    // The offer is serialized and parsed back and the hotel node is serialized, so
                    // the listener receives data built from text captured at this iteration rather
                    // than the nodes this loop keeps changing.
                    UtilsNodeData copy = new UtilsNodeData(commonOffer);
                    String copyOfCommonOffer= copy.createOutputData();
                    
                    copy.setNode(hotelDataNode);
                    String copyOfHotelDataNode= copy.createOutputData();
                    
                    
                    VerifyTerminListener verifyTerminListener = new VerifyTerminListener(backgroundTaskManager,
                                                                                         ParseXML2NodeData.parseXML2NodeData(copyOfCommonOffer),
                                                                                         soapRequest, terminPreview,
                                                                                         copyOfHotelDataNode, activity);
                    terminPreview.setOnClickListener(verifyTerminListener);
                    
                    rows.add(terminPreview);
                }
                catch (Exception e)
                {
                    LogClient.logException(e);
                }
            }
        }
        catch (Exception e)
        {
            // An error outside the per-offer loop is logged and publishProgress below still runs,
            // so rows built before the failure are still added.
            LogClient.logException(e);
        }
        
        publishProgress();
    }
    
    @Override
    public void backgroundTaskOnProgressUpdate()
    {
        super.backgroundTaskOnProgressUpdate();
        
        ImageView hotelImage = (ImageView) activity.findViewById(R.id.verne_termin_hotel_image);
        
        if (hotelImageBitmap != null)
        {
            hotelImage.setImageBitmap(hotelImageBitmap);
        }
        
        try
        {
            // The alert is shown only when this run produced no rows and the table has no
            // children, so rows already present from an earlier run keep it hidden.
            if ((rows.size() == 0) && (terminTable.getChildCount() == 0))
            {
                TextView alertMessage = (TextView) activity.findViewById(R.id.termins_screen_alert_message);
                
                if (alertMessage != null)
                {
                    alertMessage.setVisibility(View.VISIBLE);
                }
            }
            
            // Rows are added in the order their offers appear in the response.
            for (int rowsPos = 0; rowsPos < rows.size(); rowsPos++)
            {
                terminTable.addView(rows.get(rowsPos));
            }
        }
        catch (Exception e)
        {
        }
    }
}
