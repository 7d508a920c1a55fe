package com.vallarex.android.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.CommonWebViewActivity;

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
		Activity feed = TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_index");
		// alice's own and her friend bob's activities; not dave's, who is no friend
		TestSupport.awaitRow(feed, "“咖啡不错”");
		assertTrue(Screens.rows(feed).contains("“拿铁很好喝”"));
		assertFalse(Screens.rows(feed).contains("来福士广场"));

		Screens.tapHeaderTab(feed, 1);
		// nearby: anyone's activities at places close by, dave's tag on 来福士广场 too
		TestSupport.awaitRow(feed, "来福士广场");
		assertTrue(Screens.rows(feed).contains("购置了|人民公园|"));
	}

	@Test
	public void emptyFeedShowsTheHintWithItsButtons() throws Exception {
		StandInServer server = TestSupport.startServer();
		synchronized (server.world()) {
			server.world().activities.clear(); // dave has no friends: with no activity his feed is empty
		}
		TabActivity dashboard = TestSupport.dashboard("dave", "dave1234");
		Activity feed = TestSupport.tab(dashboard, "dashboard_index");
		View hint = feed.findViewById(R.id.frame);
		TestSupport.await("the hint", () -> hint.isShown());
		assertEquals(View.GONE, feed.findViewById(android.R.id.list).getVisibility());
		assertTrue(TestSupport.texts(hint).contains("赶快去邀请更多好友"));
		assertEquals(View.GONE, feed.findViewById(R.id.button_chatnow).getVisibility());

		feed.findViewById(R.id.button_addfriend).performClick();
		assertTrue(TestSupport.awaitStarted(feed, CommonWebViewActivity.class).getStringExtra("url").startsWith("/user_import"));
		feed.findViewById(R.id.button_checkinnow).performClick();
		assertEquals("dashboard_checkin", dashboard.getTabHost().getCurrentTabTag());
	}
}
