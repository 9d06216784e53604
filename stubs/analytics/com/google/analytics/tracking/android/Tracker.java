/*
 * Stand-in for Google Analytics v2's Tracker, which Maven Central doesn't serve: only the member
 * the app calls, and it sends nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	/**
	 * The library sends an event hit; this body is empty.
	 */
	public void sendEvent(String category, String action, String label, Long value) {
	}
}
