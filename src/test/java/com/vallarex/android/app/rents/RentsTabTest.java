/*
 * Checks the dashboard's rents tab: which section headings and user rows it lists and in what
 * order, how its header button switches it to the cleaning list, and where the rich-men row leads.
 * The first test changes the world under its lock, then signs in and gives a location fix, because
 * the friend rows are grouped by distance from that fix. The second test drives CommonListAdapter
 * directly to check how a reused row view handles an item's icon.
 */
package com.vallarex.android.app.rents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.DashboardAllRentsActivity;
import com.vallarex.android.app.adapter.CommonListAdapter;
import com.vallarex.android.app.adapter.CommonListAdapter.CommonListItemData;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.World;

/** The rents tab of the dashboard (DashboardAllRentsActivity). */
@RunWith(RobolectricTestRunner.class)
public class RentsTabTest {

	@Test
	public void myPlacesAndFriendsByDistanceInBothModesAndTheRichMenRow() throws Exception {
		StandInServer server = TestSupport.startServer();
		World.Place here = server.place(1);
		// The world is changed while holding its monitor, and these are the same objects the
		// server answers the app's requests from.
		synchronized (server.world()) {
			// carol becomes alice's friend, last seen at 静安寺 (some 2.5 km away), with rent due
			World.User alice = server.user("alice"), carol = server.user("carol");
			alice.friends.add(carol.id);
			carol.friends.add(alice.id);
			carol.lastPlaceId = 6;
			server.place(5).rentDue = 10;
		}
		TestSupport.signIn("alice", "alice123");
		// The fix at place 1 is the point distances are measured from: bob falls in the 1 km group
		// and carol, at place 6, in the 20 km group.
		TestSupport.giveFix(here.lat, here.lng);

		DashboardAllRentsActivity rents = (DashboardAllRentsActivity) TestSupport.tab(TestSupport.dashboard(), "dashboard_get_money");
		TestSupport.awaitRow(rents, "富豪榜");
		assertInOrder(rents, "我的地产", "1 个地产可收租", "1公里内的好友", "bob", "20公里内的好友", "carol", "富豪榜");
		// The steal summary row must be present, but its position is not checked.
		assertTrue(TestSupport.hasRow(rents, "1 个地产可以偷租"));

		TestSupport.tapText(rents.getHeaderButton(), "打扫");
		TestSupport.awaitRow(rents, "需要打扫");
		// In cleaning mode bob stays listed, while carol, the friend in the 20 km group, is not
		// listed.
		assertInOrder(rents, "我的地产", "1 个地产需要打扫", "1公里内的好友", "bob", "富豪榜");
		assertFalse(TestSupport.hasRow(rents, "carol"));

		TestSupport.tapRow(rents, "富翁");
		Intent web = TestSupport.awaitStarted(rents, CommonWebViewActivity.class);
		assertTrue(web.getStringExtra("url").startsWith("/leaderboard/top?"));
	}

	/**
	 * Fails unless each text's row comes strictly after the row of the text before it. last starts
	 * at -1 so the first text may sit at row 0.
	 */
	private static void assertInOrder(DashboardAllRentsActivity rents, String... texts) {
		int last = -1;
		for (String text : texts) {
			int position = TestSupport.rowPosition(rents, text);
			assertTrue(text + " after row " + last, position > last);
			last = position;
		}
	}

	@Test
	public void aRecycledRowOfAnItemWithoutIconShowsTheIconOfTheNextItem() throws Exception {
		TestSupport.startServer();
		DashboardAllRentsActivity rents = (DashboardAllRentsActivity) TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_get_money");
		CommonListItemData plain = new CommonListItemData(), withIcon = new CommonListItemData();
		withIcon.IconResId = R.drawable.icon_place_collectable;
		CommonListAdapter adapter = new CommonListAdapter(rents, Arrays.asList(plain, withIcon));
		View row = adapter.getView(0, null, rents.getListView());
		assertEquals(View.GONE, row.findViewById(R.id.icon).getVisibility());
		// The row built for plain has its icon gone. Passing that same view back as the convert
		// view for withIcon must make the icon visible again, so an adapter that only ever hides
		// the icon fails here.
		assertEquals(View.VISIBLE, adapter.getView(1, row, rents.getListView()).findViewById(R.id.icon).getVisibility());
	}
}
