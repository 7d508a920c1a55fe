package com.vallarex.android.app.rents;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;

import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.PlaceActivity;
import com.vallarex.android.common.data.PlaceSummary;

import org.robolectric.RuntimeEnvironment;

import standin.World;

/** What the rents tests do on screens: open a place's index tab, come back to a screen. */
final class Screen {
	private Screen() {
	}

	/** Opens the place screen as a place row does and returns its index tab. */
	static ListActivity placeIndex(World.Place place) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceActivity.class);
		intent.putExtra("placeinfo", new PlaceSummary(place.id, place.address, place.price, place.name, null));
		return (ListActivity) ((TabActivity) TestSupport.start(intent)).getLocalActivityManager().getCurrentActivity();
	}

	/** The activity is paused under a screen it started and resumed when that screen closes. */
	static void backTo(Activity activity) {
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
	}
}
