package com.vallarex.android.app.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.Application;
import com.vallarex.android.common.data.local.MessageFetcher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Receiving private messages: the poller, the message tab's badge and the new-message sound. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceivingTest {

	@Test
	public void newMessagesBadgeTheMessageTabAndPlayTheSound() throws Exception {
		StandInServer server = TestSupport.startServer();
		TabActivity dashboard = TestSupport.dashboard("alice", "alice123");
		final TextView badge = (TextView) dashboard.getTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.tvBadge);

		MessageFetcher.triggerRefresh();
		TestSupport.await("the message badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		MediaPlayer sound = ReflectionHelpers.getField(Application.current, "newMessageSound");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
	}

	@Test
	public void aRefreshAskedByBroadcastLeavesTheMainThreadFreeWhileTheServerIsSlow() throws Exception {
		StandInServer server = TestSupport.startServer();
		// The friendship is two-way, and it is edited under the same world lock that the
		// background thread below holds.
		synchronized (server.world()) {
			server.user("carol").friends.add(server.user("dave").id);
			server.user("dave").friends.add(server.user("carol").id);
		}
		server.sendMessage("dave", "carol", "在吗?");
		TabActivity dashboard = TestSupport.dashboard("carol", "carol123");
		final TextView badge = (TextView) dashboard.getTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.tvBadge);
		MessageFetcher.triggerRefresh();
		TestSupport.await("the message badge", () -> "1".equals(badge.getText().toString()));
		server.sendMessage("dave", "carol", "到了吗?");

		// the server answers nothing while another thread holds its state
		final CountDownLatch held = new CountDownLatch(1), answer = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (server.world()) {
				held.countDown();
				try {
					answer.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		// Waiting here makes sure the lock is taken before the refresh starts; otherwise the fetch
		// could finish at once and the check below would prove nothing.
		held.await();
		MessageFetcher.triggerRefresh();
		// This runs all queued main-thread work while the server is held, and none of it waits for
		// the reply, so the badge still reads 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", badge.getText().toString());

		// Releasing the latch lets the holder leave the lock (it gives up after 5 s anyway), so
		// the pending fetch is answered and the badge moves to 2.
		answer.countDown();
		TestSupport.await("the second message", () -> "2".equals(badge.getText().toString()));
	}
}
