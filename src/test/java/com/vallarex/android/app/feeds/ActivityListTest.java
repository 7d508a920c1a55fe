package com.vallarex.android.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.ActivityDetailActivity;
import com.vallarex.android.app.activity.ActivityListActivity;
import com.vallarex.android.app.activity.PlaceActivity;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.data.UserSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Footprints, check-ins and activities of a user or a place, with rows to the place, user, activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListTest {

	@Test
	public void profileCheckinCellOpensFootprintsAndActivities() throws Exception {
		TestSupport.startServer();
		Activity me = Screens.tab(Screens.dashboard("alice", "alice123"), "dashboard_me");
		Screens.rowView(me, "签到: 1").findViewById(R.id.checkin_button).performClick();
		Activity list = Screens.open(me);
		assertEquals(ActivityListActivity.class, list.getClass());
		assertEquals("足迹|动态|", Screens.texts(list.findViewById(R.id.myheaderbutton)));
		Screens.tapRow(list, "人民广场咖啡馆");
		Intent place = Screens.started(list);
		assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
		assertEquals(1, ((PlaceSummary) place.getSerializableExtra("placeinfo")).getId());
		assertEquals("alice 的足迹", ((TextView) list.findViewById(R.id.navigationBar_ownerName)).getText().toString());

		tab(list, 1);
		Screens.awaitRow(list, "添加了地点：|新天地|");
		assertFalse(Screens.rows(list).contains("拿铁很好喝")); // bob's
		Screens.tapRow(list, "“咖啡不错”");
		assertEquals(ActivityDetailActivity.class.getName(), Screens.started(list).getComponent().getClassName());
	}

	@Test
	public void placeCheckinCountOpensItsCheckinsAndActivities() throws Exception {
		TestSupport.startServer();
		Screens.dashboard("alice", "alice123");
		Activity place = TestSupport.start(Screens.link("molitown://place/1"));
		TextView count = (TextView) place.findViewById(R.id.checkinCount);
		TestSupport.await("the check-in count", () -> count.getVisibility() == View.VISIBLE);
		assertEquals("1", count.getText().toString());
		count.performClick();
		Activity list = Screens.open(place);
		assertEquals("签到|动态|", Screens.texts(list.findViewById(R.id.myheaderbutton)));
		Screens.tapRow(list, "alice");
		Intent user = Screens.started(list);
		assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(1, ((UserSummary) user.getSerializableExtra("user")).getId());

		tab(list, 1);
		Screens.awaitRow(list, "“拿铁很好喝”");
		assertTrue(Screens.rows(list).contains("“咖啡不错”"));
		Screens.tapRow(list, "“拿铁很好喝”");
		assertEquals(ActivityDetailActivity.class.getName(), Screens.started(list).getComponent().getClassName());
	}

	/** Taps the header's tab with the given index (a splitter sits between the tabs). */
	private static void tab(Activity list, int index) {
		((ViewGroup) list.findViewById(R.id.myheaderbutton)).getChildAt(index * 2).performClick();
	}
}
