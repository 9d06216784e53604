/*
 * Empty class with only a no-argument constructor; it keeps no state and has no behaviour.
 */
package sk.peltero.android.tags;

public class TagHotelInfo {
	
	public TagHotelInfo(){
		
	}

}
