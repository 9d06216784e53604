/*
 * Serializable snapshot of the search dialog's state. save copies field references out of a
 * SearchDialogData and clears the parent link on every NodeData it takes, and load writes those
 * references back into a SearchDialogData. No objects are copied, so the parent links are also
 * cleared on the nodes the live data still holds.
 */
package sk.peltero.android.dialog;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Vector;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.utils.VerneConstants;

public class SearchDialogDataSave implements Serializable{
	
	/**
	 * Changing this value makes snapshots serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 8739811575891098326L;
    
    /**
     * Both dates default to the moment of construction; save replaces them with the data's own
     * Calendar objects, which are shared rather than cloned.
     */
    public Calendar departureDate = Calendar.getInstance();
    public Calendar arrivalDate = Calendar.getInstance();
    public NodeData selectedDestination = null;
    public NodeData selectedLocality = null;
    public NodeData selectedAirport = null;
    /**
     * Defaults come from VerneConstants and last only until save overwrites them.
     */
    public String lengthOfStayMin = VerneConstants.LENGTH_OF_STAY_MIN_STRING;
    public String lengthOfStayMax = VerneConstants.LENGTH_OF_STAY_MAX_STRING;
    public NodeData adults = null;
    public NodeData firstChildAge = null;
    public NodeData secondChildAge = null;
    public NodeData thirdChildAge = null;
    public Vector<NodeData> localities = null;
    public Vector<NodeData> destinations = null;
    public Vector<NodeData> airports = null;
    public NodeData selectedFOT = null;
    public String hotelName = "";
    
    /**
     * Each list (localities, destinations, airports) and each single node (the three selections,
     * adults, the three child ages, selectedFOT) is taken by reference and has its parent set to
     * null. Null lists and null nodes are skipped. A node that is both in a list and selected is
     * simply cleared twice.
     */
    public void save(SearchDialogData data){
    	localities = data.localities;
    	if (localities != null){
    		for (NodeData node : localities)
    			node.setParentNode(null);
    	}
    	
    	destinations = data.destinations;
    	if (destinations != null){
    		for (NodeData node : destinations)
    			node.setParentNode(null);
    	}
    	
    	airports = data.airports;
    	if (airports != null){
    		for (NodeData node : airports)
    			node.setParentNode(null);
    	}    	
    	
        departureDate = data.departureDate;
        arrivalDate = data.arrivalDate;
        
        selectedDestination = data.selectedDestination;
        if (selectedDestination != null)
        	selectedDestination.setParentNode(null);
        
        selectedLocality = data.selectedLocality;
        if (selectedLocality != null)
        	selectedLocality.setParentNode(null);

        selectedAirport = data.selectedAirport;
        if (selectedAirport != null)
        	selectedAirport.setParentNode(null);
        
        lengthOfStayMin = data.lengthOfStayMin;
        lengthOfStayMax = data.lengthOfStayMax;
        
        // clean parent node reference in selected children
		adults = data.adults;
		if (adults != null)
			adults.setParentNode(null);
		
		firstChildAge = data.firstChildAge;
		if (firstChildAge != null)
			firstChildAge.setParentNode(null);
		
		secondChildAge = data.secondChildAge;
		if (secondChildAge != null)
			secondChildAge.setParentNode(null);
		
		thirdChildAge = data.thirdChildAge;
		if (thirdChildAge != null)
			thirdChildAge.setParentNode(null);		

		selectedFOT = data.selectedFOT;
		if (selectedFOT != null)
			selectedFOT.setParentNode(null);		
        
		hotelName = data.hotelName;
    }
    
    /**
     * Plain reference copy back into data that does not restore any parent links. Fields that were
     * never saved keep their constructor defaults, for example an empty hotelName and null nodes.
     */
    public void load(SearchDialogData data){
        
    	data.localities = localities;
    	data.destinations = destinations;
    	data.airports = airports;
    	
        data.departureDate = departureDate;
        data.arrivalDate = arrivalDate;
        
        data.selectedDestination = selectedDestination;
        data.selectedLocality = selectedLocality;
        data.selectedAirport = selectedAirport;
        
        data.lengthOfStayMin = lengthOfStayMin;
        data.lengthOfStayMax = lengthOfStayMax;

        data.adults = adults;
        data.firstChildAge = firstChildAge;
        data.secondChildAge = secondChildAge;
        data.thirdChildAge = thirdChildAge;
        data.selectedFOT = selectedFOT;
        
        data.hotelName = hotelName;
    }
    
}
