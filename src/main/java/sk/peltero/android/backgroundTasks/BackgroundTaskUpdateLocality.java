/*
 * Rebuilds the locality list for the destination selected in a SearchDialogData. It reads the
 * destination's ID, collects every row of tableDSC whose RegionID matches, puts a synthetic
 * any-locality row in front, stores the list in localities and selects index 0. An empty ID sets
 * localities to null, a null destination leaves the data untouched, and any exception is logged.
 */
package sk.peltero.android.backgroundTasks;

import android.content.Context;

import java.util.Vector;

import sk.peltero.android.R;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.dialog.SearchDialogData;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;

public class BackgroundTaskUpdateLocality extends BackgroundTask
{

    private SearchDialogData searchDialogData = null;
    
    private Context context = null;
    
    public BackgroundTaskUpdateLocality(BackgroundTaskManager backgroundTaskManager, SearchDialogData searchDialogData, Context context)
    {
        super(backgroundTaskManager);
        
        this.searchDialogData = searchDialogData;
        this.context = context;
    }
    
    @Override
    public void backgroundTaskDo()
    {
        try
        {
            NodeData nodeData = searchDialogData.selectedDestination;
            
            /*
             Vyberieme dane miesto, pozrieme ci ma podregiony, zistime si ID regiona,
             z tabulky tableDSC zistime vsetky riadky v ktorych je toto ID RegionID
             vektoru na 0-vej pozicii vytvorime 'Lubovoľná lokalita'
             a tento vektor nastavime ako hodnotu localities
            */
            
            if (nodeData != null)
            {
                UtilsNodeData locationsUND = new UtilsNodeData(nodeData);
                String locationID = locationsUND.getChild("ID").nodeData;
                
                if (!locationID.equals(""))
                {
                    Vector<NodeData> locationsData = new Vector<NodeData>();
                    
                    // locationsUND is re-pointed at each row with setNode, which works because the
                    // destination's ID has already been read into locationID.
                    for (NodeData locationData: searchDialogData.tableDSC.innerNodes)
                    {
                        locationsUND.setNode(locationData);
                        
                        // A row is kept only when its RegionID text equals the destination's ID
                        // exactly.
                        if (locationsUND.getChild("RegionID").nodeData.equals(locationID))
                        {
                            locationsData.add(locationData);
                        }
                    }
                    
                    // The synthetic row carries the destination's own ID, so picking it yields
                    // that ID, and its Display, HotelDest and FlightDest are all set to "1"; the
                    // order of the innerNodes.add calls below sets the order of its children.
                    NodeData anyLocality = new NodeData(null, "row", "");
                    NodeData idNode = new NodeData(anyLocality, "ID", "");
                    idNode.nodeData = locationID;
                    NodeData nameNode = new NodeData(anyLocality, "Name", "");
                    nameNode.nodeData = context.getResources().getString(R.string.search_dialog_any_locality);
                    NodeData displayNode = new NodeData(anyLocality, "Display", "");
                    displayNode.nodeData = "1";
                    NodeData hotelDest = new NodeData(anyLocality, "HotelDest", "");
                    hotelDest.nodeData = "1";
                    NodeData flightDest = new NodeData(anyLocality, "FlightDest", "");
                    flightDest.nodeData = "1";
                    // AirportID is left with the value its constructor gives it.
                    NodeData airportID = new NodeData(anyLocality, "AirportID", "");
                    anyLocality.innerNodes.add(idNode);
                    anyLocality.innerNodes.add(nameNode);
                    anyLocality.innerNodes.add(displayNode);
                    anyLocality.innerNodes.add(hotelDest);
                    anyLocality.innerNodes.add(flightDest);
                    anyLocality.innerNodes.add(airportID);
                    
                    // Inserted at index 0 after filtering, so with three matching rows the list
                    // holds four entries and setLocality(0) picks the synthetic one.
                    locationsData.add(0, anyLocality);
                    searchDialogData.localities = locationsData;
                    searchDialogData.setLocality(0);
                }
                else
                {
                    // An empty ID leaves nothing to match, so localities is cleared rather than
                    // left holding an earlier destination's list.
                    searchDialogData.localities = null;
                }
            }
        }
        catch (Exception e)
        {
            LogClient.logException(e);
        }
    }

}
