package com.vallarex.android.app.rents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.DashboardAllRentsActivity;
import com.vallarex.android.app.activity.GameResultActivity;
import com.vallarex.android.app.activity.PlaceActivity;
import com.vallarex.android.app.activity.UserAllRentsActivity;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.common.data.PlaceSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** One user's places (UserAllRentsActivity) as a user row of the rents tab and the profile's estates cell open them. */
@RunWith(RobolectricTestRunner.class)
public class UserRentsTest {

	@Test
	public void collectingFromMyRowTakesTheRentAndTheRowLeaves() throws Exception {
		StandInServer server = TestSupport.startServer();
		DashboardAllRentsActivity rents = alicesRentsTab();
		// In the unchanged world, one of alice's places has rent due, so the summary row counts
		// one.
		TestSupport.tapRow(rents, "1 个地产可收租");
		UserAllRentsActivity mine = TestSupport.awaitNext(rents, UserAllRentsActivity.class);

		TestSupport.tapRow(mine, "可收租");
		TestSupport.await("the reward toast", () -> ShadowToast.getTextOfLatestToast().startsWith("收租成功"));
		assertEquals("收租成功。获得30魔力币和5经验。", ShadowToast.getTextOfLatestToast());
		assertTrue(((AnimationDrawable) ((ImageView) mine.findViewById(R.id.animator1)).getDrawable()).isRunning());
		// The collected place leaves the list, while her other place, 新天地, stays.
		TestSupport.await("the collected row to leave", () -> !TestSupport.hasRow(mine, "人民广场咖啡馆"));
		assertTrue(TestSupport.hasRow(mine, "新天地"));
		// 1030 is 1000 plus the 30 collected, and the collected place, place 1, has no rent due
		// left.
		assertEquals(1030, server.user("alice").money);
		assertEquals(0, server.place(1).rentDue);
	}

	@Test
	public void cleaningFromAFriendsRowInTheCleanList() throws Exception {
		StandInServer server = TestSupport.startServer();
		DashboardAllRentsActivity rents = alicesRentsTab();
		TestSupport.awaitRow(rents, "bob");
		// Waiting for bob's row first makes sure the list has loaded before the header button
		// switches it to the cleaning list.
		TestSupport.tapText(rents.getHeaderButton(), "打扫");
		TestSupport.awaitRow(rents, "需要打扫");
		TestSupport.tapRow(rents, "bob");
		UserAllRentsActivity bobs = TestSupport.awaitNext(rents, UserAllRentsActivity.class);

		TestSupport.tapRow(bobs, "南京路小笼包");
		TestSupport.await("the reward toast", () -> ShadowToast.getTextOfLatestToast().startsWith("打扫成功"));
		assertEquals("打扫成功。获得5魔力币和5经验。", ShadowToast.getTextOfLatestToast());
		assertTrue(((AnimationDrawable) ((ImageView) bobs.findViewById(R.id.animator2)).getDrawable()).isRunning());
		TestSupport.await("the cleaned row to leave", () -> !TestSupport.hasRow(bobs, "南京路小笼包"));
		// Place 2, shown as 南京路小笼包, reaches cleanliness 3, as when it is cleaned from its own
		// place screen.
		assertEquals(3, server.place(2).cleanliness);
	}

	@Test
	public void aLevelUpShowsTheGameResultAndTheListStaysUsable() throws Exception {
		StandInServer server = TestSupport.startServer();
		synchronized (server.world()) {
			// With exp at 299, collecting's 5 experience crosses into level 4, and rent due on
			// place 7 makes a second place collectable, so the summary row counts two.
			server.user("alice").exp = 299;
			server.place(7).rentDue = 8;
		}
		DashboardAllRentsActivity rents = alicesRentsTab();
		TestSupport.tapRow(rents, "2 个地产可收租");
		UserAllRentsActivity mine = TestSupport.awaitNext(rents, UserAllRentsActivity.class);

		TestSupport.tapRow(mine, "人民广场咖啡馆");
		// The level-up opens GameResultActivity with the level message.
		GameResultActivity result = TestSupport.awaitNext(mine, GameResultActivity.class);
		assertEquals("恭喜你升到了 4 级!", ((TextView) result.findViewById(R.id.levelup_message)).getText().toString());
		result.findViewById(R.id.button_close).performClick();
		// After backTo stands in for the return from the result screen, the list must still take
		// taps: the second collection clears place 7's rent.
		Screen.backTo(mine);

		TestSupport.tapRow(mine, "新天地");
		TestSupport.await("the reward toast", () -> ShadowToast.getTextOfLatestToast().startsWith("收租成功"));
		assertEquals(0, server.place(7).rentDue);
	}

	@Test
	public void theEstatesCellListsMyPlacesToBrowse() throws Exception {
		StandInServer server = TestSupport.startServer();
		UserInfoActivity profile = (UserInfoActivity) TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_me");
		// The estates cell reads 2/4, matching the header row below: 2 places and 4 certificates.
		TestSupport.tapText(profile, "地产: 2/4");
		UserAllRentsActivity mine = TestSupport.awaitNext(profile, UserAllRentsActivity.class);

		TestSupport.awaitRow(mine, "共有2处地产（地产认购证数: 4）");
		assertTrue(TestSupport.hasRow(mine, "欢迎来喝咖啡"));
		TestSupport.tapRow(mine, "新天地");
		Intent place = TestSupport.awaitStarted(mine, PlaceActivity.class);
		// The place screen receives the tapped place's summary as the serialized placeinfo extra,
		// carrying place 7's id.
		assertEquals(server.place(7).id, ((PlaceSummary) place.getSerializableExtra("placeinfo")).getId());
	}

	/** Signs alice in and opens the dashboard's rents tab. */
	private static DashboardAllRentsActivity alicesRentsTab() throws Exception {
		return (DashboardAllRentsActivity) TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_get_money");
	}
}
