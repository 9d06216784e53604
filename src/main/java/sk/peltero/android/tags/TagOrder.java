/*
 * Holds a single type constant and has no instance state or behaviour.
 */
package sk.peltero.android.tags;

public class TagOrder {
	public static final String TYP_REGISTRATION="registration";
	
}
