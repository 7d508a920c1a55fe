package com.vallarex.android.app.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.Application;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

/**
 * Sends users who are not logged in to the login screen. Otherwise it shows a splash for about 3
 * seconds and then opens the dashboard, unless the local database is missing.
 */
public class SplashScreen extends Activity {

	Thread welcomeThread;
	public static PendingIntent INTENT_FOR_RESTART;
	boolean error = false;
	
	@Override
	public void onDestroy() {
		try {
			// welcomeThread is null when the user was redirected to login, and that exception is
			// swallowed. The interrupt ends the wait early, so the dashboard is not opened.
			welcomeThread.interrupt();
		} catch (Exception e) {
		}
		welcomeThread = null;
		super.onDestroy();
	}

	boolean doneLoadingContentView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Store restartIntent **/
		INTENT_FOR_RESTART = PendingIntent.getActivity(
				ContextBridge.getApplication().getBaseContext(), 0, new Intent(getIntent()), 0);

		/** Decide if we need to log the user in **/
		if (!Preferences.isLoggedIn()) {
			AppUI.redirectToLoginActivity(this);
			finish();
		} else {
			/** Change View **/
			try {
				setContentView(R.layout.splash_screen);
				doneLoadingContentView = true;
			} catch (Exception e) {
			} finally {
				if (!doneLoadingContentView) {
					// Falls back to the lighter layout if inflating the main one throws.
					setContentView(R.layout.splash_screen_light);
				}
			}

			welcomeThread = new Thread() {
				int wait = 0;

				@Override
				public void run() {
					try {
						super.run();
						// 30 sleeps of 100 ms give a 3000 ms splash.
						while (wait < 3000) {
							sleep(100);
							wait += 100;
						}
					} catch (Exception e) {
						System.out.println("EXc=" + e);
					} finally {
						// error is set just after the thread starts and read only after the wait,
						// so a database failure keeps the splash and its dialog open. A wait cut
						// short by onDestroy opens nothing either.
						if (!error && wait >= 3000) {
							Intent dashboardIntent = ContextBridge
									.getIntentForClass(DashboardActivity.class);
							dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(dashboardIntent);
							finish();
						}
					}
				}
			};
			welcomeThread.start();

			if (Preferences.localDB() == null) {
				error = true;
				UIHelper.showConfirmationDialog(this,
						getString(R.string.UnableToStart_DatabaseError));
			}
			
			if (!error) {
				Application.current.startGetAccurateEnoughLocation(true);
			}
		}
	}
}
