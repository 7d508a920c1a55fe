/*
 * Covers the dashboard around its tabs, and the settings screen. Bob's seeded data gives the ME
 * tab, the fifth tab view, a badge that counts his system messages and friend requests. The badge
 * rises after the server gains a request and the index tab refreshes, and Back on that tab asks to
 * quit. Settings is reached from each of the five tabs, and its rows, taken by position, do five
 * things: switch sound, send feedback mail, check the version, open web pages, and sign out. After
 * signing out, a second account sees its own rents.
 */
package com.vallarex.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.DashboardActivity;
import com.vallarex.android.app.activity.SettingsActivity;
import com.vallarex.android.app.activity.SigninActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The dashboard's badges and Back key, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardAndSettingsTest {

	@Test
	public void meBadgeCountsSystemMessagesAndRequestsAndBackAsksToQuit() throws Exception {
		StandInServer server = TestSupport.startServer();
		TabActivity dashboard = TestSupport.dashboard("bob", "bob12345");
		TextView me = (TextView) dashboard.getTabHost().getTabWidget().getChildTabViewAt(4).findViewById(R.id.tvBadge);
		assertEquals(View.VISIBLE, me.getVisibility());
		// Bob's seeded data gives 2; one request from dave is added below, and the badge is then
		// expected to show 3.
		assertEquals("2", me.getText().toString());

		synchronized (server.world()) {
			// dave's requested list gains bob's id under the world's lock, as the server's threads
			// read it too.
			server.user("dave").requested.add(server.user("bob").id);
		}
		Activity index = dashboard.getLocalActivityManager().getCurrentActivity();
		shadowOf(index).clickMenuItem(R.id.refresh);
		TestSupport.await("the ME badge", () -> "3".equals(me.getText().toString()));

		// Back goes to the index tab, not to the dashboard, and the dashboard must stay open while
		// the question is shown.
		index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogSays(index.getString(R.string.ConfirmQuitQuationMark)));
		assertFalse(dashboard.isFinishing());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the question must finish the tab activity; the wait runs the looper until it
		// does.
		TestSupport.await("the tab to close", index::isFinishing);
	}

	@Test
	public void settingsFromEveryTabKeepTheSoundSwitchAndOpenFeedbackVersionCheckAndPages() throws Exception {
		StandInServer server = TestSupport.startServer();
		TabActivity dashboard = TestSupport.dashboard("alice", "alice123");
		Intent settingsIntent = null;
		for (String tab : new String[] { DashboardActivity.TAB_INDEX, DashboardActivity.TAB_GETMONEY,
				DashboardActivity.TAB_CHECKIN, DashboardActivity.TAB_MESSAGE, DashboardActivity.TAB_ME }) {
			Activity child = TestSupport.tab(dashboard, tab);
			Menu menu = new RoboMenu(child);
			// The menu is built on a RoboMenu, and the item is passed straight to
			// onOptionsItemSelected, so each tab's own handling of the setting item runs; only the
			// last intent is kept to start settings.
			child.onCreateOptionsMenu(menu);
			child.onOptionsItemSelected(menu.findItem(R.id.setting));
			settingsIntent = TestSupport.awaitStarted(child, SettingsActivity.class);
		}
		ListActivity settings = (ListActivity) TestSupport.start(settingsIntent);

		boolean sound = Preferences.isSoundEnabled();
		((CheckBox) row(settings, 4).findViewById(R.id.right_checkbox)).performClick();
		assertEquals(!sound, Preferences.isSoundEnabled());
		assertEquals(!sound, ((CheckBox) row(settings, 4).findViewById(R.id.right_checkbox)).isChecked());

		TestSupport.tapRowAt(settings.getListView(), 5);
		// Row 5 must start a chooser that wraps an ACTION_SEND intent carrying the feedback
		// subject.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(settings.getString(R.string.feedback_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		TestSupport.tapRowAt(settings.getListView(), 6);
		// Row 6 asks the server for the version; the reply shows as a dialog whose message is
		// VersionLatest formatted with 1.
		TestSupport.await("the version reply", () -> dialogSays(String.format(settings.getString(R.string.VersionLatest), 1)));

		String[] pages = { "/user_import", "/user_sync", "/user_avatar", "/account/settings" };
		// Rows 0 to 3 open the four pages in order, each as a "url" extra holding the path
		// followed by a query.
		for (int i = 0; i < pages.length; i++) {
			TestSupport.tapRowAt(settings.getListView(), i);
			assertTrue(shadowOf(settings).getNextStartedActivity().getStringExtra("url").startsWith(pages[i] + "?"));
		}
		TestSupport.tapRowAt(settings.getListView(), 7);
		// Row 7 opens help; this screen is actually started, so the full URL it loads on the
		// server's host can be read.
		CommonWebViewActivity help = TestSupport.awaitNext(settings, CommonWebViewActivity.class);
		String loaded = shadowOf(help.getWebView()).getLastLoadedUrl();
		assertTrue(loaded, loaded.startsWith("http://" + server.host() + "/help?"));
	}

	@Test
	public void signOutInSettingsAsksToRestartIntoSigninAndTheNextAccountSeesItsOwnRents() throws Exception {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		// A fix at place 1 lets alice's rents tab list bob before settings opens.
		TestSupport.giveFix(server.place(1).lat, server.place(1).lng);
		Activity index = TestSupport.dashboard().getLocalActivityManager().getCurrentActivity();
		TestSupport.awaitRow(TestSupport.tab((TabActivity) index.getParent(), "dashboard_get_money"), "bob");
		Intent settingsIntent = settingsIntent(index);
		ListActivity settings = (ListActivity) TestSupport.start(settingsIntent);

		// Row 8 signs out: settings must finish with the SignedOut result, which receiveResult
		// then hands to the index tab as a return from settings would.
		TestSupport.tapRowAt(settings.getListView(), 8);
		assertTrue(settings.isFinishing());
		assertEquals(SettingsActivity.SignedOut, shadowOf(settings).getResultCode());
		shadowOf(index).receiveResult(settingsIntent, SettingsActivity.SignedOut, null);

		// The index tab must answer SignedOut with a restart dialog, with the sign-in already
		// cleared; a fresh launch then goes to sign-in.
		assertTrue(dialogSays("成功登出，程序想重新启动一下。 :D"));
		assertFalse(Preferences.isLoggedIn());
		Activity signin = TestSupport.awaitNext(TestSupport.launch(), SigninActivity.class);

		// bob signs in at once: his rents tab shows his own places, then his friend alice
		((TextView) signin.findViewById(R.id.signin_username)).setText("bob");
		((TextView) signin.findViewById(R.id.signin_password)).setText("bob12345");
		signin.findViewById(R.id.signin_loginButton).performClick();
		TestSupport.await("bob's brief", () -> Preferences.getUserBrief() != null);
		Activity rents = TestSupport.tab(TestSupport.dashboard(), "dashboard_get_money");
		TestSupport.awaitRow(rents, "1公里内的好友");
		// bob's row must sit directly below the first quoted heading, and alice must sit below the
		// second quoted heading.
		assertEquals(TestSupport.rowPosition(rents, "我的地产") + 1, TestSupport.rowPosition(rents, "bob"));
		assertTrue(TestSupport.rowPosition(rents, "alice") > TestSupport.rowPosition(rents, "1公里内的好友"));
	}

	/** Picks the menu item `setting` on a dashboard tab; returns the intent it started. */
	private static Intent settingsIntent(Activity tab) {
		// clickMenuItem runs the tab's handling of the item; the intent it starts is taken off the
		// queue and returned.
		shadowOf(tab).clickMenuItem(R.id.setting);
		return shadowOf(tab).getNextStartedActivity();
	}

	private static View row(ListActivity settings, int position) {
		// A new row view is made from the adapter on each call, so it shows the current state of
		// its row.
		return settings.getListAdapter().getView(position, null, settings.getListView());
	}

	/** Whether the latest alert dialog shows this message. */
	private static boolean dialogSays(String message) {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// The message may be null or a non-String CharSequence; String.valueOf lets equals compare
		// it as text.
		return latest != null && message.equals(String.valueOf(shadowOf(latest).getMessage()));
	}
}
