package com.vallarex.android.app.rents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.DashboardActivity;
import com.vallarex.android.app.activity.PlaceActivity;
import com.vallarex.android.common.data.PlaceSummary;

import org.robolectric.RuntimeEnvironment;

import standin.World;

/** What the rents tests do on a list screen: find the row a user reads and tap it. */
final class Screen {
	private Screen() {
	}

	/** Opens the dashboard on the tab and returns the tab's activity. */
	static Activity dashboardTab(String tag) throws Exception {
		TabActivity dashboard = (TabActivity) TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
		dashboard.getTabHost().setCurrentTabByTag(tag);
		return dashboard.getLocalActivityManager().getCurrentActivity();
	}

	/** Opens the place screen as a place row does and returns its index tab. */
	static ListActivity placeIndex(World.Place place) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceActivity.class);
		intent.putExtra("placeinfo", new PlaceSummary(place.id, place.address, place.price, place.name, null));
		return (ListActivity) ((TabActivity) TestSupport.start(intent)).getLocalActivityManager().getCurrentActivity();
	}

	/** Waits until the activity has started a screen of the type, and starts it. */
	static <T extends Activity> T awaitNext(final Activity from, final Class<T> type) throws Exception {
		TestSupport.await(type.getSimpleName() + " started by " + from.getClass().getSimpleName(), () -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(type.getName());
		});
		return type.cast(TestSupport.next(from));
	}

	/** The activity is paused under a screen it started and resumed when that screen closes. */
	static void backTo(Activity activity) {
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
	}

	/** Waits until the activity's list shows a row with the text, and taps the row. */
	static void tapRow(final ListActivity activity, final String text) {
		TestSupport.await("a row \"" + text + "\" on " + activity.getClass().getSimpleName(), () -> row(activity.getListView(), text) >= 0);
		ListView list = activity.getListView();
		int position = row(list, text);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** Waits until the activity's list shows the text, then taps the view that takes the tap on it. */
	static void tapText(final ListActivity activity, final String text) {
		TestSupport.await("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> row(activity.getListView(), text) >= 0);
		ListView list = activity.getListView();
		tapText(list.getChildAt(row(list, text) - list.getFirstVisiblePosition()), text);
	}

	/** Taps the view under root that takes the tap on the text. */
	static void tapText(View root, String text) {
		View view = textView(root, text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Whether the activity's list shows a row with the text. */
	static boolean hasRow(ListActivity activity, String text) {
		return row(activity.getListView(), text) >= 0;
	}

	/** The position of the first row of the activity's list showing the text; -1 if none. */
	static int position(ListActivity activity, String text) {
		return row(activity.getListView(), text);
	}

	/** The position of the first row showing the text; -1 if none. The list is laid out tall enough to show every row. */
	private static int row(ListView list, String text) {
		if (list.getAdapter() == null) {
			return -1;
		}
		list.setSelection(0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		for (int child = 0; child < list.getChildCount(); child++) {
			if (shows(list.getChildAt(child), text)) {
				return list.getFirstVisiblePosition() + child;
			}
		}
		return -1;
	}

	/** Whether a text view under the view shows the text (in part). */
	static boolean shows(View view, String text) {
		return textView(view, text) != null;
	}

	/** The shown text view under the view whose text contains the text; null if none. */
	private static TextView textView(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = textView(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
