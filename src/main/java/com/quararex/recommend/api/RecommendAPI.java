/*
 * Static entry points for the host app. init checks the app and channel ids and stores them in
 * DataCenter, loads saved data, installs the crash handler and starts the background timers once.
 * The resulting bInit flag lets openRecommendActivity launch the list screen after it confirms
 * that the manifest declares the SDK's activities and permissions. close stops the timers,
 * releases DataCenter and cancels download notifications. getUpdateCount works on its own to count
 * apps that are outdated or new.
 */
package com.quararex.recommend.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quararex.lib.SNBaseLib;
import com.quararex.lib.util.ApkHelper;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.CrashHandler;
import com.quararex.recommend.db.AppDBHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.ui.AppListActivity;

import java.lang.ref.WeakReference;

public class RecommendAPI {
	/**
	 * Set by a successful init and cleared by close; it gates both the timer start in init and
	 * openRecommendActivity.
	 */
	public static boolean bInit = false;
	
	
	public static int getUpdateCount(Context context) {
		int nCount = 0;
		
		DataCenter.getInstance().setContext(context);
		// Opens its own database helper rather than using DataCenter's, so it works before init;
		// the helper is closed on each return path.
		AppDBHelper db = new AppDBHelper(context);
		
		AppInfoList listAppInfo = db.getAppInfoList();
		if (listAppInfo == null) {
			db.close();
			return 0;
		}
		
		PackageManager pm = context.getPackageManager();
		for (int i=0; i < listAppInfo.getSize(); i++) {
			AppInfo appInfo = listAppInfo.getAt(i);
			if (appInfo == null) {
				continue;
			}
			// An app counts once if its installed copy is older than the one offered (0), or
			// otherwise if it is marked new. Example: one outdated app, one new uninstalled app
			// and one current, not-new app give 2.
			int status = AppManager.getAppInstallStatus(context, pm, appInfo.pkgName, appInfo.pkgVersionCode);
			// 已安装但有新版本
			if (status == 0) {
				nCount++;
			} else if (appInfo.isNew) {
				nCount++;
			}
		}
		
		db.close();
		
		return nCount;
	}
	
	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 * @param strAppId
	 *            应用id
	 * @param strChannelId
	 *            (设备安装)渠道号
	 * @return
	 */
	public static boolean init(Activity context, String strAppId,
			String strChannelId) {
		// A null or blank id makes init return false; a blank string such as "  " trims to empty.
		if (context == null) {
			return false;
		}
		if (strAppId == null || strAppId.trim().equalsIgnoreCase("")) {
			return false;
		}
		
		// The app id is stored before the channel check, so a call that fails on the channel still
		// leaves the app id set.
		DataCenter.getInstance().strAppId = strAppId;
		
		if (strChannelId == null || strChannelId.trim().equalsIgnoreCase("")) {
			return false;
		}
		
		DataCenter.getInstance().strChannelId = strChannelId;
		
		SNBaseLib.getInstance().init();
		
		// Saved data is loaded into DataCenter before the crash handler and the timers start.
		loadSavedData(context);

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(context.getApplicationContext());

		// The timers start with the first init only, as a second start would schedule them twice.
		if (!bInit) {
			ServiceManager.startService(context.getApplicationContext());
		}

		// Set even when it is already true, so repeated init calls keep the flag and skip the
		// timer start.
		bInit = true;
		
		return true;
	}
	
	/**
	 * Points the SDK at the activity and loads its saved downloads; init does this, and the SDK's
	 * screens do it when a notification opens them in a process where init has not run.
	 */
	public static void loadSavedData(Activity context) {
		AppManager.getInstance().setContext(context);
		DataCenter.getInstance().init(context);
	}

	/**
	 * 传入用户帐号，用于区分渠道sdid
	 * @param strSdid
	 */
	public static void setSdid(String strSdid) {
		// Null becomes an empty string, so this setter stores "" rather than null.
		if (strSdid == null) {
			strSdid = "";
		}
		DataCenter.getInstance().strSdId = strSdid;
	}
	
	/**
	 * 传入电话号码，用于区分来源渠道
	 * @param strPhoneNum
	 */
	public static void setPhoneNum(String strPhoneNum) {
		if (strPhoneNum == null) {
			strPhoneNum = "";
		}
		DataCenter.getInstance().strPhoneNum = strPhoneNum;
	}
	
	/**
	 * 传入渠道来源
	 * @param nPos 可选以下几个常量值， Const.Pos.MAIN_TOP, Const.Pos.MAIN_BUTTOM, Const.Pos.SETTING
	 */
	public static void setFromPos(Context context, int nPos) {
		// Stored in the stat preference file; commit writes it before returning.
		SharedPreferences preferences = context.getSharedPreferences(Const.Pref.RECOMMEND_STAT_PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit(); 
			editor.putInt(Const.Pref.KEY_FROM_POS, nPos); 
			editor.commit();
		}
	}

	/**
	 * 关闭调用接口，一般在程序退出时调用
	 */
	public static void close() {

		// Timers are cancelled and the flag cleared before DataCenter is released; stopService
		// does not use its argument, so null is passed.
		ServiceManager.stopService(null);
		bInit = false;
		DataCenter.getInstance().uninit();

		DownloadInfoList downloadList = DataCenter.getInstance().listDownload;
		// From here on, each missing piece ends the method quietly, since the timers and
		// DataCenter are already shut down.
		if (downloadList == null) {
			return;
		}

		WeakReference<Context> contextReference = DataCenter.getInstance().contextReference;
		if (contextReference == null) {
			return;
		}
		if (contextReference.get() == null) {
			return;
		}

		Activity activity = (Activity) contextReference.get();
		if (activity == null) {
			return;
		}

		NotificationManager updateNotificationManager = (NotificationManager) activity
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);

		if (updateNotificationManager == null) {
			return;
		}

		for (int i = 0; i < downloadList.getSize(); i++) {
			DownloadInfo dInfo = downloadList.getAt(i);
			if (dInfo == null) {
				continue;
			}

			// Each download's nCookie is used as its notification id, so cancelling it removes
			// that download's notification.
			updateNotificationManager.cancel(dInfo.nCookie);
		}
	}

	/**
	 * 打开推荐主界面
	 * 
	 * @param activity
	 */
	public static boolean openRecommendActivity(Activity activity) {
		// Checks run in order: init, then three SDK activities, then five permissions. The first
		// failure shows a toast and returns false, and AppListActivity is started only when all of
		// them pass.
		if (!bInit) {
			MiscHelper.showToast(activity, "init failed");
			return false;
		}
		if (!ApkHelper.existActivity(activity,
				com.quararex.recommend.ui.AppListActivity.class.getName())) {
			Log.d(Const.Tag,
					"com.quararex.recommend.ui.AppListActivity not exist, please add first");
			MiscHelper.showToast(
					activity,
					"com.quararex.recommend.ui.AppListActivity not exist, please add first");
			return false;
		}
		if (!ApkHelper.existActivity(activity,
				com.quararex.recommend.ui.AppDetailActivity.class.getName())) {
			Log.d(Const.Tag,
					"com.quararex.recommend.ui.AppDetailActivity not exist, please add first");
			MiscHelper.showToast(
					activity,
					"com.quararex.recommend.ui.AppDetailActivity not exist, please add first");
			return false;
		}
		
		if (!ApkHelper.existActivity(activity,
				com.quararex.recommend.ui.DownloadActivity.class.getName())) {
			Log.d(Const.Tag,
					"com.quararex.recommend.ui.DownloadActivity not exist, please add first");
			MiscHelper.showToast(
					activity,
					"com.quararex.recommend.ui.DownloadActivity not exist, please add first");
			return false;
		}
		if (!ApkHelper.existPermission(activity,
				android.Manifest.permission.INTERNET)) {
			Log.d(Const.Tag,
					"android.permission.INTERNET permission not allow, please add first");
			MiscHelper.showToast(
					activity,
					"android.permission.INTERNET permission not allow, please add first");
			return false;
		}
		if (!ApkHelper.existPermission(activity,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Log.d(Const.Tag,
					"android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first");
			MiscHelper.showToast(
					activity,
					"android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first");
			return false;
		}
		if (!ApkHelper.existPermission(activity,
				android.Manifest.permission.READ_PHONE_STATE)) {
			Log.d(Const.Tag,
					"android.permission.READ_PHONE_STATE permission not allow, please add first");
			MiscHelper.showToast(
					activity,
					"android.permission.READ_PHONE_STATE permission not allow, please add first");
			return false;
		}
		if (!ApkHelper.existPermission(activity,
				android.Manifest.permission.ACCESS_WIFI_STATE)) {
			Log.d(Const.Tag,
					"android.permission.ACCESS_WIFI_STATE permission not allow, please add first");
			MiscHelper.showToast(
					activity,
					"android.permission.ACCESS_WIFI_STATE permission not allow, please add first");
			return false;
		}
		if (!ApkHelper.existPermission(activity,
				android.Manifest.permission.ACCESS_NETWORK_STATE)) {
			Log.d(Const.Tag,
					"android.permission.ACCESS_NETWORK_STATE permission not allow, please add first");
			MiscHelper.showToast(
					activity,
					"android.permission.ACCESS_NETWORK_STATE permission not allow, please add first");
			return false;
		}
		Intent intent = new Intent(activity, AppListActivity.class);
		activity.startActivity(intent);
		
		return true;
	}
	
}
