package com.vallarex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarex.android.app.activity.DashboardActivity;
import com.vallarex.android.app.activity.SigninActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Helpers the tests share: the stand-in server on a free local port, the `server.host` setting
 * that points the app at it, waiting on the main looper for work that the app does on its
 * background threads, and what a user does on the screens: sign in, open the dashboard's tabs,
 * read and tap the rows of a list, follow the screens a screen starts, give a location fix.
 */
public final class TestSupport {
	private TestSupport() {
	}

	private static StandInServer server;

	/**
	 * Starts a fresh stand-in server and points the app's hosts at it. It keeps the first port:
	 * the SDK reads its hosts once.
	 */
	public static StandInServer startServer() throws Exception {
		int port = 0;
		if (server != null) {
			port = server.port();
			server.stop();
		}
		server = StandInServer.start(port);
		System.setProperty("server.host", server.host());
		return server;
	}

	/** Starts an activity as Android would for the intent (its class named by the component). */
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the launcher activity of the manifest, as the home screen does. */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/**
	 * Waits until the activity has started a screen of the type and takes the intent (Robolectric
	 * keeps one queue for all screens and hands out the latest first).
	 */
	public static Intent awaitStarted(Activity from, Class<? extends Activity> type) {
		await(type.getSimpleName() + " started by " + from.getClass().getSimpleName(), () -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
		});
		return shadowOf(from).getNextStartedActivity();
	}

	/** Waits until the activity has started a screen of the type, and starts it as Android would. */
	public static <T extends Activity> T awaitNext(Activity from, Class<T> type) throws Exception {
		return type.cast(start(awaitStarted(from, type)));
	}

	/** The intent, sent to the activity that Android picks for it through the manifest's filters. */
	public static Intent resolve(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null) {
			fail("no activity takes " + intent.getData());
		}
		return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** A VIEW intent for the link, to the activity the manifest's filters pick. */
	public static Intent link(String uri) {
		return resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * Signs in through the sign-in screen, as a user does, and returns once the brief is stored;
	 * the sign-in screen is finished. Signs out first: tests of a class share the app's state.
	 */
	public static void signIn(String name, String password) throws Exception {
		Preferences.signout();
		Activity signin = start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
		((EditText) signin.findViewById(R.id.signin_username)).setText(name);
		((EditText) signin.findViewById(R.id.signin_password)).setText(password);
		signin.findViewById(R.id.signin_loginButton).performClick();
		await("the signed-in brief", () -> Preferences.getUserBrief() != null);
		signin.finish();
	}

	/** Opens the dashboard of the signed-in user. */
	public static TabActivity dashboard() throws Exception {
		return (TabActivity) start(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
	}

	/** Signs in and opens the dashboard. */
	public static TabActivity dashboard(String name, String password) throws Exception {
		signIn(name, password);
		return dashboard();
	}

	/** The tab child with the given tag of a tab activity (the dashboard, a place), after switching to it. */
	public static Activity tab(TabActivity tabs, String tag) {
		tabs.getTabHost().setCurrentTabByTag(tag);
		return tabs.getLocalActivityManager().getActivity(tag);
	}

	/** Gives the location manager an accurate, current GPS fix, with the GPS and network providers on. */
	public static void giveFix(double lat, double lng) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
	}

	/** All texts shown in a view and its children (gone ones left out), joined by "|". */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collectTexts(view, sb);
		return sb.toString();
	}

	private static void collectTexts(View view, StringBuilder sb) {
		if (view == null || view.getVisibility() == View.GONE) {
			return;
		}
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/**
	 * The rows of the activity's list as the list shows them, all of them from the first: the list
	 * is laid out tall enough to hold every row, so a row's index is its position.
	 */
	public static View[] rowViews(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.setSelection(0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		View[] rows = new View[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getChildAt(i);
		}
		return rows;
	}

	/** The position of the first row of the activity's list showing the text; -1 if none. */
	public static int rowPosition(Activity activity, String text) {
		View[] rows = rowViews(activity);
		for (int i = 0; i < rows.length; i++) {
			if (texts(rows[i]).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Whether a row of the activity's list shows the text. */
	public static boolean hasRow(Activity activity, String text) {
		return rowPosition(activity, text) >= 0;
	}

	/** Waits until some row of the activity's list shows the text. */
	public static void awaitRow(Activity activity, String text) {
		await("a row with " + text + " on " + activity.getClass().getSimpleName(), () -> hasRow(activity, text));
	}

	/** Waits for the first row of the activity's list showing the text, and returns it. */
	public static View rowView(Activity activity, String text) {
		awaitRow(activity, text);
		return rowViews(activity)[rowPosition(activity, text)];
	}

	/** Waits for the first row of the activity's list showing the text, and taps the row. */
	public static void tapRow(Activity activity, String text) {
		awaitRow(activity, text);
		int position = rowPosition(activity, text);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Taps the list's row at the position (the view its adapter makes for it). */
	public static void tapRowAt(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Waits for the first row of the activity's list showing the text, and taps the view in it that takes the tap on the text. */
	public static void tapText(Activity activity, String text) {
		tapText(rowView(activity, text), text);
	}

	/** Taps the view under root that takes the tap on the text. */
	public static void tapText(View root, String text) {
		View view = textView(root, text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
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

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
