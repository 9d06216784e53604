/*
 * Stand-in for Google Analytics v2's EasyTracker, which Maven Central doesn't serve: only the
 * members the app calls, and it sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Both bodies are empty here; the library's calls track the activity.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
