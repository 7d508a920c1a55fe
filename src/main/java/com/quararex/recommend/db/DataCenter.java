package com.quararex.recommend.db;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.model.phoneinfo.ScreenInfo;
import com.quararex.recommend.util.PrefUtil;

import java.lang.ref.WeakReference;

/**
 * The SDK's shared state; a singleton.
 */
public class DataCenter {

	private static DataCenter instance = new DataCenter();

	public static DataCenter getInstance() {
		return instance;
	}

	public String strAppId = null;
	public String strChannelId = null;
	public String strSdId = "";
	public String strPhoneNum = "";
	/** True in the first process in which the SDK is set up on this device. */
	public boolean bFirstOpen = false;
	/** The recommended apps: the server's last list, or the stored one until it comes. */
	public AppInfoList listAppInfo = null;
	/** The downloads, loaded from the database by init. */
	public DownloadInfoList listDownload = null;
	/** The Activity given to init (or the Context given to setContext). */
	public WeakReference<Context> contextReference = null;

	private Context appContext = null;
	private AppDBHelper db = null;

	private DataCenter() {
	}

	public void setContext(Context ctx) {
		contextReference = new WeakReference<Context>(ctx);
		appContext = ctx.getApplicationContext();
	}

	public void init(Activity activity) {
		setContext(activity);
		DeviceInfo.getInstance().init(appContext);
		ScreenInfo.init(activity);

		// Done once a process: the downloads are loaded, and the first session is noted.
		if (listDownload == null) {
			bFirstOpen = PrefUtil.getFirstOpen(appContext);
			if (bFirstOpen) {
				PrefUtil.setFirstOpen(appContext, false);
			}
			listDownload = getDB().getDownloadInfoList();
		}
	}

	/**
	 * Closes the database and drops the app list; the downloads stay for RecommendAPI.close.
	 */
	public synchronized void uninit() {
		if (db != null) {
			db.close();
			db = null;
		}
		listAppInfo = null;
	}

	/**
	 * Never null: the apps last set, else those stored, with their install status.
	 */
	public AppInfoList getAppInfoList() {
		if (listAppInfo == null) {
			AppInfoList list = getDB().getAppInfoList();
			PackageManager pm = appContext.getPackageManager();
			for (AppInfo appInfo : list.getListArrayData()) {
				appInfo.setInstallStatus(appContext, pm);
			}
			listAppInfo = list;
		}
		return listAppInfo;
	}

	public synchronized AppDBHelper getDB() {
		if (db == null) {
			db = new AppDBHelper(appContext);
		}
		return db;
	}
}
