/*
 * Holds a single type constant and has no instance state or behaviour.
 */
package sk.peltero.android.tags;

public class TagPrice {
	public static final String TYP_HOTELINFO="hotelinfo";
}
