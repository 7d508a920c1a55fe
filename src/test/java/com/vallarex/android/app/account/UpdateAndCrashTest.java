/*
 * Robolectric tests that drive the app against a StandInServer started through TestSupport. One
 * sets a newer version on the server, opens the dashboard and checks three things: the update
 * dialog, the download intent its positive button starts, and the three-day quiet period kept in
 * Preferences. The other calls the default uncaught-exception handler directly and checks the
 * crash report the server received. Waits go through TestSupport.await, which polls until its
 * condition holds.
 */
package com.vallarex.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.vallarex.android.Preferences;
import com.vallarex.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import standin.StandInServer;

/** The version check when the dashboard opens, and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndCrashTest {

	@Test
	public void newerVersionOnTheServerShowsTheUpdateDialogAtMostEveryThreeDays() throws Exception {
		StandInServer server = TestSupport.startServer();
		server.setVersion(2, 0, "2.0 版本可以下载了", "http://127.0.0.1/vallarex-2.apk");
		TestSupport.dashboard("alice", "alice123");
		TestSupport.await("the update dialog", () -> dialogSays("2.0 版本可以下载了"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await("the download page", () -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
		assertEquals("http://127.0.0.1/vallarex-2.apk", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// Clears the recorded dialogs so that the null check below can only see a dialog raised by
		// this second dashboard opening.
		ShadowAlertDialog.reset();
		TestSupport.dashboard();
		// A dialog that must not appear gives no condition to await, so the test sleeps a fixed
		// second for background work and then runs pending main-looper tasks before asserting.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Moves the last alert time one millisecond more than three days into the past (3 × 24 ×
		// 3600 × 1000 = 259,200,000 ms), so the next dashboard opening is due to show the dialog
		// again.
		Preferences.setLastAutoUpdateAlertTime(System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 1);
		TestSupport.dashboard();
		TestSupport.await("the update dialog after three days", () -> dialogSays("2.0 版本可以下载了"));
	}

	@Test
	public void uncaughtExceptionIsReportedToTheCrashAddress() throws Exception {
		StandInServer server = TestSupport.startServer();
		// The handler the app's onCreate installed; it hands the exception on to the handler set
		// before it, and under Robolectric there is none, so the test JVM goes on.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		handler.uncaughtException(new Thread("worker"), new IllegalStateException("boom in a worker"));

		// The crash reports are read right after the handler call with no await, so the report
		// must already have been sent by the time uncaughtException returns.
		assertEquals(1, server.crashReports().size());
		Map<String, String> report = server.crashReports().get(0).fields;
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), report.get("packageName"));
		assertTrue(report.get("stackTrace").contains("IllegalStateException: boom in a worker"));
	}

	/** Whether the latest alert dialog shows this message. */
	private static boolean dialogSays(String message) {
		// String.valueOf turns a missing message into the text "null" and any CharSequence into a
		// String, so equals simply fails rather than throwing.
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest != null && message.equals(String.valueOf(shadowOf(latest).getMessage()));
	}
}
