/*
 * Signs in the seeded user alice through the sign-in screen. It then checks that the stored brief
 * carries the same name and money as the server's record for alice, and that the screen goes on to
 * start the dashboard.
 */
package com.vallarex.android.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.DashboardActivity;
import com.vallarex.android.app.activity.SigninActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.World;

/** Signing in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {

	@Test
	public void seededUserSignsInAndReachesTheDashboard() throws Exception {
		StandInServer server = TestSupport.startServer();
		Activity signin = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
		((EditText) signin.findViewById(R.id.signin_username)).setText("alice");
		((EditText) signin.findViewById(R.id.signin_password)).setText("alice123");
		signin.findViewById(R.id.signin_loginButton).performClick();

		// The sign-in reply arrives off the main thread, so the main looper is run until the brief
		// appears.
		TestSupport.await("the brief", () -> Preferences.getUserBrief() != null);
		World.User alice = server.user("alice");
		assertEquals(alice.name, Preferences.getUserBrief().getName());
		assertEquals(alice.money, Preferences.getUserBrief().getMoney());
		// awaitNext fails if no DashboardActivity intent is queued within 20 s.
		TestSupport.awaitNext(signin, DashboardActivity.class);
	}
}
