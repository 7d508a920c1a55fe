package com.vallarex.android.app.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.AddVenueActivity;
import com.vallarex.android.app.activity.DashboardCheckinActivity;
import com.vallarex.android.app.activity.PlaceActivity;
import com.vallarex.android.app.adapter.CommonListAdapter;
import com.vallarex.android.app.adapter.EmptyListViewAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.common.data.Action;
import com.vallarex.android.common.data.PlaceSummary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.World;

/** The check-in tab: places near the fix, narrowed by category and search; adding a venue. */
@RunWith(RobolectricTestRunner.class)
public class PlaceBrowseTest {
	/**
	 * Holds the server started by the latest openCheckinTab call; the add-venue test reads the new
	 * place from it.
	 */
	private static StandInServer server;

	@Test
	public void checkinTabListsSectionsAndNarrowsByCategoryAndSearch() throws Exception {
		DashboardCheckinActivity checkin = openCheckinTab();
		ListView list = checkin.getListView();
		SeparatedListAdapter sections = (SeparatedListAdapter) list.getAdapter();
		// The list is four section titles, each followed by its places, then the not-found prompt
		// and one last item that rows renders through String.valueOf as null.
		assertEquals(Arrays.asList("我的地产", "人民广场咖啡馆", "新天地", "好友的地产", "南京路小笼包", "还没有主人的地点",
				"人民广场地铁站", "来福士广场", "外滩", "静安寺", "其他人的地产", "人民公园", "找不到你想签到的地点？", "null"),
				rows(sections));
		// Section 4 holds the add-place entry; the left text of its first item starts with a
		// space.
		assertEquals(" 添加地点", ((CommonListAdapter) sections.getSection(4)).getListItemData(0).LeftMainText);

		Gallery gallery = (Gallery) checkin.findViewById(R.id.galleryCtrl);
		// Selecting in the gallery only schedules the category change, so settle must pass the
		// debounce before the list reloads.
		gallery.setSelection(2); // 餐饮
		settle();
		TestSupport.await("the dining places", () -> places(list).equals(Arrays.asList("人民广场咖啡馆", "南京路小笼包")));

		shadowOf(checkin).clickMenuItem(R.id.search);
		settle();
		assertEquals(View.VISIBLE, checkin.findViewById(R.id.searchContainer).getVisibility());
		((EditText) checkin.findViewById(R.id.search_venue)).setText("外滩");
		checkin.findViewById(R.id.searchVenueButton).performClick();
		// A search replaces the whole list with its results, so only 外滩 remains.
		TestSupport.await("the search result", () -> places(list).equals(Arrays.asList("外滩")));
	}

	@Test
	public void emptyBrowseAndSearchOfferAddPlaceAndSearchAgain() throws Exception {
		DashboardCheckinActivity checkin = openCheckinTab();
		ListView list = checkin.getListView();
		((Gallery) checkin.findViewById(R.id.galleryCtrl)).setSelection(5); // 服务: no places
		settle();
		TestSupport.await("the empty browse", () -> list.getAdapter() instanceof EmptyListViewAdapter && list.getChildCount() > 0);
		// The first child of the empty adapter's row is a layout whose first child is the add
		// button.
		Button add = (Button) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		assertEquals(checkin.getString(R.string.browse_no_results_msg), add.getText().toString());
		add.performClick();
		// awaitStarted only checks that AddVenueActivity was asked to start, so the search below
		// still runs on the check-in screen.
		TestSupport.awaitStarted(checkin, AddVenueActivity.class);

		shadowOf(checkin).clickMenuItem(R.id.search);
		settle();
		EditText field = (EditText) checkin.findViewById(R.id.search_venue);
		field.setText("火星基地");
		checkin.findViewById(R.id.searchVenueButton).performClick();
		// The re-search button appearing marks the empty-search view; the add button next to it
		// quotes the query in its text.
		TestSupport.await("the empty search", () -> list.findViewById(R.id.reSearchBtn) != null);
		Button addSearched = (Button) list.findViewById(R.id.addAvaueBtn);
		assertEquals("没有找到“火星基地”，点这里添加这个地点", addSearched.getText().toString());
		addSearched.performClick();
		TestSupport.awaitStarted(checkin, AddVenueActivity.class);
		list.findViewById(R.id.reSearchBtn).performClick();
		// Tapping re-search clears the query field.
		assertEquals("", field.getText().toString());
	}

	@Test
	public void addVenueFillsCityChoosesNestedCategoryAndOpensTheNewPlace() throws Exception {
		DashboardCheckinActivity checkin = openCheckinTab();
		// The list's last row leads to AddVenueActivity.
		TestSupport.tapRowAt(checkin.getListView(), checkin.getListView().getCount() - 1);
		Activity venue = TestSupport.awaitNext(checkin, AddVenueActivity.class);
		EditText city = (EditText) venue.findViewById(R.id.cityEditText);
		Button choose = (Button) venue.findViewById(R.id.chooseCategoryButton);
		// The test waits until the city field is filled and the choose button is enabled, because
		// both are set asynchronously.
		TestSupport.await("the regions and categories", () -> city.length() > 0 && choose.isEnabled());
		assertEquals("黄浦区", city.getText().toString());

		Button add = (Button) venue.findViewById(R.id.addVenueButton);
		// Adding with no name, and then with no category, must each stop at its own toast, in that
		// order.
		add.performClick();
		assertEquals(venue.getString(R.string.add_vanue_no_name_msg), ShadowToast.getTextOfLatestToast());
		((EditText) venue.findViewById(R.id.nameEditText)).setText("街角书店");
		add.performClick();
		assertEquals(venue.getString(R.string.add_vanue_no_category_msg), ShadowToast.getTextOfLatestToast());

		choose.performClick();
		AlertDialog top = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("餐饮", shadowOf(top).getItems()[0].toString());
		// Choosing the first top category opens a second dialog of subcategories. Item 1 there is
		// 咖啡馆, which the server then stores as category 12.
		shadowOf(top).clickOnItem(0);
		AlertDialog sub = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("中餐", shadowOf(sub).getItems()[0].toString());
		assertEquals("咖啡馆", shadowOf(sub).getItems()[1].toString());
		shadowOf(sub).clickOnItem(1);
		assertEquals("已选择：咖啡馆", ShadowToast.getTextOfLatestToast());
		assertEquals("咖啡馆", ((TextView) venue.findViewById(R.id.addVenueCategoryTextView)).getText().toString());

		add.performClick();
		// The reply is the newest dialog that is neither the progress dialog shown while posting
		// nor the subcategory dialog, which still counts as the latest one until the reply
		// appears.
		TestSupport.await("the reply", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog() != sub);
		AlertDialog reply = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("地点 街角书店 添加成功", shadowOf(reply).getMessage().toString());
		World.Place added = server.place("街角书店");
		assertEquals(12, added.categoryId);
		assertEquals("黄浦区", added.region);
		// Confirming the reply opens the new place, passed as a PlaceSummary in the placeinfo
		// extra, and finishes the add-venue screen.
		reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent opened = TestSupport.awaitStarted(venue, PlaceActivity.class);
		assertEquals(added.id, ((PlaceSummary) opened.getSerializableExtra("placeinfo")).getId());
		assertTrue(venue.isFinishing());
	}

	/** Signs alice in, gives a fix near the seed places and opens the check-in tab with its list. */
	static DashboardCheckinActivity openCheckinTab() throws Exception {
		server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		// The fix is given before the dashboard opens, so the first load of the list already has a
		// location.
		TestSupport.giveFix(31.2315, 121.4715);
		DashboardCheckinActivity checkin = (DashboardCheckinActivity) TestSupport.tab(TestSupport.dashboard(), "dashboard_checkin");
		// The method returns only once the adapter is a SeparatedListAdapter, which callers cast
		// to.
		TestSupport.await("the place list", () -> checkin.getListView().getAdapter() instanceof SeparatedListAdapter);
		return checkin;
	}

	/** Lets layout run and the gallery's 1.3 s debounce pass. */
	static void settle() {
		// 1400 ms is the 1.3 s debounce plus a 100 ms margin; idleFor runs every main-looper task
		// that falls due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
	}

	/** Section titles, place names and action titles, in list order. */
	static List<String> rows(ListAdapter a) {
		List<String> l = new ArrayList<String>();
		// A null adapter yields an empty list instead of throwing, so await predicates can call
		// this before the adapter exists.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			l.add(o instanceof Action ? ((Action) o).getDesc1() : o instanceof PlaceSummary ? ((PlaceSummary) o).getName() : String.valueOf(o));
		}
		return l;
	}

	/** The place names the list shows. */
	static List<String> places(ListView list) {
		List<String> l = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Only PlaceSummary items count and titles and actions are skipped, so the comparison
			// covers the places and their order alone.
			if (a.getItem(i) instanceof PlaceSummary) {
				l.add(((PlaceSummary) a.getItem(i)).getName());
			}
		}
		return l;
	}
}
