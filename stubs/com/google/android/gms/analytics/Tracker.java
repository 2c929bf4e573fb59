/*
 * Stand-in for Google Analytics' Tracker (not served here): a plain stand-in that sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void send(Map<String, String> hit) {
	}
}
