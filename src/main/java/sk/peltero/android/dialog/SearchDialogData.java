/*
 * Holds the state of a search dialog: a Vector of NodeData rows for each option list
 * (destinations, localities, airports and the code tables) and the row the user picked, plus
 * dates, stay length and hotel name. Setters take a list position and quietly ignore a null list
 * or an out-of-range index, keeping the previous choice. Each choice has two readers: one returns
 * the row's Name child for display, with a placeholder when nothing usable is chosen, and the
 * other returns its ID child, or an empty string, for building a server query. The length-of-stay
 * bounds are checked against each other, so the order in which they are set matters.
 */
package sk.peltero.android.dialog;

import java.util.Calendar;
import java.util.Vector;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;
import sk.peltero.android.utils.TimeDate;
import sk.peltero.android.utils.VerneConstants;

/** Trieda, ktorej ulohou je uchovavat data, ktore slúzia na vyplnenie tabuliek na dialogovom okne
 * Tabulky sa vyplnaju z informacii ulozenych v tejto triede. V objekte triedy sa uchovavaju aj informacie o nastaveniach tabuliek dialogoveho okna.
 * 
 */
public class SearchDialogData {
	public boolean dataInitialized = false;
	/**
	 * Both dates start at the moment of construction; arrivalDate is a separate clone, so changing
	 * one never moves the other.
	 */
	public Calendar departureDate = Calendar.getInstance();		//nastavena hodnota datumu odletu
	public Calendar arrivalDate = (Calendar) departureDate.clone();		//nastavena hodnota datumu priletu
	public Vector<NodeData> destinations = null;								//NodeData stromy destinacii
	public Vector<NodeData> localities = null;	//NodeData stromy lokalit, z ktorych sa generuju tabulky v dialogu
	public Vector<NodeData> airports = null;		//NodeData stromy letisk, z ktorych sa generuju tabulky v dialogu
	public NodeData tableDSC = null;
	/**
	 * Selected fields hold references to rows inside the matching Vector; replacing a Vector
	 * leaves the old selection in place until a setter changes it.
	 */
	public NodeData selectedDestination = null;					//vybrany prvok z destinations
	public NodeData selectedLocality = null;					//vybrany prvok z localities
	public NodeData selectedAirport = null;					//vybrany prvok z airports
	public NodeData selectedFOT = null;							//vybrany prvok z tableFOT
	public NodeData selectedSTC = null;		//vybrany prvok z tableSTC
	public NodeData selectedTRT = null;		//vybrany prvok z tableTRT
	public NodeData selectedDurationMax = null;		//vybrany prvok z tableDuration (maximum)
	public NodeData selectedDurationMin = null;		//vybrany prvok z tableDuration (minimum)
	/**
	 * Selected row from tablePCT; the three child-age fields below all pick from tableCHD.
	 */
	public NodeData adults = null;		//vybrany prvok z tablePCT
	public NodeData firstChildAge = null;  //vekova kategoria 1. dietata
	public NodeData secondChildAge = null;  //vekova kategoria 2. dietata
	public NodeData thirdChildAge = null;  //vekova kategoria 3. dietata
	/**
	 * Kept as numeric strings that the setters parse, so both must stay parseable integers.
	 */
	public String lengthOfStayMin = VerneConstants.LENGTH_OF_STAY_MIN_STRING;		//minimalna dlzka pobytu
	public String lengthOfStayMax = VerneConstants.LENGTH_OF_STAY_MAX_STRING;		//maximalna dlzka pobytu
	
	public Vector<NodeData> tableCHD  = null;	//aktualna tabulka hodnot deti
	public Vector<NodeData> tablePCT  = null;  //aktualna tabulka hodnot dospelych
	public Vector<NodeData> tableFOT  = null; 
	public Vector<NodeData> tableTRT  = null; 
	public Vector<NodeData> tableSTC  = null; 
	/**
	 * Supplies both selectedDurationMin and selectedDurationMax, which are chosen independently.
	 */
	public Vector<NodeData> tableDuration  = null;
	public String hotelName = "";
	
	//nastavi vybrany prvok v destinations objektu triedy na destinations.get(position), ak tak mozno
	public void setDestination(int position) {
		// A negative or too-large position makes Vector.get throw ArrayIndexOutOfBoundsException,
		// which is caught, so the previous selection stays.
		if(destinations != null) {
			try {
				selectedDestination = destinations.get(position);
			} catch(ArrayIndexOutOfBoundsException eb) {}
		}
	}
	//vrati meno vybranej destinacie
	public String getDestination() {
		String destination = "--Všetky destinácie--";
		try {			
			// Any failure, such as no selection or a row without a Name child, leaves the
			// placeholder text.
			destination = new UtilsNodeData(selectedDestination).getChild("Name").nodeData;
		} catch(Exception e) {}
		return destination;
	}
	//vrati hodnotu ID vybranej destinacie (pre dotaz na server (dsc))
	public String getDestinationSOAPValue() {
		String sDSC = "";
		try {
			// The ID child is the value sent to the server; the result is an empty string when it
			// is unavailable.
			sDSC = new UtilsNodeData(selectedDestination).getChild("ID").nodeData;
		} catch(Exception e) {}
		return sDSC;
	}
	//nastavi vybrany prvok v localities objektu triedy na localities.get(position), ak tak mozno
	public void setLocality(int position) {
		if(localities != null) {
			try {
				selectedLocality = localities.get(position);
			} catch(ArrayIndexOutOfBoundsException eb) {}
		}
	}
	//vrati meno vybranej lokality
	public String getLocality() {
		String locality = "--Najskôr vyberte destináciu--";
		// Without a locality list the placeholder is returned, even if selectedLocality still
		// holds a row from an earlier list.
		if(localities!=null) {
			try {			
				locality = new UtilsNodeData(selectedLocality).getChild("Name").nodeData;
			} catch(Exception e) {}
		}
		return locality;
	}
	public String getLocalitySOAPValue() {
		String sLocality = "";
		// Gated on localities the same way as getLocality, so a stale selection yields an empty
		// string.
		if(localities != null) {
			try {
				sLocality = new UtilsNodeData(selectedLocality).getChild("ID").nodeData;
			} catch(Exception e) {}
		}
		return sLocality;
	}
	
	//nastavi vybrany prvok v airports objektu triedy na airports.get(position), ak tak mozno
	public void setAirports(int position) {
		if(airports != null) {
			try {
				selectedAirport = airports.get(position);
			} catch(ArrayIndexOutOfBoundsException eb) {}
		}
	}
	//vrati meno vybraneho letiska
	public String getAirports() {
		// The airport, adult, child, code-table and duration readers all fall back to -- for
		// display and to an empty string for the query.
		String airport = "--";
		try {			
			airport = new UtilsNodeData(selectedAirport).getChild("Name").nodeData;
		} catch(Exception e) {}
		return airport;
	}
	public String getAirportsSOAPValue() {
		String sAirport = "";
		try {
			sAirport = new UtilsNodeData(selectedAirport).getChild("ID").nodeData;
		} catch(Exception e) {}
		return sAirport;
	}	
	
	public void setDepartureDate(int year, int month, int day) {		//nastavi hodnotu odletoveho datumu
		// Calendar.set takes a zero-based month, so callers pass 0 for January; the time of day is
		// left unchanged.
		departureDate.set(year, month, day);
	}	
	public String getDepartureDate() {			//vrati hodnotu odletoveho datumu ako string
		// Display form prefixed with od:, while the query form below is the bare TimeDate string.
		return "od: " + TimeDate.calendar2String(departureDate);
	}
	public String getDepartureDateSOAPValue() {		//vrati hodnotu odletoveho datumu ako string zaformatovany pre dotaz na server
		return TimeDate.calendar2String(departureDate);
	}
	
	public void setArrivalDate(int year, int month, int day) {		//nastavi hodnotu priletoveho datumu
		arrivalDate.set(year, month, day);
	}	
	public String getArrivalDate() {			//vrati hodnotu priletoveho datumu ako string
		// Display form prefixed with do:, matching getDepartureDate.
		return "do: " + TimeDate.calendar2String(arrivalDate);
	}
	public String getArrivalDateSOAPValue() {		//vrati hodnotu priletoveho datumu ako string zaformatovany pre dotaz na server
		return TimeDate.calendar2String(arrivalDate);
	}
	
	public void setLengthOfStayMin(String lengthOfStayMin) {		//nastavi minimalnu hodnotu dlzky pobytu
		// Accepted only within 1 to the current max, otherwise ignored; a non-numeric argument
		// throws NumberFormatException to the caller. E.g. with max 14, 20 is ignored and 7 is
		// stored.
		if((Integer.parseInt(lengthOfStayMin) >= 1) && (Integer.parseInt(lengthOfStayMin) <= Integer.parseInt(lengthOfStayMax))) {
			this.lengthOfStayMin  = lengthOfStayMin;
		}
	}	
	public String getLengthOfStayMin() {		//vrati hodnotu minimalneho poctu dni
		return lengthOfStayMin;
	}
	public String getLengthOfStayMinSOAPValue() {		//vrati hodnotu minimalneho poctu dni
		// Returns the same unformatted string as getLengthOfStayMin.
		return lengthOfStayMin;
	}
	
	public void setLengthOfStayMax(String lengthOfStayMax) {		//nastavi maximalnu hodnotu dlzky pobytu
		// Accepted only when not below the current min, with no upper limit; e.g. with min 7, 5 is
		// ignored. To move the range from 3–14 to 20–30, set max to 30 first and then min to 20,
		// because 20 as a min would be rejected while max is still 14.
		if(Integer.parseInt(lengthOfStayMax) >= Integer.parseInt(lengthOfStayMin)) {
			this.lengthOfStayMax = lengthOfStayMax;
		}
	}	
	public String getLengthOfStayMax() {		//vrati hodnotu maximalneho poctu dni
		return lengthOfStayMax;
	}
	public String getLengthOfStayMaxSOAPValue() {		//vrati hodnotu maximalneho poctu dni
		return lengthOfStayMax;
	}
	
	
	public void setAdults(int position) {		//nastavi hodnotu vekovej kategorie dospelych
		if(tablePCT != null) {
			try {
				// Any exception is caught here, not only an out-of-range index.
				adults = tablePCT.get(position);
			} catch(Exception e) {}
		}
	}
	public String getAdults() {		//vrati hodnotu vekovej kategorie dospelych
		String ret = "--";
		try {
			ret = new UtilsNodeData(adults).getChild("Name").nodeData;
		} catch(Exception e) {}
		return ret;
	}
	public String getAdultsSOAPValue() {		//vrati hodnotu vekovej kategorie dospelych zaformatovanu (ID) pre SOAP
		String ret = "";
		try {
			ret = new UtilsNodeData(adults).getChild("ID").nodeData;
		} catch(Exception e) {}
		return ret;
	}	

	public void setFirstChildAge(int position) {		//nastavi hodnotu vekovej kategorie prveho dietata
		if(tableCHD != null) {
			try {
				firstChildAge = tableCHD.get(position);
			} catch(Exception e) {}
		}
	}
	public String getFirstChildAge() {		//vrati hodnotu vekovej kategorie prveho dietata
		String ret = "--";
		try {
			ret = new UtilsNodeData(firstChildAge).getChild("Name").nodeData;
		} catch(Exception e) {}
		return ret;
	}
	public String getFirstChildAgeSOAPValue() {		//vrati hodnotu vekovej kategorie prveho dietata zaformatovanu (ID) pre SOAP
		String ret = "";
		try {
			ret = new UtilsNodeData(firstChildAge).getChild("ID").nodeData;
		} catch(Exception e) {}
		return ret;
	}	
	
	public void setSecondChildAge(int position) {		//nastavi hodnotu vekovej kategorie druheho dietata
		if(tableCHD != null) {
			try {
				// Picks from the same tableCHD as the first child.
				secondChildAge = tableCHD.get(position);
			} catch(Exception e) {}
		}
	}
	public String getSecondChildAge() {		//vrati hodnotu vekovej kategorie druheho dietata
		String ret = "--";
		try {
			ret = new UtilsNodeData(secondChildAge).getChild("Name").nodeData;
		} catch(Exception e) {}
		return ret;
	}
	public String getSecondChildAgeSOAPValue() {		//vrati hodnotu vekovej kategorie druheho dietata
		String ret = "";
		try {
			ret = new UtilsNodeData(secondChildAge).getChild("ID").nodeData;
		} catch(Exception e) {}
		return ret;
	}
	
	
	public void setThirdChildAge(int position) {		//nastavi hodnotu vekovej kategorie tretieho dietata
		if(tableCHD != null) {
			try {
				thirdChildAge = tableCHD.get(position);
			} catch(Exception e) {}
		}
	}
	public String getThirdChildAge() {		//vrati hodnotu vekovej kategorie tretieho dietata
		String ret = "--";
		try {
			ret = new UtilsNodeData(thirdChildAge).getChild("Name").nodeData;
		} catch(Exception e) {}
		return ret;
	}
	public String getThirdChildAgeSOAPValue() {		//vrati hodnotu vekovej kategorie tretieho dietata
		String ret = "";
		try {
			ret = new UtilsNodeData(thirdChildAge).getChild("ID").nodeData;
		} catch(Exception e) {}
		return ret;
	}	
	//nastavi vybrany prvok v FOT objektu triedy na tableFOT.get(position), ak tak mozno
	public void setFOT(int position) {
		if(tableFOT != null) {
			try {
				selectedFOT = tableFOT.get(position);
			} catch(Exception eb) {}
		}
	}
	
	//vrati meno vybraneho FOT
	public String getFOT() {
		String FOT = "--";
		try {			
			FOT = new UtilsNodeData(selectedFOT).getChild("Name").nodeData;
		} catch(Exception e) {}
		return FOT;
	}
	public String getFOTSOAPValue() {
		String sFOT = "";
		try {
			sFOT = new UtilsNodeData(selectedFOT).getChild("ID").nodeData;
		} catch(Exception e) {}
		return sFOT;
	}
	public void setHotelName(String hotelName) {
		// Free text stored as given; the display and query readers both return it unchanged.
		this.hotelName = hotelName;
	}
	//vrati meno hotela
	public String getHotelName() {
		return hotelName;
	}
	public String getHotelNameSOAPValue() {
		return hotelName;
	}
	//nastavi vybrany prvok v TRT objektu triedy na tableTRT.get(position), ak tak mozno
	public void setTRT(int position) {
		if(tableTRT != null) {
			try {
				selectedTRT = tableTRT.get(position);
			} catch(Exception eb) {}
		}
	}
	//vrati meno vybraneho TRT
	public String getTRT() {
		String TRT = "--";
		try {			
			TRT = new UtilsNodeData(selectedTRT).getChild("Name").nodeData;
		} catch(Exception e) {}
		return TRT;
	}
	public String getTRTSOAPValue() {
		String sTRT = "";
		try {
			sTRT = new UtilsNodeData(selectedTRT).getChild("ID").nodeData;
		} catch(Exception e) {}
		return sTRT;
	}	
	
	//nastavi vybrany prvok v STC objektu triedy na tableSTC.get(position), ak tak mozno
	public void setSTC(int position) {
		if(tableSTC != null) {
			try {
				selectedSTC = tableSTC.get(position);
			} catch(Exception eb) {}
		}
	}
	//vrati meno vybraneho STC
	public String getSTC() {
		String STC = "--";
		try {			
			STC = new UtilsNodeData(selectedSTC).getChild("Name").nodeData;
		} catch(Exception e) {}
		return STC;
	}
	public String getSTCSOAPValue() {
		String sSTC = "";
		try {
			sSTC = new UtilsNodeData(selectedSTC).getChild("ID").nodeData;
		} catch(Exception e) {}
		return sSTC;
	}
	
	//nastavi maximalnu dlzku na tableDuration.get(position), ak tak mozno
	public void setDurationMax(int position) {
		if(tableDuration != null) {
			try {
				selectedDurationMax = tableDuration.get(position);
			} catch(Exception eb) {}
		}
	}
	//vrati meno vybranej maximalnej dlzky
	public String getDurationMax() {
		String durationMax = "--";
		try {			
			durationMax = new UtilsNodeData(selectedDurationMax).getChild("Name").nodeData;
		} catch(Exception e) {}
		return durationMax;
	}
	public String getDurationMaxSOAPValue() {
		String sDurationMax = "";
		try {
			sDurationMax = new UtilsNodeData(selectedDurationMax).getChild("ID").nodeData;
		} catch(Exception e) {}
		return sDurationMax;
	}	

	//nastavi minimalnu dlzku na tableDuration.get(position), ak tak mozno
	public void setDurationMin(int position) {
		if(tableDuration != null) {
			try {
				selectedDurationMin = tableDuration.get(position);
			} catch(Exception eb) {}
		}
	}
	//vrati meno vybranej minimalnej dlzky
	public String getDurationMin() {
		String durationMin = "--";
		try {			
			durationMin = new UtilsNodeData(selectedDurationMin).getChild("Name").nodeData;
		} catch(Exception e) {}
		return durationMin;
	}
	public String getDurationMinSOAPValue() {
		String sDurationMin = "";
		try {
			sDurationMin = new UtilsNodeData(selectedDurationMin).getChild("ID").nodeData;
		} catch(Exception e) {}
		return sDurationMin;
	}
}
