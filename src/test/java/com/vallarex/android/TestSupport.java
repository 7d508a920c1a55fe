package com.vallarex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.widget.EditText;

import com.vallarex.android.app.activity.SigninActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Helpers the tests share: the stand-in server on a free local port, the `server.host` setting
 * that points the app at it, and waiting on the main looper for work that the app does on its
 * background threads.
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

	/** Starts the next activity that the given one started, as Android would. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			fail(from.getClass().getSimpleName() + " started no activity");
		}
		return start(intent);
	}

	/**
	 * Signs in through the sign-in screen, as a user does, and returns once the brief is stored;
	 * the sign-in screen is finished.
	 */
	public static void signIn(String name, String password) throws Exception {
		Activity signin = start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
		((EditText) signin.findViewById(R.id.signin_username)).setText(name);
		((EditText) signin.findViewById(R.id.signin_password)).setText(password);
		signin.findViewById(R.id.signin_loginButton).performClick();
		await("the signed-in brief", () -> Preferences.getUserBrief() != null);
		signin.finish();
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
