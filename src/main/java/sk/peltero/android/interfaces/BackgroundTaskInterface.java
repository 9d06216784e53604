/*
 * Empty interface with no methods, so implementers need provide nothing.
 */
package sk.peltero.android.interfaces;

public interface BackgroundTaskInterface {
}
