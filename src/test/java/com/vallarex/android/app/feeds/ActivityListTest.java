/*
 * Robolectric tests of ActivityListActivity opened two ways: from the check-in cell on alice's ME
 * tab and from a place's check-in count. Each test checks the two header buttons, and that
 * first-page rows start the place or user screen with the right serialized summary. It then
 * switches to the second header tab and checks that its activity rows open the detail screen. The
 * last test drives the list's lifecycle by hand to check that destroying it empties its adapter.
 */
package com.vallarex.android.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Footprints, check-ins and activities of a user or a place, with rows to the place, user, activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListTest {

	@Test
	public void profileCheckinCellOpensFootprintsAndActivities() throws Exception {
		TestSupport.startServer();
		Activity me = TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_me");
		TestSupport.rowView(me, "签到: 1").findViewById(R.id.checkin_button).performClick();
		Activity list = TestSupport.awaitNext(me, ActivityListActivity.class);
		// TestSupport.texts joins the header's texts, each followed by a bar, so "足迹|动态|" means
		// exactly these two buttons in this order.
		assertEquals("足迹|动态|", TestSupport.texts(list.findViewById(R.id.myheaderbutton)));
		TestSupport.tapRow(list, "人民广场咖啡馆");
		Intent place = TestSupport.awaitStarted(list, PlaceActivity.class);
		// The row passes the place's PlaceSummary in the "placeinfo" extra, here place 1.
		assertEquals(1, ((PlaceSummary) place.getSerializableExtra("placeinfo")).getId());
		assertEquals("alice 的足迹", ((TextView) list.findViewById(R.id.navigationBar_ownerName)).getText().toString());

		Screens.tapHeaderTab(list, 1);
		TestSupport.awaitRow(list, "添加了地点：|新天地|");
		assertFalse(Screens.rows(list).contains("拿铁很好喝")); // bob's
		TestSupport.tapRow(list, "“咖啡不错”");
		TestSupport.awaitStarted(list, ActivityDetailActivity.class);
	}

	@Test
	public void placeCheckinCountOpensItsCheckinsAndActivities() throws Exception {
		TestSupport.startServer();
		TestSupport.dashboard("alice", "alice123");
		// The place screen is opened through its link, an intent built by TestSupport.link, rather
		// than from a list row.
		Activity place = TestSupport.start(TestSupport.link("molitown://place/1"));
		TextView count = (TextView) place.findViewById(R.id.checkinCount);
		// The count view becomes visible only once the place has loaded, so its text is read after
		// that.
		TestSupport.await("the check-in count", () -> count.getVisibility() == View.VISIBLE);
		assertEquals("1", count.getText().toString());
		count.performClick();
		Activity list = TestSupport.awaitNext(place, ActivityListActivity.class);
		assertEquals("签到|动态|", TestSupport.texts(list.findViewById(R.id.myheaderbutton)));
		TestSupport.tapRow(list, "alice");
		Intent user = TestSupport.awaitStarted(list, UserInfoActivity.class);
		assertEquals(1, ((UserSummary) user.getSerializableExtra("user")).getId());

		Screens.tapHeaderTab(list, 1);
		TestSupport.awaitRow(list, "“拿铁很好喝”");
		assertTrue(Screens.rows(list).contains("“咖啡不错”"));
		TestSupport.tapRow(list, "“拿铁很好喝”");
		TestSupport.awaitStarted(list, ActivityDetailActivity.class);
	}

	@Test
	public void closingTheListReleasesItsRows() throws Exception {
		TestSupport.startServer();
		Activity me = TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_me");
		TestSupport.rowView(me, "签到: 1").findViewById(R.id.checkin_button).performClick();
		// Building the activity from the started intent through an ActivityController gives the
		// test direct control over pause, stop and destroy.
		ActivityController<ActivityListActivity> list = Robolectric.buildActivity(ActivityListActivity.class,
				TestSupport.awaitStarted(me, ActivityListActivity.class)).setup();
		TestSupport.awaitRow(list.get(), "人民广场咖啡馆");
		// The adapter is kept so it can still be checked after the activity is gone.
		ListAdapter rows = list.get().getListView().getAdapter();
		list.pause().stop().destroy();
		// Before destroy the adapter held at least the 人民广场咖啡馆 row; afterwards it must report zero
		// rows.
		assertEquals(0, rows.getCount());
	}
}
