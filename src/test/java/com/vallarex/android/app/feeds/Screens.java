package com.vallarex.android.app.feeds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarex.android.Preferences;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.DashboardActivity;

import org.robolectric.RuntimeEnvironment;

/** What the feed tests do on screens: the dashboard's tabs, the rows of a list, a tap on a row. */
final class Screens {
	private Screens() {
	}

	/** Signs in (out first: tests of a class share the app's state) and opens the dashboard. */
	static TabActivity dashboard(String name, String password) throws Exception {
		Preferences.signout();
		TestSupport.signIn(name, password);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		return (TabActivity) TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
	}

	/** The dashboard's tab child with the given tag, after switching to it. */
	static Activity tab(TabActivity dashboard, String tag) {
		dashboard.getTabHost().setCurrentTabByTag(tag);
		return dashboard.getLocalActivityManager().getActivity(tag);
	}

	/** All texts shown in a view and its children, joined by "|". */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() == View.GONE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/**
	 * The rows of the activity's list as the list shows them, all of them: the list is laid out
	 * tall enough to hold every row.
	 */
	static View[] rowViews(Activity a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		int width = list.getWidth() > 0 ? list.getWidth() : 480;
		list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, width, 20000);
		View[] rows = new View[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getChildAt(i);
		}
		return rows;
	}

	/** The texts of every row of the activity's list, a line a row. */
	static String rows(Activity a) {
		StringBuilder sb = new StringBuilder();
		for (View row : rowViews(a)) {
			sb.append(texts(row)).append('\n');
		}
		return sb.toString();
	}

	/** Waits until some row of the list shows the text. */
	static void awaitRow(Activity a, String text) {
		TestSupport.await("a row with " + text, () -> row(a, text) >= 0);
	}

	/** The position of the first row showing the text, or -1. */
	static int row(Activity a, String text) {
		View[] rows = rowViews(a);
		for (int i = 0; i < rows.length; i++) {
			if (texts(rows[i]).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The first row showing the text. */
	static View rowView(Activity a, String text) {
		awaitRow(a, text);
		return rowViews(a)[row(a, text)];
	}

	/** Taps the first row showing the text. */
	static void tapRow(Activity a, String text) {
		View row = rowView(a, text);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The intent of the activity started last (Robolectric keeps one queue for all), or a failure. */
	static Intent started(Activity from) {
		Intent intent = null;
		for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
			intent = i;
		}
		if (intent == null) {
			fail(from.getClass().getSimpleName() + " started no activity");
		}
		return intent;
	}

	/** Starts the activity started last, as Android would. */
	static Activity open(Activity from) throws Exception {
		return TestSupport.start(started(from));
	}

	/** A VIEW intent for the link, to the activity the manifest's filters pick. */
	static Intent link(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			fail("no activity takes " + uri);
		}
		return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}
}
