package com.vallarex.android.app.feeds;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;

/** What the feed tests read on screens: the rows of a list, a text view's text; the header's tabs. */
final class Screens {
	private Screens() {
	}

	/** The texts of every row of the activity's list, a line a row. */
	static String rows(Activity activity) {
		StringBuilder sb = new StringBuilder();
		for (View row : TestSupport.rowViews(activity)) {
			sb.append(TestSupport.texts(row)).append('\n');
		}
		return sb.toString();
	}

	/** The text of the activity's text view with the id. */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the header's tab with the given index (a splitter sits between the tabs). */
	static void tapHeaderTab(Activity screen, int index) {
		((ViewGroup) screen.findViewById(R.id.myheaderbutton)).getChildAt(index * 2).performClick();
	}
}
