/*
 * Robolectric tests of the activity detail screen reached from alice's feed. detailOf signs in,
 * taps a feed row and waits for the detail's no-replies row. Each test then likes or replies
 * through the row button, the menu or the input box, and checks both the screen and the server
 * world. The world is read under its own lock because the server thread changes it while the app
 * talks to it. The last test seeds 25 replies, reopens the detail with the scroll-to-bottom
 * action, and lays the list out at a fixed size to check where it scrolled.
 */
package com.vallarex.android.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.ActivityDetailActivity;
import com.vallarex.android.common.data.ActivitySummary;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.World;

/** One activity with its likes and replies: like and reply from its screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetailTest {

	@Test
	public void feedRowOpensTheActivityWhereLikeButtonAndReplyPost() throws Exception {
		StandInServer server = TestSupport.startServer();
		Activity detail = detailOf("“拿铁很好喝”");
		// Nobody has liked this activity yet, so the likers section is absent until the like
		// button is tapped.
		assertFalse(Screens.rows(detail).contains("顶过的人们"));

		TestSupport.rowView(detail, "“拿铁很好喝”").findViewById(R.id.likeButton).performClick();
		TestSupport.awaitRow(detail, "顶过的人们");
		assertEquals("你顶了这条动态", ShadowToast.getTextOfLatestToast());

		((EditText) detail.findViewById(R.id.inputBox)).setText("我也觉得");
		detail.findViewById(R.id.sendButton).performClick();
		TestSupport.awaitRow(detail, "我也觉得");
		// A sent reply is expected to empty the input box.
		assertEquals("", ((EditText) detail.findViewById(R.id.inputBox)).getText().toString());
		// activity() matches the stored result text, which lacks the quotation marks the feed rows
		// put around it.
		World.Activity latte = activity(server, "拿铁很好喝");
		synchronized (server.world()) {
			assertEquals(1, latte.likes.size());
			assertEquals("我也觉得", latte.comments.get(0).content);
		}
	}

	@Test
	public void menuLikesAndFocusesTheReplyBoxWhichSendsNoEmptyReply() throws Exception {
		StandInServer server = TestSupport.startServer();
		Activity detail = detailOf("“排队的人好多”");

		shadowOf(detail).clickMenuItem(R.id.add_like);
		TestSupport.awaitRow(detail, "顶过的人们");

		shadowOf(detail).clickMenuItem(R.id.add_comment);
		EditText input = (EditText) detail.findViewById(R.id.inputBox);
		// With the reply box focused but still empty, the send button stays disabled, and the
		// world below confirms no comment was posted.
		assertTrue(input.hasFocus());
		assertFalse(detail.findViewById(R.id.sendButton).isEnabled());
		synchronized (server.world()) {
			World.Activity queue = activity(server, "排队的人好多");
			assertEquals(1, queue.likes.size());
			assertEquals(0, queue.comments.size());
		}
	}

	/** Signs alice in and opens the activity of her feed's row with the text, once it shows its replies. */
	private static Activity detailOf(String row) throws Exception {
		Activity feed = TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_index");
		TestSupport.tapRow(feed, row);
		Activity detail = TestSupport.awaitNext(feed, ActivityDetailActivity.class);
		// Waiting for the no-replies row makes sure the replies request has finished before the
		// test acts on the screen.
		TestSupport.awaitRow(detail, "还没有人回复过哦");
		return detail;
	}

	/**
	 * Returns the world activity whose result equals the text, or null when none does; the lock is
	 * reentrant, so callers already holding it can call this.
	 */
	private static World.Activity activity(StandInServer server, String result) {
		synchronized (server.world()) {
			for (World.Activity a : server.world().activities) {
				if (result.equals(a.result)) {
					return a;
				}
			}
		}
		return null;
	}

	@Test
	public void openedToScrollToTheBottomItShowsTheLastReplyOnceTheRepliesLoad() throws Exception {
		StandInServer server = TestSupport.startServer();
		synchronized (server.world()) { // replies enough to fill more than the screen
			for (int i = 0; i < 25; i++) {
				World.Comment reply = new World.Comment();
				reply.userId = server.user("alice").id;
				reply.content = "回复 " + i;
				reply.createdAt = new Date();
				activity(server, "拿铁很好喝").comments.add(reply);
			}
		}
		Activity feed = TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_index");
		TestSupport.tapRow(feed, "“拿铁很好喝”");
		// The first tap is used only to obtain the ActivitySummary the feed put into the detail
		// intent; the detail is then started again through show with the scroll action.
		ActivitySummary row = (ActivitySummary) TestSupport.awaitStarted(feed, ActivityDetailActivity.class).getSerializableExtra("activity");
		ActivityDetailActivity.show(feed, row, ActivityDetailActivity.ACTION_SCROLL_TO_BOTTOM);
		ListView list = TestSupport.awaitNext(feed, ActivityDetailActivity.class).getListView();
		TestSupport.await("the replies", () -> list.getAdapter().getCount() > 2);
		// Measuring and laying out at a fixed 480×800 gives the list real visible positions to
		// check.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Twenty-five replies overflow 800 pixels, so a first visible position above 0 together
		// with the last visible position on the adapter's last index shows the list was scrolled
		// to the bottom.
		assertTrue(list.getFirstVisiblePosition() > 0);
		assertEquals(list.getAdapter().getCount() - 1, list.getLastVisiblePosition());
	}
}
