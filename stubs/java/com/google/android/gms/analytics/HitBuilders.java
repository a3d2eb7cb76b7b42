// Stands in for com.google.android.gms.analytics.HitBuilders (Play-services analytics, not rebuilt).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only event and app-view builders; the real class has more, like ExceptionBuilder.
 */
public class HitBuilders {
	public static class EventBuilder {
		private final Map<String, String> mMap = new HashMap<String, String>();

		public EventBuilder(String category, String action) {
			mMap.put("&t", "event");
			mMap.put("&ec", category);
			mMap.put("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			mMap.put("&el", label);
			return this;
		}

		public EventBuilder set(String key, String value) {
			mMap.put(key, value);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mMap);
		}
	}

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("&t", "screenview");
			return map;
		}
	}
}
