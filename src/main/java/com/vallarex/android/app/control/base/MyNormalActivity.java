/*
 * Plain, non-list activity base with the same lifecycle wiring as the list base. A MyActivityAPIs
 * link is made in onCreate and released in onDestroy. A MessageFetcher listener count is raised in
 * onResume and lowered in onPause. Analytics sessions are opened in onStart and closed in onStop
 * when Settings.TRACK_BEHAVIOR is set. Errors go to AppUI.showError; data callbacks are empty for
 * subclasses to override.
 */
package com.vallarex.android.app.control.base;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.vallarex.android.Settings;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.local.MessageFetcher;
import com.vallarex.android.common.util.UIHelper;

public abstract class MyNormalActivity extends Activity implements MyActivity {
	protected MyActivityAPIs api;
	protected MyNormalActivity me=this;
	
	/**
	 * Flurry 统计Start session 发送Key到服务器
	 */
	public void onStart() {
		super.onStart();
		if (Settings.TRACK_BEHAVIOR) {
			FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER"); 
			// Stored for onStop, which dispatches queued hits and stops it under the same flag.
			tracker = GoogleAnalyticsTracker.getInstance();
			// Start the tracker.
			tracker.start("UA-00000000-0", this);
			// begin statistical
			tracker.trackPageView(this.getLocalClassName());
		}
	}

	/**
	 * Flurry 统计 EndSession
	 */
	public void onStop() {
		super.onStop();
		if (Settings.TRACK_BEHAVIOR) {
			FlurryAgent.onEndSession(this);
			tracker.dispatch();
			tracker.stop();
		}
	}

	
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 接收消息
	@Override
	public void onResume() {
		super.onResume();
		// Paired with reduceListenerCount in onPause so the fetcher sees one listener per resumed
		// screen.
		MessageFetcher.instance().addListenerCount();
	}

	@Override
	public void onPause() {
		super.onPause();
		MessageFetcher.instance().reduceListenerCount();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new MyActivityAPIs(this);
	}

	@Override
	protected void onDestroy() {
		// Any progress dialog still shown through UIHelper is dismissed here as well.
		if (api != null)
			api.release();
		api = null;
		UIHelper.dismissProgressDialog();
		super.onDestroy();
		tracker = null;
		me=null;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Presonal Implementation
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	public boolean isLoading() {
		// False once onDestroy has cleared api.
		return api == null ? false : api.isLoading();
	}

	public void onLoadingChanged() {
	}

	public void onError(Exception e) {
		AppUI.showError(this, e);
	}

	public void onDataChanged(int t, Object objectOrList) {
	}

	public void onDataChanged(API t, Object objectOrList) {
	}

	GoogleAnalyticsTracker tracker;
}
