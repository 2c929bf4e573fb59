/*
 * Stand-in for Google Analytics (not served here): a plain stand-in that records and sends nothing,
 * with only the members this app calls.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}

	/**
	 * Ignores configResId; the library reads the tracker's settings from that resource.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
