/*
 * Drives the account flows end to end against a server from TestSupport.startServer. A stored
 * sign-in makes the launcher stay up and then open a five-tab dashboard. Sign-up refuses a taken
 * name and signs in a new one, and a wrong password is refused. A password changed on the server
 * mid-session signs the user out, and a splash destroyed early starts nothing. Tests of the class
 * share the app's state, so forgetStartedActivities empties Robolectric's queue of started intents
 * before a screen's next start is awaited.
 */
package com.vallarex.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.DashboardActivity;
import com.vallarex.android.app.activity.DashboardIndexActivity;
import com.vallarex.android.app.activity.SigninActivity;
import com.vallarex.android.app.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.World;

/** Starting the app, signing up and signing in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void signedInUserSeesTheSplashThenTheDashboardWithFiveTabs() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		// signIn starts screens of its own, such as the dashboard after sign-in. Emptying the
		// queue keeps awaitNext from taking one of those instead of the one the splash starts.
		forgetStartedActivities();

		Activity splash = TestSupport.launch();
		// With a sign-in stored, the launcher is expected to stay up after setup, unlike the case
		// with no account.
		assertFalse(splash.isFinishing());
		// Waiting on isFinishing runs the main looper until the splash's delayed step ends it.
		TestSupport.await("the end of the splash", splash::isFinishing);
		TabActivity dashboard = TestSupport.awaitNext(splash, DashboardActivity.class);

		// Titles and icons are compared position by position, so the order of the five tabs is
		// part of what is checked.
		String[] titles = { "动态", "收租", "签到", "私信", "ME" };
		int[] icons = { R.drawable.icon_feed, R.drawable.icon_dice, R.drawable.icon_checkin, R.drawable.icon_chat, R.drawable.icon_me };
		TabWidget tabs = dashboard.getTabHost().getTabWidget();
		assertEquals(5, tabs.getTabCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tvTitle)).getText().toString());
			ImageView icon = (ImageView) tabs.getChildTabViewAt(i).findViewById(R.id.ivIcon);
			// getCreatedFromResId gives the drawable resource the icon was loaded from.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// After start, the current child activity must be the index tab.
		assertEquals(DashboardIndexActivity.class, dashboard.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void signupSignsInTheNewUserAndRefusesATakenName() throws Exception {
		StandInServer server = TestSupport.startServer();
		Activity signin = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
		forgetStartedActivities();
		signin.findViewById(R.id.signup_terms).performClick();
		// The terms link is checked only on its intent: a "url" extra that starts with "/terms?",
		// without starting the web screen.
		Intent terms = TestSupport.awaitStarted(signin, CommonWebViewActivity.class);
		assertTrue(terms.getStringExtra("url").startsWith("/terms?"));

		// "alice" is already seeded, so this attempt must be refused; the wait looks for the
		// quoted toast, and the sign-in screen must stay open.
		fillSignup(signin, "alice", "alice2@example.com");
		signin.findViewById(R.id.signup_signupButton).performClick();
		TestSupport.await("the refusal", () -> "用户名或邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(signin.isFinishing());

		forgetStartedActivities();
		fillSignup(signin, "erin", "erin@example.com");
		signin.findViewById(R.id.signup_signupButton).performClick();
		// Also requiring the name "erin" keeps a brief stored by an earlier test of the class from
		// ending the wait early.
		TestSupport.await("the new user's brief", () -> Preferences.getUserBrief() != null
				&& "erin".equals(Preferences.getUserBrief().getName()));
		World.User erin = server.user("erin");
		assertEquals("erin@example.com", erin.email);
		// Spinner position 1 set by fillSignup reaches the server as gender 1.
		assertEquals(1, erin.gender);
		assertEquals("13800000000", erin.phone);
		assertTrue(Preferences.isLoggedIn());
		TestSupport.awaitNext(signin, DashboardActivity.class);
	}

	@Test
	public void wrongPasswordIsRefusedAndTheNextStartAsksToSignIn() throws Exception {
		TestSupport.startServer();
		Activity signin = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
		((EditText) signin.findViewById(R.id.signin_username)).setText("alice");
		((EditText) signin.findViewById(R.id.signin_password)).setText("wrong-one");
		signin.findViewById(R.id.signin_loginButton).performClick();
		TestSupport.await("the refusal", () -> dialogSays(signin.getString(R.string.UsernameOrPasswordWrong)));
		assertFalse(signin.isFinishing());

		forgetStartedActivities();
		Activity splash = TestSupport.launch();
		assertTrue(splash.isFinishing());
		TestSupport.awaitNext(splash, SigninActivity.class);
	}

	@Test
	public void rejectedCredentialsOnAnyCallSignOutAndAskToRestart() throws Exception {
		StandInServer server = TestSupport.startServer();
		TabActivity dashboard = TestSupport.dashboard("alice", "alice123");
		// The server's world is also used by its request threads, so the password is changed while
		// holding its lock.
		synchronized (server.world()) {
			server.user("alice").password = "changed-elsewhere";
		}
		// Resetting drops earlier dialogs, so the refusal found next comes from this refresh.
		ShadowAlertDialog.reset();
		shadowOf(dashboard.getLocalActivityManager().getCurrentActivity()).clickMenuItem(R.id.refresh);
		TestSupport.await("the refusal", () -> dialogSays(dashboard.getString(R.string.UsernameOrPasswordWrong)));
		// Confirming the refusal must lead to a second dialog asking to sign in again, by which
		// point the stored sign-in is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await("the restart dialog", () -> dialogSays("你的登录已过期，麻烦重新登录。"));
		assertFalse(Preferences.isLoggedIn());
	}

	private static void forgetStartedActivities() {
		// getNextStartedActivity removes the intent it returns, so calling it until null empties
		// the queue; the call in the condition does all the work.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	private static void fillSignup(Activity signin, String name, String email) {
		((EditText) signin.findViewById(R.id.signup_username)).setText(name);
		((EditText) signin.findViewById(R.id.signup_password)).setText("secret1");
		((EditText) signin.findViewById(R.id.signup_email)).setText(email);
		((EditText) signin.findViewById(R.id.signup_phonenumber)).setText("13800000000");
		((Spinner) signin.findViewById(R.id.signup_gender)).setSelection(1);
		((CheckBox) signin.findViewById(R.id.signup_agreement)).setChecked(true);
	}

	/** Whether the latest alert dialog shows this message. */
	private static boolean dialogSays(String message) {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// The message may be null or a non-String CharSequence; String.valueOf lets equals compare
		// it as text.
		return latest != null && message.equals(String.valueOf(shadowOf(latest).getMessage()));
	}

	@Test
	public void leavingTheSplashBeforeItEndsOpensNoDashboard() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		forgetStartedActivities();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The splash goes through its whole life cycle, down to destroy, before its delay can run.
		Robolectric.buildActivity(SplashScreen.class, launch).setup().pause().stop().destroy();
		// Sleeping 3.5 s and then running the main looper once lets any delayed start come due and
		// run, so an empty queue shows that destroying the splash kept it from starting a screen.
		Thread.sleep(3500);
		TestSupport.await("the main looper", () -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
