/*
 * Stand-in for Google Analytics' HitBuilders (not served here): a plain stand-in whose hits are empty.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
