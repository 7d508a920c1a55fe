package com.vallarex.android.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The feed tab: the recent feed, the nearby feed, the full-screen hint of an empty feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedTabTest {

	@Test
	public void recentFeedThenNearbyFeedOnTheSecondHeaderButton() throws Exception {
		TestSupport.startServer();
		TabActivity dashboard = Screens.dashboard("alice", "alice123");
		Activity feed = Screens.tab(dashboard, "dashboard_index");
		// alice's own and her friend bob's activities; not dave's, who is no friend
		Screens.awaitRow(feed, "“咖啡不错”");
		assertTrue(Screens.rows(feed).contains("“拿铁很好喝”"));
		assertFalse(Screens.rows(feed).contains("来福士广场"));

		header(feed).getChildAt(2).performClick();
		// nearby: anyone's activities at places close by, dave's tag on 来福士广场 too
		Screens.awaitRow(feed, "来福士广场");
		assertTrue(Screens.rows(feed).contains("购置了|人民公园|"));
	}

	@Test
	public void emptyFeedShowsTheHintWithItsButtons() throws Exception {
		StandInServer server = TestSupport.startServer();
		synchronized (server.world()) {
			server.world().activities.clear(); // dave has no friends: with no activity his feed is empty
		}
		TabActivity dashboard = Screens.dashboard("dave", "dave1234");
		Activity feed = Screens.tab(dashboard, "dashboard_index");
		View hint = feed.findViewById(R.id.frame);
		TestSupport.await("the hint", () -> hint.isShown());
		assertEquals(View.GONE, feed.findViewById(android.R.id.list).getVisibility());
		assertTrue(Screens.texts(hint).contains("赶快去邀请更多好友"));
		assertEquals(View.GONE, feed.findViewById(R.id.button_chatnow).getVisibility());

		feed.findViewById(R.id.button_addfriend).performClick();
		assertTrue(Screens.started(feed).getStringExtra("url").startsWith("/user_import"));
		feed.findViewById(R.id.button_checkinnow).performClick();
		assertEquals("dashboard_checkin", dashboard.getTabHost().getCurrentTabTag());
	}

	private static ViewGroup header(Activity feed) {
		return (ViewGroup) feed.findViewById(R.id.myheaderbutton);
	}
}
