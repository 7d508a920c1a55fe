// Stand-in for the Flurry analytics library (not available from a public repository): a no-op
// with exactly the members the app calls. Nothing is recorded or sent.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String eventId) {
	}
}
