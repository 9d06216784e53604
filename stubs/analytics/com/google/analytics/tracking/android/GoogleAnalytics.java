/*
 * Stand-in for Google Analytics v2's GoogleAnalytics, which Maven Central doesn't serve: only the
 * members the app calls; its trackers send nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * Ignores the id that the library's tracker sends its hits under.
	 */
	public Tracker getTracker(String trackingId) {
		return new Tracker();
	}
}
