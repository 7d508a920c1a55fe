/*
 * Base for message list screens: while in front it registers a fetch-result receiver, raises the
 * foreground flag and speeds the fetcher to a 20-second minimum interval. onPause undoes this and
 * slows the fetcher to 60 seconds. Subclasses implement refresh, which gets null on each resume
 * and then every successful fetch result.
 */
package com.vallarex.android.app.activity;

import android.os.Bundle;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.control.base.LoadableListActivityWithViewAndHeader;
import com.vallarex.android.common.data.local.MessageFetcher;
import com.vallarex.android.common.util.UIHelper;

public abstract class AbstractMessagesActivity extends LoadableListActivityWithViewAndHeader {
	/**
	 * Static and shared by all subclasses; Application's message receiver reads it to stay silent
	 * while a message screen is shown.
	 */
	public static boolean CurrentInMessageActivity = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Preferences.localDB() == null) {
			UIHelper.showConfirmationDialog(this,  getString(R.string.UnableToStart_DatabaseError));
		}
	}

	private MyMessageBroadcastReceiver receiver = new MyMessageBroadcastReceiver();

	class MyMessageBroadcastReceiver extends Preferences.MessageBroadcastReceiver {

		@Override
		public void onReceiveCompleted(Preferences.MessageFetchResult r) {
			// A failed fetch only shows a toast; a successful one refreshes only if the local
			// database opened.
			if(r.Error)
				UIHelper.showToast(AbstractMessagesActivity.this, getString(R.string.Messages_CannotLoadIncomingMessages));
			else if (Preferences.localDB() != null) 
				refresh(r);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so results that arrive
		// while paused reach only Application's receiver.
		Preferences.registerReceiver(receiver);
		CurrentInMessageActivity = true;

		//全速刷新
		MessageFetcher.instance().setMinRefreshInterval(1000 * 20);

		refresh(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		Preferences.unregisterReceiver(receiver);
		CurrentInMessageActivity = false;

		//减速刷新
		MessageFetcher.instance().setMinRefreshInterval(1000 * 60);
	}

	public abstract void refresh(Preferences.MessageFetchResult r);

}
