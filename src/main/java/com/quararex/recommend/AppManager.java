/*
 * Singleton that keeps the SDK's recommended-app list in step with what is installed, and decides
 * when server jobs are due. Each update or upload method compares a saved time, kept in
 * preferences or in a small file, with the clock. If the interval has passed, it queues a task on
 * TaskManager and returns true. refreshAppInfoStatus and saveAppList read and write the shared
 * DataCenter list. The instance methods need setContext to have run first, because
 * contextReference starts null.
 */
package com.quararex.recommend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.util.ApkHelper;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.GetAppListTask;
import com.quararex.recommend.task.GetAppNameListTask;
import com.quararex.recommend.task.GetNotifyInfoTask;
import com.quararex.recommend.task.UploadActionLogTask;
import com.quararex.recommend.task.UploadAppInfoTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 推荐安装控制类，单件。
 */
public class AppManager {

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static AppManager recommendManager = new AppManager();

	public static AppManager getInstance() {
		return recommendManager;
	}

	/**
	 * Held weakly so the SDK does not keep the host activity alive; get() returns null once the
	 * activity is collected, so callers must check.
	 */
	public WeakReference<Context> contextReference;

	private AppManager() {

	}

	public void setContext(Context ctx) {
		contextReference = new WeakReference<Context>(ctx);
	}

	public Context getContext() {
		return contextReference.get();
	}

	/**
	 * 刷新软件安装状态
	 */
	public void refreshAppInfoStatus() {

		// Stops quietly when the context is gone: no status is refreshed and no event is sent.
		if (contextReference.get() == null) {
			return;
		}
		Context ctx = contextReference.get();

		AppInfoList appList = DataCenter.getInstance().getAppInfoList();

		PackageManager pm = ctx.getPackageManager();

		for (AppInfo appInfo : appList.getListArrayData()) {
			int nCurrentInstallStatus = getAppInstallStatus(ctx, pm,
					appInfo.pkgName, appInfo.pkgVersionCode);

			// Only a change between not installed (1) and installed (2) is reported. Stored 2 and
			// now 1 means the app was removed; stored 1 and now 2 means it was installed. A
			// current status of 0 never raises an event.
			if (nCurrentInstallStatus == 1
					&& appInfo.installStatus == 2) {
				// 软件被删除
				StatAgent.onEvent(ctx, "uninstall_success", appInfo.appId);
			} else if (nCurrentInstallStatus == 2
					&& appInfo.installStatus == 1) {
				// 软件被安装
				StatAgent.onEvent(ctx, "install_success", appInfo.appId);
			}

			// The stored status is updated after the comparison, so the next refresh compares
			// against this result.
			appInfo.setInstallStatus(ctx, pm);
		}
	}

	/**
	 * 返回值：0 已安装但有新版本，1 未安装，2 已安装
	 */
	public static int getAppInstallStatus(Context context,
			PackageManager pm, String pkgName, int pkgVersionCode) {

		// A null manager is allowed and is fetched from the context; callers that loop over many
		// apps pass one in so it is looked up only once.
		if (pm == null) {
			pm = context.getPackageManager();
		}

		PackageInfo pkgInfo = null;

		// A package that is not installed throws NameNotFoundException, which leaves pkgInfo null
		// and gives 1.
		try {
			pkgInfo = pm.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (pkgInfo != null) {
			// Example: installed versionCode 5 and offered 7 gives 0; offered 5 or lower gives 2.
			if (pkgVersionCode > pkgInfo.versionCode) {
				return 0;
			}
			return 2;
		}
		return 1;
	}

	public static String getAppId(Context context) {
		return ApkHelper.getMetaData(context, "RECOMMEND_APPID");
	}

	public static boolean updateAppNameCache(Context ctx,
			final ICallBack caller) {
		long nAppNameCachedTime = PrefUtil.getAppNameListCacheTime(ctx);

		// Strictly more than seven days must have passed; a saved time of 0 qualifies.
		if ((System.currentTimeMillis() - nAppNameCachedTime) > Const.Intervals.GET_APP_NAME) {
			GetAppNameListTask task = new GetAppNameListTask(ctx, caller);
			Bundle params = MiscUtil.getCommonParams(ctx);
			TaskManager.addTask(task, params, true);
			return true;
		}

		return false;
	}

	public static boolean updateAppListCache(Context ctx,
			final ICallBack caller) {
		long nTime = 0;
		nTime = PrefUtil.getAppListCacheTime(ctx);

		// Unlike the name cache, this uses >=, so exactly one day since the last fetch is enough.
		if ((System.currentTimeMillis() - nTime) >= Const.Intervals.GET_APP_LIST) {
			GetAppListTask getAppListTask = new GetAppListTask(ctx, caller);
			Bundle bundle = MiscUtil.getAppListParams(ctx);
			TaskManager.addTask(getAppListTask, bundle, true);

			return true;
		}

		return false;
	}

	public static boolean uploadActionLog(Context ctx,
			final ICallBack caller) {
		// On first open nothing is queued, yet true is returned as if an upload had been queued.
		if (DataCenter.getInstance().bFirstOpen) {
			return true;
		}

		long nTime = 0;
		nTime = PrefUtil.getActionLogCacheTime(ctx);
		if ((System.currentTimeMillis() - nTime) >= Const.Intervals.UPLOAD_ACTION_LOG) {
			UploadActionLogTask task = new UploadActionLogTask(ctx, caller);
			// The log body is read and attached before the task is queued; the task gets null
			// params because the data travels in the body.
			byte[] postData = task.getStatLogData();
			task.setUploadData(postData);

			TaskManager.addTask(task, null, true);

			return true;
		}

		return false;
	}

	public static boolean uploadAppInfo(Context ctx,
			final ICallBack caller) {
		if (DataCenter.getInstance().bFirstOpen) {
			return true;
		}

		long lLastTime = 0;

		// The last upload time is stored as plain text in a file. Empty or absent text leaves it
		// at 0, and text that is not a number makes Long.valueOf throw NumberFormatException.
		String strLastCheckTime = MiscUtil.readFile(Const.Files.FILE_NAME_UPLOAD_APPINFO_TIME);
		if (strLastCheckTime != null && strLastCheckTime.length() > 0) {
			lLastTime = Long.valueOf(strLastCheckTime);
		}

		boolean bIsSameWeek = MiscUtil.isSameWeek(System.currentTimeMillis(),
				lLastTime);

		// Uploads at most once per week as judged by isSameWeek; false is returned when the saved
		// time falls in the current week.
		if (!bIsSameWeek) {
			UploadAppInfoTask task = new UploadAppInfoTask(ctx, caller);
			byte[] postData = task.getAppInfoData();
			task.setUploadData(postData);

			TaskManager.addTask(task, null, true);

			return true;
		}

		return false;

	}

	public static boolean checkNotify(Context ctx, final ICallBack caller) {
		long lprefTimestamp = PrefUtil.getNotifyCacheTimestamp(ctx);

		String sdTimestamp = MiscUtil.readFile(Const.Files.FILE_NAME_NOFITY_AD_TIMESTAMP);
		long lsdTimestamp = 0;
		if (!MiscHelper.isEmpty(sdTimestamp)) {
			lsdTimestamp = Long.parseLong(sdTimestamp);
		}

		// The preference and the file may disagree, so the later value wins and is written back to
		// both. Example: pref 100 and file 250 both become 250, and 250 is sent as the timestamp.
		long lLastTimestamp = Math.max(lprefTimestamp, lsdTimestamp);

		PrefUtil.setNotifyCacheTimestamp(ctx, String.valueOf(lLastTimestamp));
		MiscUtil.writeFile(String.valueOf(lLastTimestamp),
				Const.Files.FILE_NAME_NOFITY_AD_TIMESTAMP);

		long lLastGetNotifyTime = PrefUtil.getNotifyCacheTime(ctx);
		// The method returns true whether or not a fetch is queued.
		if ((System.currentTimeMillis() - lLastGetNotifyTime) > Const.Intervals.GET_NOTIFY) {
			GetNotifyInfoTask task = new GetNotifyInfoTask(ctx,
					caller);
			Bundle params = MiscUtil.getCommonParams(ctx);
			params.putString(Const.Params.PARAM_V, "1.0");
			params.putString(Const.Params.PARAM_TIMESTAMP, String.valueOf(lLastTimestamp));
			TaskManager.addTask(task, params, true);

			return true;
		}

		return true;
	}



	public static void saveAppList(Context context, AppInfoList appInfoList) {

		// A null or empty list is ignored, so the stored list stays as it was.
		if (appInfoList == null || appInfoList.getSize() == 0) {
			return;
		}
		ArrayList<String> oldAppIdList = DataCenter.getInstance().getDB()
				.getAppInfoIdList();

		PackageManager pm = context.getPackageManager();

		// With no ids stored yet, nothing is marked new, so a first save does not flag every app
		// as new.
		if (oldAppIdList.size() == 0) {
			for (int i = 0; i < appInfoList.getSize(); i++) {
				AppInfo appInfo = appInfoList.getAt(i);
				if (appInfo == null) {
					continue;
				}
				appInfo.isNew = false;
				appInfo.setInstallStatus(context, pm);
			}
		} else {
			for (int i = 0; i < appInfoList.getSize(); i++) {
				AppInfo appInfo = appInfoList.getAt(i);

				if (appInfo == null) {
					continue;
				}
				// An id missing from the stored ids marks the app as new.
				if (oldAppIdList.contains(appInfo.appId)) {
					appInfo.isNew = false;
				} else {
					appInfo.isNew = true;
				}

				// Each id that was seen is removed, so the ids left afterwards are those the
				// server no longer lists. They are deleted from the list; the database gets the
				// list as it is below.
				oldAppIdList.remove(appInfo.appId);
			}

		}

		for (int i = 0; i < oldAppIdList.size(); i++) {
			appInfoList.deleteAppInfoById(oldAppIdList.get(i));
		}

		// The whole list is stored at once, in the server's order and with the marks it shows.
		DataCenter.getInstance().getDB().saveAppInfoList(appInfoList);

		// The in-memory list is replaced after the database write, so DataCenter readers see the
		// same list that was saved.
		DataCenter.getInstance().listAppInfo = appInfoList;
	}

}
