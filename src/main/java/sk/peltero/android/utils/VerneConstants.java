package sk.peltero.android.utils;

/**
 * Constants used in the application
 * */
public class VerneConstants
{
	
	//max length of stay
	public static final int LENGTH_OF_STAY_MAX = 15;
	/**
	 * Must be kept equal to LENGTH_OF_STAY_MAX, since nothing ties the string to the int.
	 */
	public static final String LENGTH_OF_STAY_MAX_STRING = "15";	
	//min length of stay
	public static final int LENGTH_OF_STAY_MIN = 7;
	/**
	 * Must be kept equal to LENGTH_OF_STAY_MIN for the same reason.
	 */
	public static final String LENGTH_OF_STAY_MIN_STRING = "7";
   //maximal arrival date
   public static final int ARRIVAL_IN = 61;
   //minimal departure date
   public static final int DEPARTURE_IN = 1;
   
   //search results paging 
   public static final int PAGING = 15;
	
	//authentication credentials
	public static final String userName = "YOUR_USERNAME";
	public static final String password = "YOUR_PASSWORD";	
	
	//cache directory
	public static final String VERNE_DIR = "Tours/";
	//cache filename
	public static final String verneCache = VERNE_DIR + "cache.data";
	//toc default file name
	public static final String VERNE_TOC = "toc.xml";
	//time to live of the data from the toc
	public static final int VERNE_CACHE_TIME = -1;
	
	//reservation send address
	public static final String VERNE_RESERVATION_SEND_ADDRESS = "http://www.tours.example/android/acceptdata/";
	
	//table of content source
	public static final String VERNE_TOC_SOURCE = "http://www.tours.example/android/tours/";
	public static final String VERNE_XML_DATA_URL = "http://www.data.example/tours_db.xml";
	public static final String VERNE_XML_DATA_SAVE_NAME = "xmlData.xml";
	public static final String VERNE_SEARCH_DIALOG_DATA_SAVE_NAME = "searchDialogData";
	
	//google analytics tracking id
	public static final String GA_TRACK_ID = "UA-XXXXXXXX-X";
}
