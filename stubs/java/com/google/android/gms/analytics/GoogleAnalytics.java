// Stands in for com.google.android.gms.analytics.GoogleAnalytics (Play-services analytics, not rebuilt).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Context mContext;

	private GoogleAnalytics(Context context) {
		mContext = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics(context.getApplicationContext());
		}
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** configResId is an xml resource; the tracker is named after it. */
	public Tracker newTracker(int configResId) {
		return new Tracker(mContext.getResources().getResourceEntryName(configResId));
	}
}
