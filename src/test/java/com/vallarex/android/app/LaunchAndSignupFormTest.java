/*
 * Checks two paths on the sign-in screen. With no account stored, launching goes from the launcher
 * activity to SigninActivity, and its sign-in button reveals the login form. On the same screen,
 * the sign-up button refuses a bad user name, password or email, with a toast naming that field.
 * Each test starts its own server first, so the app's host setting points at a live server.
 */
package com.vallarex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.SigninActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher with no account stored, and the sign-up form's own checks. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndSignupFormTest {

	@Test
	public void launcherWithNoAccountOpensTheSigninForm() throws Exception {
		TestSupport.startServer();
		Activity splash = TestSupport.launch();
		// The test expects the launcher to be finishing already when setup returns, with no
		// account stored, rather than after a delay.
		assertTrue(splash.isFinishing());
		Activity signin = TestSupport.awaitNext(splash, SigninActivity.class);

		signin.findViewById(R.id.index_signin).performClick();
		// The form may become visible only after queued main-looper work, so the check runs inside
		// await rather than straight after the click.
		TestSupport.await("the sign-in form", () -> signin.findViewById(R.id.signin_form).getVisibility() == View.VISIBLE);
		assertTrue(signin.findViewById(R.id.signin_loginButton).isShown());
	}

	@Test
	public void signupButtonRefusesBadNamePasswordAndEmail() throws Exception {
		TestSupport.startServer();
		SigninActivity signin = (SigninActivity) TestSupport.start(
				new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
		// Each fill leaves two fields valid and one bad ("x" as name, "short" as password,
		// "not-an-address" as email), so each toast can be matched to the single wrong field.
		fill(signin, "x", "secret1", "new@example.com");
		assertSignupRefusedWith(signin, R.string.username_invalid_msg);
		fill(signin, "newbie", "short", "new@example.com");
		assertSignupRefusedWith(signin, R.string.password_invalid_msg);
		fill(signin, "newbie", "secret1", "not-an-address");
		assertSignupRefusedWith(signin, R.string.email_invalid_msg);
	}

	private static void fill(Activity signin, String name, String password, String email) {
		((EditText) signin.findViewById(R.id.signup_username)).setText(name);
		((EditText) signin.findViewById(R.id.signup_password)).setText(password);
		((EditText) signin.findViewById(R.id.signup_email)).setText(email);
	}

	private static void assertSignupRefusedWith(Activity signin, int message) {
		signin.findViewById(R.id.signup_signupButton).performClick();
		// Only the latest toast is compared, so each click must raise its own toast with the
		// expected text.
		assertEquals(signin.getString(message), ShadowToast.getTextOfLatestToast());
	}
}
