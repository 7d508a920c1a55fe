/*
 * Runs a login screen that stacks three forms in one layout: an index form, a sign-in form and a
 * sign-up form. Only one form is shown at a time, and a change fades the old form out and the new
 * one in, while a cloud view and a sea view slide vertically. Sign-in stores the typed credentials
 * and requests the user brief with no cache. Sign-up validates the fields and posts them. Results
 * come back through onDataChanged, which stores credentials via Preferences.signin and goes home,
 * and onError, which signs out. The fields current and animating, and the two stored Y positions,
 * are shared by every animation listener.
 */
package com.vallarex.android.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.Settings;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.UserBrief;
import com.vallarex.android.common.util.UIHelper;
import com.vallarex.android.common.util.Validate;

import java.util.HashMap;
import java.util.Map;

public class SigninActivity extends AbstractLoginActivity {

	FrameLayout index_form, signin_form, signup_form;
	Button index_signin, index_signup;
	TextView index_version;
	Button signin_button, signin_signupButton;
	Button signup_signupButton, signup_cancelButton;
	private EditText signin_username, signin_password;
	private EditText signup_username, signup_email, signup_password, signup_phonenumber;
	private Spinner signup_genderSpinner;
	private CheckBox signup_agreement;
	private TextView signup_terms;
	
	View signin_buttons;
	View sea, cloud;

	/**
	 * Durations are in milliseconds. INIT_DURATION is used only for forced moves, and
	 * SHOW_DURATION and HIDE_DURATION are equal, so the choice between them changes no timing
	 * today.
	 */
	static final long INIT_DURATION = 500;
	static final long SHOW_DURATION = 800;
	static final long HIDE_DURATION = 800;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void destroy() {
		hideKeyboard();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);

		display = getWindowManager().getDefaultDisplay();

		index_form = (FrameLayout) findViewById(R.id.index_form);
		signin_form = (FrameLayout) findViewById(R.id.signin_form);
		signup_form = (FrameLayout) findViewById(R.id.signup_form);
		
		index_version = (TextView) findViewById(R.id.index_version);
		index_version.setText(Settings.VERSION_NAME);

		sea = findViewById(R.id.sea);
		cloud = findViewById(R.id.cloud);

		setupIndex();
		setupSignin();
		setupSignup();

		// force is needed because current already equals 0, which would otherwise make moveSea
		// return at once; the sea slides from 1.0 to 0.9 of the parent height over INIT_DURATION.
		moveSea(0, true);
	}
	
	@Override
	public void onError(Exception error) {
		super.onError(error);
		UIHelper.dismissProgressDialog();
		
		// doSignin stores the typed credentials before the request, so they are cleared here
		// whenever a request fails, leaving the app signed out.
		Preferences.signout();
	}
	
	/**
	 * A null payload is ignored and leaves the progress dialog showing. After a successful
	 * sign-up, the email field, not the username field, is saved as the login name.
	 */
	@Override
	public void onDataChanged(API api, Object dataOrList) {
		if (dataOrList != null) {
			UIHelper.dismissProgressDialog();
			if (api == API.AccountSignup) {
				OperationResult data = (OperationResult) dataOrList;
				if (data.isSucceed()) {
					UserBrief brief = data.getUser(UserBrief.class);
					Preferences.signin(signup_email.getText().toString(), 
							signup_password.getText().toString(), brief);
					goHomePage(data.getMessage());
				} else {
					UIHelper.showToast(me, data.getMessage(), Toast.LENGTH_LONG);
				}
			}
			if (api == API.UserBrief) {
				UserBrief data = (UserBrief) dataOrList;
				Preferences.signin(signin_username.getText().toString(), 
						signin_password.getText().toString(), data);
				// The string resource is used as a format pattern, and the user's name fills its
				// placeholder.
				goHomePage(String.format(
						me.getResources().getString(R.string.welcomeback_msg), data.getName()));
			}
		}
	}

	void hideKeyboard() {
		// The null check covers calls made before setupSignin has looked up the field.
		if (signin_username != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(signin_username.getWindowToken(), 0);
		}
	}

	Display display;
	int current = 0;// -1, 0, 1, Signin / Index / Signup
	/**
	 * Set by switchTo and cleared only when the fade-in ends, so taps and back presses during a
	 * transition cannot start a second one.
	 */
	boolean animating = false;
	/**
	 * These are fractions of the parent height where the last translate animation ended; each new
	 * animation starts from here so the view moves on from where it stopped. The cloud starts
	 * above the top (-1.1) and the sea at the bottom edge (1.0).
	 */
	float cloudYRelatedToParent = -1.1f;
	float seaYRelatedToParent = 1.0f;

	FrameLayout getForm(int which) {
		// Any value other than -1 or 0 maps to the sign-up form.
		return which == -1 ? signin_form : (which == 0 ? index_form : signup_form);
	}

	/**
	 * This returns early when the target is already showing or a transition is running. When it
	 * ends, the hide listener makes the old form invisible and then chains startShow, so the
	 * fade-out and fade-in run one after the other, about 1.6 s in total. The sea and cloud slide
	 * during the fade-out only.
	 */
	void switchTo(final int to) {
		if (to == current || animating) {
			return;
		}
		animating = true;

		Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
		hideAnimation.setDuration(HIDE_DURATION);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getForm(current).setVisibility(View.INVISIBLE);
				startShow(to);
			}
		});
		getForm(current).setAnimation(hideAnimation);
		// current still holds the old form here, and it differs from to because of the early
		// return, so both moves always run.
		moveSea(to, false);
		moveCloud(to, false);
	}

	void startShow(final int to) {
		Animation showAnimation = new AlphaAnimation(0.0f, 1.0f);
		showAnimation.setDuration(SHOW_DURATION);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// current is updated only after the fade-in, so during the whole transition
				// getForm(current) still returns the outgoing form.
				current = to;
				getForm(current).setVisibility(View.VISIBLE);
				animating = false;
			}
		});
		getForm(to).setAnimation(showAnimation);
	}

	/**
	 * Cloud targets are 0.1 for sign-in, -0.6 for index, and -1.1 (above the top) for sign-up. For
	 * example, going from index to sign-in animates the cloud from -0.6 to 0.1 over HIDE_DURATION,
	 * because to is not 1.
	 */
	void moveCloud(final int to, boolean force) {
		if (current == to && !force) {
			return;
		}
		float translateY = -1.1f;
		if (to == -1) {
			translateY = 0.1f;
		} else if (to == 0) {
			translateY = -0.6f;
		}
		TranslateAnimation moveAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, cloudYRelatedToParent,
				TranslateAnimation.RELATIVE_TO_PARENT, translateY);
		// fillAfter keeps the view drawn at its end position after the animation, and the listener
		// records that position as the start for the next move.
		moveAnimation.setFillAfter(true);
		if (force) {
			moveAnimation.setDuration(INIT_DURATION);
		} else {
			if (to == 1) {
				moveAnimation.setDuration(SHOW_DURATION);
			} else {
				moveAnimation.setDuration(HIDE_DURATION);
			}
		}
		final float endY = translateY;
		moveAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				cloudYRelatedToParent = endY;
				// The cloud stays visible only when the sign-in form is the target; it is hidden
				// after it reaches -0.6 or -1.1.
				if (to != -1) {
					cloud.setVisibility(View.INVISIBLE);
				}
			}
		});
		cloud.setAnimation(moveAnimation);
		cloud.setVisibility(View.VISIBLE);
	}

	/**
	 * Sea targets are 0.1 for sign-up, 0.9 for index, and 1.1 (below the bottom) for sign-in. For
	 * example, going from index to sign-up animates the sea from 0.9 to 0.1 over SHOW_DURATION.
	 */
	void moveSea(final int to, boolean force) {
		if (current == to && !force) {
			return;
		}
		float translateY = 1.1f;
		if (to == 1) {
			translateY = 0.1f;
		} else if (to == 0) {
			translateY = 0.9f;
		}
		TranslateAnimation moveAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, seaYRelatedToParent,
				TranslateAnimation.RELATIVE_TO_PARENT, translateY);
		moveAnimation.setFillAfter(true);
		if (force) {
			moveAnimation.setDuration(INIT_DURATION);
		} else {
			if (to == 1) {
				moveAnimation.setDuration(SHOW_DURATION);
			} else {
				moveAnimation.setDuration(HIDE_DURATION);
			}
		}
		final float endY = translateY;
		moveAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				seaYRelatedToParent = endY;
				// The sea is hidden only after it slides off the bottom for the sign-in form.
				if (to == -1) {
					sea.setVisibility(View.INVISIBLE);
				}
			}
		});
		sea.setAnimation(moveAnimation);
		sea.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// From sign-in or sign-up, Back returns to the index form and is consumed, even if a
		// running transition makes switchTo ignore it. On the index form, Back gets the default
		// behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && current != 0) {
			switchTo(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	void setupIndex() {
		index_signin = (Button) findViewById(R.id.index_signin);
		index_signup = (Button) findViewById(R.id.index_signup);

		index_signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTo(-1);
			}
		});
		index_signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTo(1);
			}
		});
	}

	/**
	 * The credentials are written to Preferences before the request is made. The result arrives in
	 * onDataChanged under API.UserBrief, or in onError, which signs out again.
	 */
	void doSignin() {
		UIHelper.showProgressDialog(me, me.getResources().getString(R.string.please_wait_while_login_msg));
		Preferences.setUsername(signin_username.getText().toString());
		Preferences.setPassword(signin_password.getText().toString());
		api.add(API.UserBrief);
		api.refresh(API.UserBrief, DataHelper.CacheControl.NoCache);
	}

	void setupSignin() {
		signin_username = (EditText) findViewById(R.id.signin_username);
		signin_password = (EditText) findViewById(R.id.signin_password);
		signin_button = (Button) findViewById(R.id.signin_loginButton);
		signin_signupButton = (Button) findViewById(R.id.signin_signupButton);
		signin_buttons = findViewById(R.id.signin_buttons);

		signin_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSignin();
			}
		});

		signin_signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTo(0);
			}
		});
	}
	
	/**
	 * The API is added before validation runs. If validation fails, a toast is shown and no
	 * request or progress dialog follows. Gender is sent as the spinner's zero-based position as a
	 * string, so the order of the genders array decides the values sent.
	 */
	void doSignup() {
		api.add(API.AccountSignup);
		boolean validated = signup_validated();
		if (validated) {
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("email", signup_email.getText().toString());
			params.put("name", signup_username.getText().toString());
			params.put("password", signup_password.getText().toString());
			params.put("gender", String.valueOf(signup_genderSpinner.getSelectedItemPosition()));
			params.put("phone", signup_phonenumber.getText().toString());
			
			api.setParam(API.AccountSignup, params);
			UIHelper.showProgressDialog(me, getResources().getString(R.string.signuping));
			api.refresh(API.AccountSignup, DataHelper.CacheControl.NoCache);
		}
	}

	void setupSignup() {
		signup_username = (EditText) findViewById(R.id.signup_username);
		signup_password = (EditText) findViewById(R.id.signup_password);
		signup_email = (EditText) findViewById(R.id.signup_email);
		signup_phonenumber = (EditText) findViewById(R.id.signup_phonenumber);
		signup_signupButton = (Button) findViewById(R.id.signup_signupButton);
		signup_cancelButton = (Button) findViewById(R.id.signup_cancelButton);
		signup_agreement = (CheckBox) findViewById(R.id.signup_agreement);
		signup_terms = (TextView) findViewById(R.id.signup_terms);
		
		// The terms text is built from an HTML string resource, so its markup is rendered as
		// styled text.
		signup_terms.setText(Html.fromHtml(getResources().getString(R.string.eula_html)));

		signup_signupButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSignup();
			}
		});
		
		signup_cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTo(0);
			}
		});
		
		signup_terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A relative path is passed. How it becomes a full address is up to
				// CommonWebViewActivity.
				CommonWebViewActivity.gotoURL(me, "/terms");
			}
		});
		
		signup_genderSpinner = (Spinner) findViewById(R.id.signup_gender);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, 
			R.array.genders, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		signup_genderSpinner.setAdapter(adapter);
	}

	/**
	 * Checks run in order: username (length bounds 2 and 40), then email, then password (length
	 * bounds 6 and 40), then the agreement box. Only the first failing group shows a toast and
	 * takes focus. For example, the username "a" fails its length check, so the username toast
	 * shows and the email is never checked. A missing agreement shows a toast but moves focus
	 * nowhere.
	 */
	protected boolean signup_validated() {
		boolean validated = true;
		if (!Validate.hasText(signup_username)) {	validated = false; }
		if (!Validate.textLengthWithin(signup_username, 2, 40))  { validated = false; }
		if (!validated) {
			UIHelper.showToast(this, getResources().getString(R.string.username_invalid_msg), Toast.LENGTH_LONG);
			signup_username.requestFocus();
		} else {
			if (!Validate.hasText(signup_email)) { validated = false; }
			if (!Validate.isEmailAddress(signup_email, false))  { validated = false; }
			if (!validated) {
				UIHelper.showToast(this, getResources().getString(R.string.email_invalid_msg), Toast.LENGTH_LONG);
				signup_email.requestFocus();
			} else {
				if (!Validate.hasText(signup_password)) { validated = false; }
				if (!Validate.textLengthWithin(signup_password, 6, 40)) { validated = false; }
				if (!validated) { 
					UIHelper.showToast(this, getResources().getString(R.string.password_invalid_msg), Toast.LENGTH_LONG);
					signup_password.requestFocus(); 
				} else {
					if (!signup_agreement.isChecked()) {
						UIHelper.showToast(this, getResources().getString(R.string.term_not_agreed_msg), Toast.LENGTH_LONG);
						validated = false;
					}
				}
			}
		}
		return validated;
	}
}
