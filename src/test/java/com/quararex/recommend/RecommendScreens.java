package com.quararex.recommend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ITaskListener;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.MiscUtil;
import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.ActivityListActivity;
import com.vallarex.android.common.data.UserSummary;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the recommend tests share: a list screen of the app with its recommend banner, and the
 * SDK's views, which the SDK finds by name.
 */
final class RecommendScreens {
	private RecommendScreens() {
	}

	/** A list screen of the app (a user's feed), against a fresh stand-in server, on a device with an SD card. */
	static Activity openAppScreen() throws Exception {
		TestSupport.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = ActivityListActivity.getIntentForStartActivity(null, new UserSummary(1, "someone", "", 1),
				ActivityListActivity.SHOW_BOTH, true);
		return TestSupport.start(intent);
	}

	/** Taps the screen's recommend banner: the recommended apps, once the stand-in's show. */
	static AppListActivity tapBanner(Activity screen) throws Exception {
		screen.findViewById(R.id.recommend).performClick();
		AppListActivity list = TestSupport.awaitNext(screen, AppListActivity.class);
		TestSupport.await("the recommended apps", () -> appList(list).getAdapter().getCount() > 0);
		return list;
	}

	/**
	 * Taps the download button of the list's row, awaits the download's end and opens the
	 * download manager from its notification.
	 */
	static DownloadActivity downloadAndOpenManager(AppListActivity list, int row) throws Exception {
		view(row(list, row), "app_download").performClick();
		DownloadInfo info = DataCenter.getInstance().listDownload.getDownloadInfo(
				((AppInfo) appList(list).getAdapter().getItem(row)).appId);
		TestSupport.await("the download", () -> info.nStatus == 2);
		NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		return (DownloadActivity) TestSupport.start(shadowOf(shadowOf(nm).getNotification(info.nCookie).contentIntent).getSavedIntent());
	}

	static ListView appList(Activity list) {
		return (ListView) view(list, "app_list");
	}

	/** The row of the list at the position, as the list shows it. */
	static View row(Activity list, int position) {
		ListView apps = appList(list);
		return apps.getAdapter().getView(position, null, apps);
	}

	static View view(Activity activity, String id) {
		return activity.findViewById(MiscUtil.getIdResIDByName(activity, id));
	}

	static View view(View parent, String id) {
		return parent.findViewById(MiscUtil.getIdResIDByName(parent.getContext(), id));
	}

	/** The first view of the type in the tree, for the views the SDK builds in code. */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of the row of a list at the position, as the list shows it, joined by "|". */
	static String rowText(ListView rows, int position) {
		return TestSupport.texts(rows.getAdapter().getView(position, null, rows));
	}

	static String text(View parent, String id) {
		return ((TextView) view(parent, id)).getText().toString();
	}

	static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/** An HttpUtil whose transfer is cancelled at its first progress notice. */
	static HttpUtil cancelledAtFirstProgress() {
		HttpUtil http = new HttpUtil();
		http.setListener(new ITaskListener() {
			public void OnBeginTask(String strUrl, long nFinishedSize, String strPath) {}
			public void OnGetSize(long nTotalSize) {}
			public void OnNotifyProcess(long nFinishedSize) {
				http.setExit();
			}
			public void OnFinishedTask(String strPath) {}
			public void OnFailed(int nErrorCode) {}
		});
		return http;
	}
}
