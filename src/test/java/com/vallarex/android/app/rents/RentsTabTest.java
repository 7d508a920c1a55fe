package com.vallarex.android.app.rents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.DashboardAllRentsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.World;

/** The rents tab of the dashboard (DashboardAllRentsActivity). */
@RunWith(RobolectricTestRunner.class)
public class RentsTabTest {

	@Test
	public void myPlacesAndFriendsByDistanceInBothModesAndTheRichMenRow() throws Exception {
		StandInServer server = TestSupport.startServer();
		World.Place here = server.place(1);
		synchronized (server.world()) {
			// carol becomes alice's friend, last seen at 静安寺 (some 2.5 km away), with rent due
			World.User alice = server.user("alice"), carol = server.user("carol");
			alice.friends.add(carol.id);
			carol.friends.add(alice.id);
			carol.lastPlaceId = 6;
			server.place(5).rentDue = 10;
		}
		TestSupport.signIn("alice", "alice123");
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(here.lat);
		fix.setLongitude(here.lng);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);

		DashboardAllRentsActivity rents = (DashboardAllRentsActivity) Screen.dashboardTab("dashboard_get_money");
		TestSupport.await("the rents", () -> Screen.hasRow(rents, "富豪榜"));
		assertInOrder(rents, "我的地产", "1 个地产可收租", "1公里内的好友", "bob", "20公里内的好友", "carol", "富豪榜");
		assertTrue(Screen.hasRow(rents, "1 个地产可以偷租"));

		Screen.tapText(rents.getHeaderButton(), "打扫");
		TestSupport.await("the clean counts", () -> Screen.hasRow(rents, "需要打扫"));
		assertInOrder(rents, "我的地产", "1 个地产需要打扫", "1公里内的好友", "bob", "富豪榜");
		assertFalse(Screen.hasRow(rents, "carol"));

		Screen.tapRow(rents, "富翁");
		Intent web = shadowOf(rents).getNextStartedActivity();
		assertEquals(CommonWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").startsWith("/leaderboard/top?"));
	}

	private static void assertInOrder(DashboardAllRentsActivity rents, String... texts) {
		int last = -1;
		for (String text : texts) {
			int position = Screen.position(rents, text);
			assertTrue(text + " after row " + last, position > last);
			last = position;
		}
	}
}
