/*
 * Robolectric tests of friendships against the server's world. The first test adds friends with
 * different last places, gives a location fix and checks that the friends list groups them into
 * distance sections in order. The second signs in first as dave and then as alice to request,
 * accept and decline friendship from profiles opened by link. World changes are made and checked
 * under the world's lock. Each action waits for the profile row that its result brings.
 */
package com.vallarex.android.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.UserFriendsActivity;
import com.vallarex.android.app.activity.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.World;

/** Friends: the list by distance, and asking, accepting and declining friendship from a profile. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Test
	public void friendsCellListsFriendsByDistanceAndARowOpensTheProfile() throws Exception {
		StandInServer server = TestSupport.startServer();
		synchronized (server.world()) {
			World.User alice = server.user("alice"), carol = server.user("carol"), dave = server.user("dave");
			alice.friends.add(carol.id);
			carol.friends.add(alice.id);
			carol.lastPlaceId = 6; // 静安寺, a few km away; bob was last at 南京路小笼包, close by
			alice.friends.add(dave.id);
			dave.friends.add(alice.id); // never checked in: no distance
		}
		// This fix is the point from which each friend's distance to their last place is measured.
		TestSupport.giveFix(31.2350, 121.4750);
		Activity me = TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_me");
		TestSupport.rowView(me, "好友: 3").findViewById(R.id.friend_button).performClick();
		Activity friends = TestSupport.awaitNext(me, UserFriendsActivity.class);
		TestSupport.awaitRow(friends, "dave");
		String rows = Screens.rows(friends);
		// The pattern requires the three sections in order, each followed by its friend's row: bob
		// within 1 km, carol within 20 km, and dave, who has no last place, under 其他; (?s) lets
		// the final .* run over the remaining lines.
		assertTrue(rows, rows.matches("(?s)1公里内\\|\n[^\n]*bob[^\n]*\n20公里内\\|\n[^\n]*carol[^\n]*\n其他\\|\n[^\n]*dave.*"));

		TestSupport.tapRow(friends, "bob");
		Activity bob = TestSupport.awaitNext(friends, UserInfoActivity.class);
		TestSupport.awaitRow(bob, "发私信");
		assertEquals("bob", ((TextView) bob.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void addFriendThenTheOtherAcceptsAndAThirdIsDeclined() throws Exception {
		StandInServer server = TestSupport.startServer();
		// The users are fetched once and kept, and their fields are read later under the world
		// lock as the server changes them.
		World.User alice = server.user("alice"), dave = server.user("dave");
		TestSupport.dashboard("dave", "dave1234");
		Activity profile = profileOf(alice);
		TestSupport.tapRow(profile, "马上加TA加为好友");
		TestSupport.awaitRow(profile, "已申请成为好友");
		synchronized (server.world()) {
			// The request is recorded on the requester's side: dave's requested set holds alice's
			// id.
			assertTrue(dave.requested.contains(alice.id));
		}

		// Signing in again switches the app to alice on the same server, so dave's request is
		// still pending.
		TestSupport.dashboard("alice", "alice123");
		profile = profileOf(dave);
		TestSupport.awaitRow(profile, "dave想成为你的好友");
		TestSupport.tapRow(profile, "同意好友请求");
		TestSupport.awaitRow(profile, "发私信");
		assertEquals("已接受TA的好友请求", ShadowToast.getTextOfLatestToast());
		assertFalse(Screens.rows(profile).contains("想成为你的好友"));
		synchronized (server.world()) {
			assertTrue(alice.friends.contains(dave.id));
			// A request from carol is put straight into the world, so the decline path is tested
			// without signing in as carol.
			server.user("carol").requested.add(alice.id);
		}

		profile = profileOf(server.user("carol"));
		TestSupport.tapRow(profile, "忽略好友请求");
		TestSupport.awaitRow(profile, "马上加TA加为好友");
		assertEquals("已忽略TA的好友请求", ShadowToast.getTextOfLatestToast());
		synchronized (server.world()) {
			assertFalse(server.user("carol").requested.contains(alice.id));
			assertFalse(alice.friends.contains(server.user("carol").id));
		}
	}

	/** Another user's profile, opened by its link as the web pages (friend requests, ...) give it. */
	private static Activity profileOf(World.User user) throws Exception {
		Activity profile = TestSupport.start(TestSupport.link("molitown://user/" + user.id));
		// The 使用魔力卡 row is awaited as the sign that the profile's content has loaded.
		TestSupport.awaitRow(profile, "使用魔力卡");
		return profile;
	}
}
