/*
 * Static helpers that activities share for three jobs: adding the last known location to request
 * parameters, sending server requests and reporting their results, and filling list sections or
 * view groups with photos, badges and actions. Requests run through a chain of overloads.
 * postAndShowResultMessage and the click binders call postAndReturnResult, which calls the
 * Activity overload of requestAndReturnResult. That overload passes a configured
 * DataHelper.Request to DataHelper.request and forwards its completion to the caller's Callback.
 * Login state, guidance levels and the last update alert time live in Preferences, and several
 * methods here read and write that shared store.
 */
package com.vallarex.android.app.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.vallarex.android.Preferences;
import com.vallarex.android.Settings;
import com.vallarex.android.app.Application;
import com.vallarex.android.app.activity.GameResultActivity;
import com.vallarex.android.app.activity.SigninActivity;
import com.vallarex.android.app.activity.UserGuidanceWebViewActivity;
import com.vallarex.android.app.adapter.ActionListAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.adapter.ViewRendererAdapter;
import com.vallarex.android.app.control.base.MyNormalActivity;
import com.vallarex.android.app.renderer.OperatingBadgesRenderer;
import com.vallarex.android.app.renderer.PhotosRenderer;
import com.vallarex.android.common.data.AbstractDataObject;
import com.vallarex.android.common.data.Action;
import com.vallarex.android.common.data.ActivitySummary;
import com.vallarex.android.common.data.Badge;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.PlaceDetail;
import com.vallarex.android.common.data.UserDetail;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.data.Version;
import com.vallarex.android.common.data.WithActions;
import com.vallarex.android.common.data.WithOperatingBadges;
import com.vallarex.android.common.error.HappyCheckinCancaledException;
import com.vallarex.android.common.error.HappyCheckinNetworkException;
import com.vallarex.android.common.error.HappyCheckinServerFaultException;
import com.vallarex.android.common.error.HappyCheckinTimeoutException;
import com.vallarex.android.common.error.HappyCheckinUnauthorizedException;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.DebugHelper;
import com.vallarex.android.common.util.UIHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供通用用户界面的函数库。
 * 
 */
public class AppUI
{
	/**
	 * Puts "lng" and "lat" into the raw map as the location's double values. A null location
	 * leaves the map unchanged, so callers can pass whatever the location source returned.
	 */
	public static void putLocationToParams(Location location, Map params)
	{
		if (location != null)
		{
			params.put("lng", location.getLongitude()); // 经度
			params.put("lat", location.getLatitude()); // 维度
		}
	}

	/**
	 * Takes the last known location from the Application found through ContextBridge. When no
	 * location is known, params gets no coordinate keys.
	 */
	public static void putLatestLocationToParams(Map params)
	{
		Application app = (Application) ContextBridge.getApplication();
		Location location = app.getLastKnownLocation();

		putLocationToParams(location, params);
	}

	/**
	 * Returns a new map that holds only the two location keys, or an empty map when no location is
	 * known.
	 */
	public static Map getParamsOfLatestLocation()
	{
		HashMap<String, String> params = new HashMap<String, String>();

		AppUI.putLatestLocationToParams(params);

		return params;
	}

	/**
	 * 是否需要登录。若想让用户登录，则返回false，且会显示重新登录。
	 * @param me
	 * @return
	 */
	public static boolean requireLogin(Activity me)
	{
		// Starts as true, so the method reports a login unless the check below fails.
		boolean loggedIn = true;

		// 如果用户没有登录
		if (!Preferences.isLoggedIn() || Preferences.getUserBrief() == null)
		{
			// A missing login flag and a missing stored user brief both count as logged out.
			// Stored login state is cleared before the restart shows its message. A false result
			// tells the caller to stop its own setup.
			Preferences.signout();

			Application.restart(me, "你的登录已经过期，麻烦重新登录一下吧 :D");				
			loggedIn = false;
		}

		return loggedIn;
	}

	/**
	 * Redirect to LoginActivity.
	 * @param activity
	 */
	public static void redirectToLoginActivity(final Activity activity)
	{
		DebugHelper.info("redirectToLoginActivity");

		// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing sign-in activity in the
		// task. Finishing the caller keeps it from staying under the sign-in screen.
		Intent intent = ContextBridge.getIntentForClass(SigninActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Show error dialog.
	 * @param activity
	 */
	public static void showError(Activity activity)
	{
		// The cast chooses the String overload, because a bare null would match both the String
		// and the Exception overloads. The null message then becomes the generic unknown-fault
		// text.
		showError(activity, (String)null);
	}

	/**
	 * Show error with custom message.
	 * @param activity
	 * @param message
	 */
	public static void showError(Activity activity, String message)
	{
		// An absent or finishing activity can no longer host a dialog, so the error is dropped
		// without any display.
		if (activity == null || activity.isFinishing())
			return;

		if (message == null)
			message = activity.getString(com.vallarex.android.R.string.Errors_UnknownFault);

		// The OK listener is empty, so tapping it only dismisses the dialog.
		AlertDialog d = new AlertDialog.Builder(activity)
		.setTitle(com.vallarex.android.R.string.app_name)
		.setIcon(com.vallarex.android.R.drawable.icon)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		})
		.create();
		d.show();
	}

	/**
	 * Show error dialog base on the given exception.
	 * @param activity
	 * @param exp
	 */
	public static void showError(final Activity activity, Exception exp)
	{
		// For Debug
		if (exp != null)
			exp.printStackTrace();

		// An unauthorized error shows a confirmation dialog only while Application.IsSigningOut is
		// false. On the sign-in screen the wrong-credentials text is shown alone. On any other
		// screen, tapping the button also signs out and restarts the app with a message.
		if (exp != null && exp instanceof HappyCheckinUnauthorizedException)
		{
			if (!Application.IsSigningOut)
			{
				if(activity instanceof com.vallarex.android.app.activity.SigninActivity)
				{
					UIHelper.showConfirmationDialog(activity, ContextBridge.getString(com.vallarex.android.R.string.UsernameOrPasswordWrong));
				}
				else
				{
					UIHelper.showConfirmationDialog(activity, ContextBridge.getString(com.vallarex.android.R.string.UsernameOrPasswordWrong), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Preferences.signout();
							//向用户发送消息
							Application.restart(activity, "你的登录已过期，麻烦重新登录。");
						}

					});
				}
			}
		}
		else if (exp != null && (HappyCheckinNetworkException.class.isInstance(exp) ||
				HappyCheckinServerFaultException.class.isInstance(exp) ||
				HappyCheckinCancaledException.class.isInstance(exp) ||
				HappyCheckinTimeoutException.class.isInstance(exp)))
		{
			// Network, server fault, cancel and timeout errors appear as a long toast with the
			// exception's localized message, not as a modal dialog.
			UIHelper.showToast(activity, exp.getLocalizedMessage(), Toast.LENGTH_LONG);
		}
		else
		{
			// Any other exception, or a null one, goes to the dialog overload. A null exception,
			// or one whose localized message is null, shows the unknown-fault text.
			showError(activity, exp == null ? null : exp.getLocalizedMessage());
		}
	}

	/**
	 * Request feature after calling <code>super.onCreate(savedInstanceState);</code>.
	 * @param me
	 */
	public static void requestWindowFeatures(Activity me)
	{
		// Android only accepts requestWindowFeature before the content view is set. Here the
		// indeterminate progress feature is requested only when the SDK level is above 3.
		if (Settings.CURRENT_SDK_LEVEL > 3)
		{
			me.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
	}

	/**
	 * Check for update. If there is a new version, it will show message to user.
	 * @param activity
	 */
	public static void checkForUpdateOnLaunch(final Activity activity)
	{
		if (activity == null)
			return;

		// 每三天最多自动检查一次
		if (new Date().getTime() - Preferences.getLastAutoUpdateAlertTime() > 259200000L)
		{
			// 259200000 ms is 3 × 24 × 3600 × 1000. The time is saved before the request starts,
			// so a failed or slow check still counts toward the interval. A stored value of 0 lets
			// the next launch check immediately.
			Preferences.setLastAutoUpdateAlertTime(new Date().getTime());

			// In silent mode no progress dialog appears, and "already latest" or "newer than
			// server" results show nothing. Only an available update produces a dialog.
			checkForUpdate(activity, true);
		}
	}

	/**
	 * Check for update. If there is a new version, it will show message to user.
	 * @param activity
	 */
	public static void checkForUpdate(final Activity activity, final boolean silent)
	{
		if (activity == null)
			return;

		// Passing a null activity to requestAndReturnResult is what suppresses the progress dialog
		// for silent checks.
		Activity a = silent ? null : activity;
		AppUI.requestAndReturnResult(Version.class, a, false, "/version", null, new Callback<Version>()
				{
			public void onCallback(Version result, Exception error)
			{
				// A null result, as from a failed request, is ignored in both modes, and the error
				// is never shown.
				if (result == null)
					return;

				if (activity == null || activity.isFinishing())
					return;

				String thatMessage = result.getMessage();
				// A blank or whitespace-only server message falls back to the built-in new-version
				// text.
				if (thatMessage == null || thatMessage.trim().length() <= 0)
				{
					thatMessage = ContextBridge.getString(
							com.vallarex.android.R.string.FoundNewVersion);
				}

				final String url;
				// A missing or empty URL falls back to a market search URI for the app's package.
				if (result.getUrl() == null || result.getUrl().length() == 0)
					url = "market://search?q=pname:com.vallarex.android";
				else
					url = result.getUrl();

				final boolean currentVersionOutOfDate = result.isCurrentVersionOutOfDate();

				// Compares the local VERSION_CODE with the server version as doubles. For example,
				// local 12 against server 13 gives -1 and shows the update dialog, and 13 against
				// 13 gives 0.
				int v = Double.compare(Settings.VERSION_CODE, result.getVersion());

				if (v == -1)
				{
					AlertDialog d = new AlertDialog.Builder(activity)
					.setTitle(com.vallarex.android.R.string.app_name)
					.setIcon(com.vallarex.android.R.drawable.icon)
					.setMessage(thatMessage)
					.setPositiveButton(ContextBridge.getString(com.vallarex.android.R.string.YesBar),
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// ACTION_VIEW with the parsed URI lets the system choose the store or
							// browser that handles the link.
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							activity.startActivity(intent);
						}
					})
					.setNeutralButton (ContextBridge.getString(com.vallarex.android.R.string.Wait3),
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// If the server marks the running version as out of date, "wait"
							// resets the alert time and ends the process. Otherwise the button
							// only closes the dialog.
							if (currentVersionOutOfDate)
							{
								// Exit the application.
								// Resetting the alert time makes the check run again on next launch.
								Preferences.setLastAutoUpdateAlertTime(0L);
								System.exit(0);
							}
						}

					}).create();
					d.show();
				}
				else if (v == 0)
				{
					// Local and server versions are equal. The confirmation is formatted with the
					// server's version number.
					if (!silent)
					{
						UIHelper.showConfirmationDialog(activity,
								String.format(
										ContextBridge
										.getString(com.vallarex.android.R.string.VersionLatest),
										result.getVersion()));							
					}
				}
				else
				{
					// Here the local version is higher than the server's.
					if (!silent)
					{
						UIHelper.showConfirmationDialog(activity,
								ContextBridge
								.getString(com.vallarex.android.R.string.VersionGreaterThanServer));							
					}
				}
			}
				});
	}

	/**
	 * Unlike the single-object variant, this one always shows a progress dialog on me, because it
	 * has no null check on me.
	 */
	public static <T extends AbstractDataObject> void requestListAndReturnResult(
			Class<T> c, final MyNormalActivity me,
			final boolean argPost, final String argUrl,
			final AbstractDataObject argUrlParams,
			final Map<String, Object> argParams, final Callback<List<T>> callback)
	{
		UIHelper.showProgressDialog(me, ContextBridge.getString(com.vallarex.android.R.string.PleaseWait));

		DataHelper.requestList(c, new DataHelper.Request<List<T>>()
		{
			{
				// The anonymous Request sets its URL, parameters and method in an instance
				// initializer, so they are in place before DataHelper.requestList receives it.
				// When argUrlParams is given, the URL is set together with that data object.
				if (argUrlParams != null)
				{
					this.setUrl(argUrl, argUrlParams);
				}
				else
				{
					this.setUrl(argUrl);
				}
				
				if (argParams != null)
					this.setParams(argParams);

				this.setPost(argPost);
			}

			@Override
			public void onCompleted(List<T> data, final Exception error)
			{
				// 不管是否执行成功，先Loading 结束
				UIHelper.dismissProgressDialog();

				// The progress dialog is dismissed before the callback, on success and failure
				// alike, so the callback can open its own dialog. A null callback drops the
				// result.
				if (callback != null)
				{
					callback.onCallback(data, error);
				}
			}
		});
	}

	/**
	 * Request for the given url, and return the result with callback.
	 * @param argPost 
	 * @param argUrl
	 * @param callback
	 */
	public static <T extends AbstractDataObject> void requestAndReturnResult(Class<T> c,
			boolean argPost,
			String argUrl, Map<String, Object> argParams,
			final Callback<T> callback)
	{
		// A null activity means no progress dialog is shown or dismissed for this request.
		requestAndReturnResult(c, null, argPost, argUrl, argParams, callback);
	}

	/**
	 * Request for the given url, and return the result with callback.
	 * @param argPost 
	 * @param argUrl
	 * @param callback
	 */
	public static <T extends AbstractDataObject> void requestAndReturnResult(Class<T> c, final Activity me,
			final boolean argPost,
			final String argUrl, final Map<String, Object> argParams,
			final Callback<T> callback)
	{
		// 是否显示加载对话框
		if (me != null)
			UIHelper.showProgressDialog(me, ContextBridge.getString(com.vallarex.android.R.string.PleaseWait));

		// The progress dialog depends on me. It is shown and dismissed only when me is non-null,
		// so a silent request never touches the dialog. The request setup matches the list variant
		// but always uses the one-argument setUrl.
		DataHelper.request(c, new DataHelper.Request<T>()
		{

			{
				this.setUrl(argUrl);

				if (argParams != null)
					this.setParams(argParams);

				this.setPost(argPost);
			}

			@Override
			public void onCompleted(T data, final Exception error)
			{
				// 不管是否执行成功，先Loading 结束
				if (me != null)
					UIHelper.dismissProgressDialog();

				if (callback != null)
				{
					callback.onCallback(data, error);
				}
			}

		});
	}

	/**
	 * Request for the given url, and return the result with callback.
	 * @param argPost 
	 * @param argUrl
	 * @param callback
	 */
	public static void requestAndReturnResult(
			Activity me, final boolean argPost,
			final String argUrl, final Map<String, Object> argParams,
			final Callback<OperationResult> callback)
	{
		// Fixes the result type to OperationResult for plain server operations.
		requestAndReturnResult(OperationResult.class, me, argPost, argUrl, argParams, callback);
	}

	public static void postAndShowResultMessage(Activity me, String url,
			Map<String, Object> params)
	{
		// A null callback makes postAndReturnResult use its default handler.
		postAndReturnResult(me, url, params, null);
	}

	public static void postAndReturnResult(final Activity me, String url,
			Map<String, Object> params, Callback<OperationResult> callback)
	{
		// The default handler shows the server's result message in a confirmation dialog, or
		// passes the error to showError when there is no result.
		if (callback == null)
		{
			callback = new Callback<OperationResult>()
			{
				public void onCallback(OperationResult result, Exception error)
				{
					if (result != null)
					{
						UIHelper.showConfirmationDialog(me, result.getMessage());
					}
					else
					{
						AppUI.showError(me, error);
					}
				}
			};
		}

		// Always a POST, with the progress dialog tied to me.
		AppUI.requestAndReturnResult(me, true, url, params, callback);
	}

	public static void bindOnClickEventToPostAndReturnResult(View v,
			final Activity me, final String url,
			final Map<String, Object> params,
			final Callback<OperationResult> callback)
	{
		// A null alert means a click posts immediately, with no confirmation step.
		bindOnClickEventToPostAndReturnResult(v, me, null, url, params, callback);
	}

	public static void bindOnClickEventToPostAndReturnResult(View v,
			final Activity me, final String alert,
			final String url, final Map<String, Object> params,
			final Callback<OperationResult> callback)
	{
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With alert text, the POST waits until Confirm is tapped. Cancel has a null
				// listener, so it only closes the dialog.
				if (alert == null)
				{
					AppUI.postAndReturnResult(me, url, params, callback);
				}
				else
				{
					AlertDialog d = new AlertDialog.Builder(me)
					.setTitle(com.vallarex.android.R.string.app_name)
					.setIcon(com.vallarex.android.R.drawable.icon)
					.setMessage(alert)
					.setPositiveButton(com.vallarex.android.R.string.Confirm,
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							AppUI.postAndReturnResult(me, url, params, callback);
						}
					})
					.setNeutralButton (com.vallarex.android.R.string.Cancel, null)
					.create();
					d.show();										
				}
			}
		});
	}

	public static void bindOnClickEventToPostAndShowResultMessage(View v,
			final Activity me, final String url, final Map<String, Object> params)
	{
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each click sends a new POST with the same captured params map, and shows the
				// result message.
				AppUI.postAndShowResultMessage(me, url, params);
			}
		});
	}

	/**
	 * Render an adapter to an ViewGroup
	 * @param adapter
	 * @param vg
	 */
	public static void renderListAdapterToViewGroup(ListAdapter adapter, ViewGroup vg)
	{
		// Removing existing children first makes repeated calls replace the content instead of
		// appending to it.
		vg.removeAllViews();

		final int count = adapter.getCount();
		for (int i = 0; i < count; i++)
		{
			// Each row is built with a null convertView, so no views are recycled. Every row
			// exists as a child at once, which fits short lists.
			View v = adapter.getView(i, null, vg);
			vg.addView(v);
		}
	}

	/**
	 * 更新用户的经验条。
	 * @param root
	 * @param u
	 */
	public static void renderExpBar(View root, UserDetail u)
	{
		// Widths are in dip, with a 100 dip total for the "on" and "off" parts together. For
		// example, getExpPro 50 gives 50/100 × 98 = 49 on and 51 off. A value of 0 is clamped up
		// to 2 on and 98 off, and 100 gives 98 on and 2 off.
		int totalWidth = 100;

		View exp_progress = root.findViewById(com.vallarex.android.R.id.exp_bar_on);
		// The cast requires both bar views to sit in a LinearLayout. The widths are written into
		// the existing layout params objects.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) exp_progress.getLayoutParams();
		int minPadding = 2;
		int width = (int) ((double) u.getExpPro() / 100.0 * (totalWidth - minPadding));
		width = Math.max(minPadding, width);
		width = Math.min(totalWidth - minPadding, width);
		lp.width = ContextBridge.dipToPx(width);

		View exp_progress_off = root.findViewById(com.vallarex.android.R.id.exp_bar_off);
		LinearLayout.LayoutParams lpoff = (LinearLayout.LayoutParams) exp_progress_off.getLayoutParams();
		lpoff.width = ContextBridge.dipToPx(totalWidth - width);
	}

	/**
	 * Goes through the level check below. When guidance is due, the web view activity opens 200 ms
	 * later through a Handler on the calling thread's Looper. Returns true when guidance was
	 * scheduled.
	 */
	public static boolean doUserGuidance(final Activity me, final String key, int minLevel, final int contentResId)
	{
		return doUserGuidance(key, minLevel, new Callback<Void>()
				{
			@Override
			public void onCallback(Void result, Exception error)
			{
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run() {
						UserGuidanceWebViewActivity.show(me, contentResId);
					}
				}, 200L);
			}
				});
	}
	
	/**
	 * Shows the toast on each call until the stored count reaches showTimes, adding one each time.
	 * With showTimes 3, levels 0, 1 and 2 show the toast, and at level 3 the method returns false.
	 */
	public static boolean doUserGuidanceToast(final Activity me, final String key, int showTimes, final int contentResId)
	{
		int level = Preferences.getUserGuidanceLevel(key);
		
		if(level>=showTimes)
		{
			return false;
		}
		else
		{
			String mess = me.getResources().getString(contentResId);
			UIHelper.showToast(me, mess, Toast.LENGTH_LONG);
			Preferences.setUserGuidanceLevel(key, level+1);
			return true;
		}
	}

	/**
	 * Unlike the toast variant, this stores minLevel itself instead of adding one. With minLevel
	 * 2, a stored 0 shows the guidance and saves 2, and later calls return false. Passing a higher
	 * minLevel shows the guidance again. The callback runs before the level is saved.
	 */
	public static boolean doUserGuidance(final String key, int minLevel, Callback<Void> func)
	{
		int level = Preferences.getUserGuidanceLevel(key);

		// minLevel为-1时总是显示引导
		if (level >= minLevel && minLevel != -1)
		{
			return false;
		}
		else
		{
			func.onCallback(null, null);

			Preferences.setUserGuidanceLevel(key, minLevel);

			return true;
		}
	}

	public static void renderPhotos(Activity activity, SeparatedListAdapter sla, PlaceDetail object)
	{
		List<ActivitySummary> photos = object.getPhotos();
		// The photos section is added only when the list is non-null and non-empty, so places
		// without photos get no empty header.
		if (photos != null && photos.size() > 0)
		{
			sla.addSection("照片",
					new ViewRendererAdapter<List<ActivitySummary>>(activity, 
							new PhotosRenderer(activity), photos, false));				
		}
	}

	public static void renderOperatingBadges(Activity activity, SeparatedListAdapter sla, WithOperatingBadges object)
	{
		// Mirrors renderPhotos: the badge section appears only when there is at least one
		// operating badge.
		List<Badge> badges = object.getOperatingBadges();
		if (badges != null && badges.size() > 0)
		{
			sla.addSection("作用中的魔力卡",
					new ViewRendererAdapter<List<Badge>>(activity, 
							new OperatingBadgesRenderer(activity), badges, false));				
		}
	}

	/**
	 * 绑定点击事件到指定的v上，当v被点击时，会向指定的url发送请求，并显示游戏胜利界面。
	 * @param v
	 * @param activity
	 * @param url
	 * @param params
	 * @param ot
	 * @param beforeShowingGameResult 在显示游戏胜利界面之前执行的代码，如果为null则跳过执行。
	 */
	public static void bindClickToPostAndShowGameResult(View v,
			final Activity activity, final String url,
			@SuppressWarnings("rawtypes") final Map params,
			final GameResultActivity.OperationType ot,
			final Callback<OperationResult> beforeShowingGameResult)
	{
		// The params map is captured once, so every click posts the same map. The hook runs before
		// the result is handled.
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				postAndShowGameResult(activity, url, params, ot, beforeShowingGameResult);
			}

		});
	}

	public static void bindClickToPostAndShowGameResult(View v,
			final Activity activity, final String url,
			@SuppressWarnings("rawtypes") final Map params,
			final GameResultActivity.OperationType ot)
	{
		// Same as the overload above, but with no hook before the result.
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				postAndShowGameResult(activity, url, params, ot);
			}

		});
	}

	public static void postAndShowGameResult(final Activity activity, String url,
			@SuppressWarnings("rawtypes") Map params,
			final GameResultActivity.OperationType ot)
	{
		postAndShowGameResult(activity, url, params, ot, null);
	}
	

	public static void postAndShowGameResult(final Activity activity, String url,
			@SuppressWarnings("rawtypes") Map params,
			final GameResultActivity.OperationType ot,
			final Callback<OperationResult> beforeShowingGameResult)
	{
		// A non-null callback is passed in, so postAndReturnResult's default message dialog never
		// runs here.
		postAndReturnResult(activity, url, params,
				new Callback<OperationResult>()
				{
					@Override
					public void onCallback(OperationResult result,
							Exception error)
					{
						// The hook receives result and error whether or not the request succeeded,
						// and runs before the result screen or the error display.
						if (beforeShowingGameResult != null)
							beforeShowingGameResult.onCallback(result, error);

						if (result != null)
						{
							GameResultActivity.showGameResult(activity, result, ot);
						}
						else
						{
							AppUI.showError(activity, error);
						}
					}
				});
	}

	/**
	 * 渲染动作列表。
	 * 
	 * @param activity
	 * @param sla
	 * @param object
	 * @param actionFilter 一个整型数字数组，与动作的ActivityType比较，如果为null则不进行过滤。
	 */
	public static void renderActions(ListActivity activity, SeparatedListAdapter sla, WithActions object, String sectionText, int[] actionFilter)
	{
		// The guard checks object.getActions(), but the listed actions come from
		// Action.createActions(object). A filter of {1, 3} keeps only actions whose ActivityType
		// is 1 or 3. A null filter keeps every action, and an empty array keeps none. The section
		// is still added when filtering leaves nothing.
		if (object.getActions() != null && object.getActions().size() > 0)
		{
			List<Action> actions = new ArrayList<Action>();

			for (Action action : Action.createActions(object))
			{
				boolean added = false;

				if (actionFilter != null)
				{
					for (int i : actionFilter)
					{
						if (i == action.getActivityType())
						{
							added = true;
							break;
						}
					}
				}
				else
				{
					added = true;
				}

				if (added)
					actions.add(action);
			}

			sla.addSection(sectionText, new ActionListAdapter(activity, object, actions));			
		}
	}

	public static void renderActions(ListActivity activity, SeparatedListAdapter sla, WithActions object)
	{
		// Uses the default section title with no filter.
		AppUI.renderActions(activity, sla, object, "行动", null);		
	}

	public static void renderActions(ListActivity activity, SeparatedListAdapter sla, UserSummary user)
	{
		// The friendship section appears only when createActionsForUserFriendship returns
		// non-null. The general action section is always added after it, so a friendship request
		// appears above the user's other actions.
		List<Action> friendshipActions = Action.createActionsForUserFriendship(user);
		if (friendshipActions != null)
		{
			sla.addSection(String.format("%s想成为你的好友", user.getName()), new ActionListAdapter(activity, user, friendshipActions));			
		}
		sla.addSection("行动", new ActionListAdapter(activity, user, Action.createActionsForUser(user)));
	}
}
