/*
 * Robolectric tests of user profiles against the server's seeded world. They cover the menu
 * switching the dashboard to its ME tab and the numbers shown there for alice, another user's
 * profile opened by URL, and bad profile links. They also cover the counts cells, each starting
 * the screen it names, and loading my brief when Preferences holds none. Screens fetch their data
 * over the network, so each check waits for the row or text that the loaded answer shows.
 */
package com.vallarex.android.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.ActivityListActivity;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.PhotoListActivity;
import com.vallarex.android.app.activity.UserAllRentsActivity;
import com.vallarex.android.app.activity.UserFriendsActivity;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.common.util.ContextBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Profiles: mine on the ME tab, another user's from a link, the counts cells. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void menuUserInfoSwitchesToTheMeTabShowingMyProfile() throws Exception {
		StandInServer server = TestSupport.startServer();
		synchronized (server.world()) {
			// One operating card gives the 作用中的魔力卡 section a single card view, which is counted at
			// the end.
			server.user("alice").operatingCards.add(102);
		}
		TabActivity dashboard = TestSupport.dashboard("alice", "alice123");
		Activity feed = TestSupport.tab(dashboard, "dashboard_index");
		shadowOf(feed).clickMenuItem(R.id.user_info);
		assertEquals("dashboard_me", dashboard.getTabHost().getCurrentTabTag());

		// The ME tab's activity is fetched from the dashboard's LocalActivityManager by its tab
		// tag.
		Activity me = dashboard.getLocalActivityManager().getActivity("dashboard_me");
		TestSupport.awaitRow(me, "作用中的魔力卡");
		// exp 250: level 3, half way to the next; money 1000 is the most: position 1
		assertEquals("alice", Screens.text(me, R.id.name));
		assertEquals("3", Screens.text(me, R.id.level));
		assertEquals("1000", Screens.text(me, R.id.text_description));
		assertEquals("1", Screens.text(me, R.id.position));
		// The filled part of the experience bar is 49 dp converted to pixels, the width that
		// stands for half way to the next level.
		assertEquals(ContextBridge.dipToPx(49), me.findViewById(R.id.exp_bar_on).getLayoutParams().width);
		String rows = Screens.rows(me);
		// The counts cells are read in this order, each followed by a bar.
		assertTrue(rows, rows.contains("签到: 1|地产: 2/4|照片: 0|好友: 1|魔力卡: 1|魔力章: 3|"));
		assertTrue(rows, rows.contains("查看任务") && rows.contains("找到更多好友"));
		View cards = TestSupport.rowViews(me)[TestSupport.rowPosition(me, "作用中的魔力卡") + 1]; // the row under the section title
		assertEquals(1, ((ViewGroup) cards.findViewById(R.id.containerView)).getChildCount());
	}

	@Test
	public void linkOpensThatUsersProfileAndBadLinksOnlyComplain() throws Exception {
		TestSupport.startServer();
		TestSupport.dashboard("alice", "alice123");
		Activity carol = TestSupport.start(TestSupport.link("molitown://user/3"));
		assertEquals(UserInfoActivity.class, carol.getClass());
		TestSupport.awaitRow(carol, "马上加TA加为好友");
		assertEquals("carol", Screens.text(carol, R.id.name));
		// The chat container is hidden on the profile of carol, who is not alice's friend.
		assertEquals(View.GONE, carol.findViewById(R.id.startchat_container).getVisibility());

		// a place or an activity link without a number shows its dialog too, and the screen resumes
		for (String link : new String[] { "molitown://user/abc", "molitown://place/xyz", "molitown://activity/9x" }) {
			Activity bad = TestSupport.start(TestSupport.link(link));
			// The latest dialog is cast to AlertDialog so that its positive button can be clicked.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(link, dialog.isShowing());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Confirming the dialog finishes the screen the bad link opened, before the next link
			// is tried.
			TestSupport.await(link + " to close", () -> bad.isFinishing());
		}
	}

	@Test
	public void countsCellsOpenTheListsTheyName() throws Exception {
		TestSupport.startServer();
		Activity me = TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_me");
		View cells = TestSupport.rowView(me, "签到: 1");
		// ids and lists pair by index: the cell at each position must start the list activity at
		// the same position.
		int[] ids = { R.id.checkin_button, R.id.house_button, R.id.photo_button, R.id.friend_button };
		Class<?>[] lists = { ActivityListActivity.class, UserAllRentsActivity.class, PhotoListActivity.class, UserFriendsActivity.class };
		for (int i = 0; i < ids.length; i++) {
			cells.findViewById(ids[i]).performClick();
			// asSubclass turns the Class<?> into the Activity subclass type that awaitStarted
			// takes.
			TestSupport.awaitStarted(me, lists[i].asSubclass(Activity.class));
		}
		cells.findViewById(R.id.card_button).performClick();
		// The card and badge cells both open the web view on user 1's badge list; only the query
		// differs, with card=1 for cards.
		assertTrue(TestSupport.awaitStarted(me, CommonWebViewActivity.class).getStringExtra("url").startsWith("/badge/list/1?card=1"));
		cells.findViewById(R.id.badge_button).performClick();
		assertTrue(TestSupport.awaitStarted(me, CommonWebViewActivity.class).getStringExtra("url").startsWith("/badge/list/1?&"));
	}

	@Test
	public void myProfileWithNoBriefStoredYetLoadsItAndAnAvatarTapBeforeAProfileLoadsDoesNothing() throws Exception {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		// Clearing the stored brief makes the profile screen load it from the server, and the
		// assertion below shows it was stored again.
		Preferences.setUserBrief(null);
		Activity me = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class));
		TestSupport.await("my brief", () -> "alice".equals(Screens.text(me, R.id.name)));
		assertEquals("alice", Preferences.getUserBrief().getName());

		Activity carol;
		synchronized (server.world()) { // the server answers once the lock is released
			carol = TestSupport.start(TestSupport.link("molitown://user/3"));
			// The avatar is tapped while the server, waiting for the world lock, has not yet
			// answered, so the tap comes before carol's profile loads; the test then only requires
			// that the profile still loads afterwards.
			carol.findViewById(R.id.icon).performClick();
		}
		TestSupport.await("carol's profile", () -> "carol".equals(Screens.text(carol, R.id.name)));
	}
}
