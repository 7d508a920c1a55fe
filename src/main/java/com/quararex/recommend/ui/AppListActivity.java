package com.quararex.recommend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.util.ApkHelper;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.task.GetAppListTask;
import com.quararex.recommend.task.GetAppNameListTask;
import com.quararex.recommend.task.SaveAppInfoToDBTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * The recommended apps, opened by RecommendAPI.openRecommendActivity. The list comes from the
 * recommendation server (the stored one while it is fresh); each row shows the app's icon, name,
 * author, description, a "new" mark and a button by its state: download, update, installed or
 * downloading. A tap on a row opens AppDetailActivity. Layout and views are found by name.
 */
public class AppListActivity extends Activity implements ICallBack, OnItemClickListener {

	private View loadingView = null;
	private ListView appListView = null;
	private AppListAdapter appAdapter = null;
	private ArrayList<AppInfo> appListItems = new ArrayList<AppInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From the new-apps notification in a new process, the SDK is not set up yet: this loads
		// its saved list and downloads.
		if (!RecommendAPI.bInit) {
			RecommendAPI.loadSavedData(this);
		}
		setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_list"));

		findViewById(MiscUtil.getIdResIDByName(this, "back")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		loadingView = findViewById(MiscUtil.getIdResIDByName(this, "loading"));
		appListView = (ListView) findViewById(MiscUtil.getIdResIDByName(this, "app_list"));
		appAdapter = new AppListAdapter();
		appListView.setAdapter(appAdapter);
		appListView.setOnItemClickListener(this);

		// The installed ones of the server's package names go with the app-list request, so a
		// stale name list is got first.
		if (!AppManager.updateAppNameCache(this, this)) {
			loadAppList();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An app may have been installed or removed meanwhile.
		if (loadingView.getVisibility() != View.VISIBLE) {
			showAppList();
		}
	}

	/**
	 * Asks the server for the apps when the stored list is a day old, else shows the stored one.
	 */
	private void loadAppList() {
		if (!AppManager.updateAppListCache(this, this)) {
			showAppList();
		}
	}

	private void showAppList() {
		AppManager.getInstance().refreshAppInfoStatus();
		appListItems.clear();
		appListItems.addAll(DataCenter.getInstance().getAppInfoList().getListArrayData());
		loadingView.setVisibility(View.GONE);
		appListView.setVisibility(View.VISIBLE);
		appAdapter.notifyDataSetChanged();
	}

	public void doCallBack(Map<String, Object> map) {
		Integer nType = (Integer) map.get(HttpUtil.KEY_TASK_TYPE);
		if (nType == null) {
			return;
		}
		if (nType.intValue() == GetAppNameListTask.TASK_TYPE) {
			loadAppList();
		} else if (nType.intValue() == GetAppListTask.TASK_TYPE) {
			Integer nError = (Integer) map.get(HttpUtil.KEY_ERROR_CODE);
			if (nError == null || nError.intValue() != HttpUtil.ERROR_SUCCESS) {
				// The stored list, if any, is shown instead.
				boolean bNoNetwork = nError != null && (nError.intValue() == HttpUtil.ERROR_CONNECT2NETWORK
						|| nError.intValue() == HttpUtil.ERROR_NET_IO);
				MiscHelper.showToast(this, getString(MiscUtil.getStringResIDByName(this,
						bNoNetwork ? "rc_no_network" : "rc_getdata_fail")));
			}
			showAppList();
		} else if (nType.intValue() == DownloadAppFileTask.TASK_TYPE) {
			onDownloadEnd(this, map);
			appAdapter.notifyDataSetChanged();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int nPosition, long id) {
		AppInfo appInfo = appListItems.get(nPosition);
		Intent intent = new Intent(this, AppDetailActivity.class);
		intent.putExtra(Const.Intents.APP_ID, appInfo.appId);
		intent.putExtra(Const.Intents.APP_NAME, appInfo.name);
		startActivity(intent);
	}

	private class AppListAdapter extends BaseAdapter {

		public int getCount() {
			return appListItems.size();
		}

		public AppInfo getItem(int nPosition) {
			return appListItems.get(nPosition);
		}

		public long getItemId(int nPosition) {
			return nPosition;
		}

		public View getView(int nPosition, View convertView, ViewGroup parent) {
			Context ctx = AppListActivity.this;
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						MiscUtil.getLayoutResIDByName(ctx, "sdw_recommend_soft_item"), parent, false);
			}
			final AppInfo appInfo = getItem(nPosition);
			convertView.setBackgroundResource(MiscUtil.getDrawableResIDByName(ctx,
					nPosition % 2 == 0 ? "sdw_recommend_softlist_item_background1"
							: "sdw_recommend_softlist_item_background2"));

			ImageView iconView = (ImageView) convertView.findViewById(MiscUtil.getIdResIDByName(ctx, "app_icon"));
			Bitmap icon = getImage(appInfo.iconUrl, new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
			if (icon != null) {
				iconView.setImageBitmap(icon);
			} else {
				iconView.setImageResource(MiscUtil.getDrawableResIDByName(ctx, "sdw_default_icon"));
			}
			setText(convertView, "app_name", appInfo.name);
			setText(convertView, "app_author", appInfo.author);
			setText(convertView, "app_desc", appInfo.description);
			convertView.findViewById(MiscUtil.getIdResIDByName(ctx, "app_new")).setVisibility(
					appInfo.isNew ? View.VISIBLE : View.GONE);

			Button downloadButton = (Button) convertView.findViewById(MiscUtil.getIdResIDByName(ctx, "app_download"));
			setDownloadButton(downloadButton, appInfo);
			downloadButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					download(AppListActivity.this, AppListActivity.this, appInfo);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		private void setText(View row, String strId, String strText) {
			((TextView) row.findViewById(MiscUtil.getIdResIDByName(AppListActivity.this, strId))).setText(strText);
		}
	}

	/*
	 * What the list and the detail share: the download button, the download, and the images.
	 */

	/**
	 * Shows on the button what a tap does for the app: installed (no tap), downloading, update or
	 * download.
	 */
	static void setDownloadButton(Button button, AppInfo appInfo) {
		Context ctx = button.getContext();
		DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(appInfo.appId);
		String strText;
		String strBackground = "sdw_recommend_btn_download_style";
		if (appInfo.installStatus == 2) {
			strText = "rc_installed";
		} else if (dInfo != null && dInfo.nStatus == 0) {
			strText = "rc_downloading";
		} else if (appInfo.installStatus == 0) {
			strText = "rc_update";
			strBackground = "sdw_recommend_btn_update_style";
		} else {
			strText = "rc_download";
		}
		button.setText(MiscUtil.getStringResIDByName(ctx, strText));
		button.setBackgroundResource(MiscUtil.getDrawableResIDByName(ctx, strBackground));
		button.setEnabled(appInfo.installStatus != 2);
	}

	/**
	 * The download button's tap: a download under way shows in the download manager, a finished
	 * one goes to the installer, a paused or failed one continues, else the APK is fetched anew.
	 * The callback gets the DownloadAppFileTask's result (see onDownloadEnd).
	 */
	static void download(Activity activity, ICallBack callBack, AppInfo appInfo) {
		markSeen(activity, appInfo);
		DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(appInfo.appId);
		if (dInfo != null && dInfo.nStatus == 0) {
			activity.startActivity(new Intent(activity, DownloadActivity.class));
			return;
		}
		if (dInfo != null && dInfo.nStatus == 2 && new File(dInfo.strLocalPath).isFile()) {
			ApkHelper.installApk(activity, dInfo.strLocalPath);
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			MiscHelper.showToast(activity, activity.getString(MiscUtil.getStringResIDByName(activity,
					"rc_nosdcardOrProtocted")));
			return;
		}
		boolean bContinue = dInfo != null && (dInfo.nStatus == 1 || dInfo.nStatus == 3);
		DownloadAppFileTask downloadTask = new DownloadAppFileTask(activity, callBack);
		downloadTask.setUrl(MiscUtil.getDownloadUrl(appInfo.downloadUrl, appInfo.appRecoId));
		downloadTask.setSavePath(Settings.getAppDownloadPath(activity));
		downloadTask.setContinue(bContinue);
		downloadTask.setAppKey(appInfo.appId, appInfo.name);
		downloadTask.setAppBitmap(MiscUtil.getImageCachedBitmap(appInfo.iconUrl));
		if (bContinue) {
			TaskManager.continueTask(dInfo.nCookie, downloadTask, null, false);
		} else {
			TaskManager.addTask(downloadTask, null, false);
		}
		MiscHelper.showToast(activity, activity.getString(MiscUtil.getStringResIDByName(activity,
				"rc_download_begin"), appInfo.name));
	}

	/**
	 * A DownloadAppFileTask's result: a whole APK goes to the installer; a failure is told (a
	 * pause is not one).
	 */
	static void onDownloadEnd(Activity activity, Map<String, Object> map) {
		Integer nError = (Integer) map.get(HttpUtil.KEY_ERROR_CODE);
		String strPath = (String) map.get(HttpUtil.KEY_PATH);
		if (nError != null && nError.intValue() == HttpUtil.ERROR_SUCCESS && !MiscHelper.isEmpty(strPath)) {
			MiscHelper.showToast(activity, activity.getString(MiscUtil.getStringResIDByName(activity,
					"rc_download_success")));
			ApkHelper.installApk(activity, strPath);
		} else if (nError == null || nError.intValue() != HttpUtil.ERROR_SELF_CANCEL) {
			MiscHelper.showToast(activity, activity.getString(MiscUtil.getStringResIDByName(activity,
					"rc_download_fail")));
		}
	}

	/**
	 * Clears the app's "new" mark, in the list and the database.
	 */
	static void markSeen(Context ctx, AppInfo appInfo) {
		if (appInfo.isNew) {
			appInfo.isNew = false;
			SaveAppInfoToDBTask task = new SaveAppInfoToDBTask(ctx, null);
			task.setAppInfo(appInfo);
			TaskManager.addTask(task, null, false);
		}
	}

	/** Images being fetched, each by one thread. */
	private static final HashSet<String> setFetching = new HashSet<String>();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The image at strUrl from the cache, or null while it is fetched in the background;
	 * onFetched runs on the main thread once it is in the cache.
	 */
	static Bitmap getImage(final String strUrl, final Runnable onFetched) {
		if (MiscHelper.isEmpty(strUrl)) {
			return null;
		}
		Bitmap bmp = MiscUtil.getImageCachedBitmap(strUrl);
		if (bmp != null || !setFetching.add(strUrl)) {
			return bmp;
		}
		new Thread() {
			public void run() {
				final Bitmap fetched = MiscUtil.fetchImage(strUrl);
				mainHandler.post(new Runnable() {
					public void run() {
						setFetching.remove(strUrl);
						if (fetched != null) {
							onFetched.run();
						}
					}
				});
			}
		}.start();
		return null;
	}
}
