// Stand-in for the old Google Analytics for Android library (not available from a public
// repository): a no-op with exactly the members the app calls. Nothing is recorded or sent.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String webPropertyId, Context context) {
	}

	public void trackPageView(String pageUrl) {
	}

	public boolean dispatch() {
		return false;
	}

	public void stop() {
	}
}
