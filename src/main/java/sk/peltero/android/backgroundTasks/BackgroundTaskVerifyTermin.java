/*
 * Checks availability of one offer with the operator and updates that offer's row to match the
 * result. backgroundTaskDo builds a TD verify request from the offer node (toc, hsc and the offer
 * hotel's zax) and from the traveller fields of the original search request, sends it over SOAP
 * and keeps the reply in response. backgroundTaskOnProgressUpdate parses that reply: msgType 1 or
 * 3 marks the row free, rewrites its price and message and switches its click handler to a
 * reservation listener, while any other outcome marks it booked. Each outcome is also sent as an
 * analytics event.
 */
package sk.peltero.android.backgroundTasks;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import sk.peltero.android.R;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.listeners.EmptyListener;
import sk.peltero.android.listeners.ShowReservationListener;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.soap.SOAP;
import sk.peltero.android.tags.TagTDRequest;
import sk.peltero.android.tags.TagTravellers;
import sk.peltero.android.tags.TagVerify;
import sk.peltero.android.ui.UI;

public class BackgroundTaskVerifyTermin extends BackgroundTask
{
    /**
     * Offer node the row was built from; it supplies toc, hsc, ppc and the offerhotel child.
     */
    private NodeData parameters = null;
    
    /**
     * Original search request XML; its search node supplies the traveller counts, and it is passed
     * on to the reservation listener.
     */
    private String soapRequest = "";
    
    /**
     * Reply to the verify call, set in backgroundTaskDo and parsed in the update step.
     */
    private String response = "";
    
    /**
     * Clicked row; the update step treats it as a LinearLayout holding the row's arrow, price and
     * message views.
     */
    private View view = null;

    /**
     * Serialized hotel node, only forwarded to ShowReservationListener.
     */
    private String hotelDataNode = null;

    private Activity activity = null;
    
    private GoogleAnalytics mGaInstance = null;
    
    private Tracker mGaTracker = null;
    
    public BackgroundTaskVerifyTermin(BackgroundTaskManager backgroundTaskManager, NodeData parameters, String soapRequest,
                    View view, String hotelDataNode, Activity activity)
    {
        super(backgroundTaskManager);
        
        this.parameters = parameters;
        this.soapRequest = soapRequest;
        this.view = view;
        this.hotelDataNode = hotelDataNode;
        this.activity = activity;
        
        // The tracker is obtained once here, with the activity as context, so both result branches
        // of the update step can send events.
        mGaInstance = GoogleAnalytics.getInstance(this.activity);
        mGaTracker = mGaInstance.getTracker("UA-00000000-0");
    }
    
    @Override
    public void backgroundTaskDo()
    {
        try
        {
            TagTDRequest tdRequestTag = new TagTDRequest();
            tdRequestTag.typ = TagTDRequest.TYP_VERIFY;
            
            NodeData tdRequest = tdRequestTag.getNodeData();
            
            TagVerify verifyTag = new TagVerify();
            verifyTag.toc = parameters.parameters.get("toc").parameterValue;
            verifyTag.hsc = parameters.parameters.get("hsc").parameterValue;
            
            UtilsNodeData und = new UtilsNodeData(parameters);
            NodeData offerHotelNode = und.findNode("offerhotel");
            // zax is read from the offerhotel node found inside the offer, not from the offer node
            // itself.
            verifyTag.zax = offerHotelNode.parameters.get("zax").parameterValue;
            
            tdRequest.innerNodes.add(verifyTag.getNodeData());
            
            TagTravellers travellersTag = new TagTravellers();
            
            // Ampersands in the stored request are escaped before parsing so that raw & characters
            // in it do not break the XML parser.
            und.setNode(ParseXML2NodeData.parseXML2NodeData(soapRequest.replace("&", "&amp;")));
            NodeData searchNode = und.findNode("search");
            
            // epc and ka1 to ka3 are copied unchanged from the search node, so verification uses
            // the same travellers as the original search.
            travellersTag.epc = searchNode.parameters.get("epc").parameterValue;
            travellersTag.ka1 = searchNode.parameters.get("ka1").parameterValue;
            travellersTag.ka2 = searchNode.parameters.get("ka2").parameterValue;
            travellersTag.ka3 = searchNode.parameters.get("ka3").parameterValue;
            
            tdRequest.innerNodes.add(travellersTag.getNodeData());
            
            und.setNode(tdRequest);
            
            LogClient.log(und.createOutputData());
            
            SOAP soap = new SOAP();
            response = soap.callSoap("&lt;?xml version=\"1.0\" encoding=\"ISO-8859-1\"?&gt;" +
                                     SOAP.escapeXMLChars(und.createOutputData()));
            
            // Reached only after a reply arrives; if building or sending the request throws, the
            // error is logged and the row stays as it was.
            publishProgress();
        }
        catch (Exception e)
        {
            LogClient.logException(e);
        }
    }
    
    @Override
    public void backgroundTaskOnProgressUpdate()
    {
        super.backgroundTaskOnProgressUpdate();
        
        LinearLayout terminRow = null;
        
        try
        {
            if (view instanceof LinearLayout)
            {
                terminRow = (LinearLayout) view;
            }
            
            NodeData nodeResponse = ParseXML2NodeData.parseXML2NodeData(response);
            
            // A reply that cannot be parsed gives a short failure toast and leaves the row
            // unchanged.
            if (nodeResponse == null)
            {
                Toast.makeText(view.getContext(),
                               view.getContext().getResources().getString(R.string.verify_fail),
                               Toast.LENGTH_SHORT).show();
                
                return;
            }
            
            UtilsNodeData responseParser = new UtilsNodeData(nodeResponse);
            
            NodeData operatorMessageNode = responseParser.findNode("operatormsg");
            NodeData priceNode = responseParser.findNode("price");
            NodeData travellersNode = responseParser.findNode("travellers");
            responseParser.setNode(travellersNode);
            
            // The adult traveller (typ H) is looked up here because its tvp becomes the row price
            // when msgType is not 1.
            NodeData adultTraveller = responseParser.getChild("traveller", new NodeParameter("typ", "H", ""));
            
            // A parsed reply with no operatormsg is handled like an unparsable one.
            if (operatorMessageNode == null)
            {
                Toast.makeText(view.getContext(),
                               view.getContext().getResources().getString(R.string.verify_fail),
                               Toast.LENGTH_SHORT).show();
                return;
            }
            
            LogClient.log(responseParser.createOutputData());
            
            // msgType 1 and 3 both mark the offer as available; they differ only in the opening
            // sentence of the message and in which price the row shows.
            if ((operatorMessageNode.parameters.get("msgType") != null) &&
                ((operatorMessageNode.parameters.get("msgType").parameterValue.equals("1")) ||
                 (operatorMessageNode.parameters.get("msgType").parameterValue.equals("3"))))
            {
                // Success is sent with value 1 and failure below with 0, both labelled with the
                // offer's toc.
                mGaTracker.sendEvent("overenie",
                                     "uspesne",
                                     parameters.parameters.get("toc").parameterValue,
                                     1L);
                
                ImageView arrowImage = (ImageView) terminRow.findViewById(R.id.verne_termin_arrow_row);
                
                if (arrowImage != null)
                {
                    arrowImage.setImageDrawable(activity.getResources().getDrawable(activity.getResources().getIdentifier("arrow_right_green","drawable", activity.getPackageName())));
                }
                
                // The row's current listener is replaced, so later taps on it go to
                // ShowReservationListener.
                ShowReservationListener showReservationListener = new ShowReservationListener(soapRequest, response, parameters,
                                                                                              view.getContext(), hotelDataNode);
                view.setOnClickListener(showReservationListener);
                terminRow.setBackgroundColor(terminRow.getContext().getResources().getColor(R.color.termin_free_row));
                
                TextView tvVerifyMessage = (TextView) terminRow.findViewById(R.id.verne_termin_verify_message_row);
                tvVerifyMessage.setVisibility(View.VISIBLE);
                tvVerifyMessage.setBackgroundColor(terminRow.getContext().getResources().getColor(R.color.termin_free_row_message));
                
                StringBuilder msgText = new StringBuilder(50);
                
                if (operatorMessageNode.parameters.get("msgType").parameterValue.equals("1"))
                {
                    msgText.append("Pobyt je dostupný. Celková cena pre ");
                }
                else
                {
                    msgText.append("Dostupnosť tohto pobytu potvrdí touroperátor obratom po ukončení Vašej rezervácie. Celková cena pre ");
                }
                
                msgText.append(travellersNode.parameters.get("itc").parameterValue);
                
                // itc is appended as text first and parsed here, so a non-numeric itc throws, and
                // the exception is logged with the message not yet set.
                int travellersCount = Integer.parseInt(travellersNode.parameters.get("itc").parameterValue);
                
                // The noun after the count takes one form for 1, another for 2 to 4, and a third
                // for 0 and for 5 or more; for example, itc 3 uses " osoby je ".
                if (travellersCount == 1)
                {
                    msgText.append(" osobu je ");
                }
                else if ((travellersCount > 1) && (travellersCount < 5))
                {
                    msgText.append(" osoby je ");
                }
                else
                {
                    msgText.append(" osôb je ");
                }
                
                // ttp is the verified total for all travellers and is printed rounded, so 960.4
                // becomes 960.
                double priceDouble = Double.parseDouble(priceNode.parameters.get("ttp").parameterValue);
                
                msgText.append(String.format("%.0f", priceDouble));
                msgText.append(" € vrátane všetkých povinných poplatkov");
                
                TextView terminPrice = (TextView) terminRow.findViewById(R.id.verne_termin_price_row);
                
                
                
                // When the row has no price view, neither the comparison nor the message text is
                // applied, so the message view becomes visible but keeps its previous text.
                if (terminPrice != null)
                {
                    // The listed per-person ppc times the traveller count is compared with the
                    // verified total ttp, to the cent. For example, ppc 450 for 2 travellers is 900,
                    // and a ttp of 960 appends "zvýšila o 60 €" and turns the row price red.
                    double actualPrice = Double.parseDouble(parameters.parameters.get("ppc").parameterValue) * travellersCount;
                    double newPrice = Double.parseDouble(priceNode.parameters.get("ttp").parameterValue);
                    
                    // Both prices are scaled by 100 and rounded, so differences under half a cent
                    // are ignored and any larger one is reported in whole euros.
                    if (Math.round(newPrice * 100) != Math.round(actualPrice * 100))
                    {
                        terminPrice.setTextColor(activity.getResources().getColor(R.color.verne_red_text));
                        
                        double priceDifference = newPrice - actualPrice;
                        
                        msgText.append(" (aktuálna cena sa ");
                        
                        if (priceDifference > 0)
                        {
                            msgText.append("zvýšila o ");
                            msgText.append(String.format("%.0f", priceDifference));
                        }
                        else
                        {
                            msgText.append("znížila o ");
                            msgText.append(String.format("%.0f", (-1 * priceDifference)));
                        }
                        
                        msgText.append(" €).");
                    }
                    else
                    {
                        msgText.append(".");
                    }
                    
                    // The row price then shows a per-person figure: the verified ppc for msgType
                    // 1, otherwise the adult traveller's tvp.
                    if (operatorMessageNode.parameters.get("msgType").parameterValue.equals("1"))
                    {
                        priceDouble = Double.parseDouble(priceNode.parameters.get("ppc").parameterValue);
                    }
                    else
                    {
                        priceDouble = Double.parseDouble(UI.npv(adultTraveller, "tvp"));
                    }
                    
                    terminPrice.setText(String.format("%.0f", priceDouble) + " €");
                    tvVerifyMessage.setText(msgText);

                }
            }
            else
            {
                // Any msgType other than 1 or 3, or a missing msgType, ends up here.
                mGaTracker.sendEvent("overenie",
                                     "neuspesne",
                                     parameters.parameters.get("toc").parameterValue,
                                     0L);
                
                // The row's current listener is replaced by an EmptyListener before the row is
                // recoloured as booked.
                terminRow.setOnClickListener(new EmptyListener());
                terminRow.setBackgroundColor(terminRow.getContext().getResources().getColor(R.color.termin_booked_row));
                
                TextView tv = (TextView) terminRow.findViewById(R.id.verne_termin_verify_message_row);
                tv.setVisibility(View.VISIBLE);
                tv.setBackgroundColor(terminRow.getContext().getResources().getColor(R.color.termin_booked_row_message));
                tv.setText(terminRow.getContext().getResources().getString(R.string.termin_booked));
                
                ImageView arrowImage = (ImageView) terminRow.findViewById(R.id.verne_termin_arrow_row);
                
                if (arrowImage != null)
                {
                    arrowImage.setImageDrawable(activity.getResources().getDrawable(activity.getResources().getIdentifier("cross_red","drawable", activity.getPackageName())));
                }
            }
        }
        catch (Exception e)
        {
            LogClient.logException(e);
        }
    }
}
