/*
 * Covers the user-guidance page and the shake gesture on the feed tab. The guidance test calls
 * AppUI.doUserGuidance on a bare activity, advances the main looper's clock to see the delayed
 * start, then runs the guide screen itself. The shake test registers a shadow accelerometer before
 * the dashboard opens so the feed tab can listen to it, then feeds it two readings and waits for
 * the server's reply.
 */
package com.vallarex.android.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.UserGuidanceWebViewActivity;
import com.vallarex.android.app.control.AppUI;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The guidance page a screen shows once per level, and shaking the phone for money on the feed tab. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceAndShakeTest {

	@Test
	public void guidancePageOpensAfterItsDelayOncePerLevelAndItsButtonClosesIt() throws Exception {
		Activity screen = Robolectric.setupActivity(Activity.class);
		// The first call for this key and level returns true and schedules the guide instead of
		// starting it at once, so nothing has started yet.
		assertTrue(AppUI.doUserGuidance(screen, "dashboard", 1, R.string.userguide_dashboard_1));
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		// Idling the main looper for 200 ms runs the delayed start; the guide is started for a
		// result, with the guide screen's request code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(UserGuidanceWebViewActivity.REQUEST_CODE, started.requestCode);

		Activity guide = TestSupport.start(started.intent);
		// The guide loads the string resource's content as data, not from a URL.
		assertEquals(screen.getString(R.string.userguide_dashboard_1), shadowOf(Web.webView(guide)).getLastLoadDataWithBaseURL().data);
		guide.findViewById(R.id.closeButton).performClick();
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());

		// A second call with the same key and level returns false, and even after the same delay
		// nothing is started.
		assertFalse(AppUI.doUserGuidance(screen, "dashboard", 1, R.string.userguide_dashboard_1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	@Test
	public void shakingThePhoneOnTheFeedTabPostsShakeAndShowsTheReply() throws Exception {
		StandInServer server = TestSupport.startServer();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before the dashboard starts, so the feed tab finds an accelerometer
		// when it opens.
		shadowOf(sensors).addSensor(accelerometer);
		TestSupport.signIn("alice", "alice123");
		int money = server.user("alice").money;
		TabActivity dashboard = TestSupport.dashboard();
		// The dashboard opens on the feed tab, the tab that reacts to shakes.
		assertEquals("dashboard_index", dashboard.getTabHost().getCurrentTabTag());

		// a shake: the readings jump by 60 within some 150 ms (the component reads the real clock)
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		Thread.sleep(150);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 30, 9.8f }).build());
		TestSupport.await("the reply", () -> "摇到了 10 魔力币".equals(ShadowToast.getTextOfLatestToast()));
		// The balance is read under the world's monitor, like every other world access in these
		// tests; the awaited toast shows the reply has already come.
		synchronized (server.world()) {
			assertEquals(money + 10, server.user("alice").money);
		}
	}
}
