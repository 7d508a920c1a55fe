/*
 * Writes an app and a finished download straight into the database and marks both list caches
 * fresh. Then, without RecommendAPI being initialized, it starts the download manager and the app
 * list as notifications would, and checks that each shows the saved entry.
 */
package com.quararex.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.AppDBHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.PrefUtil;
import com.vallarex.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's screens that its notifications open, in a process where the app has not set it up. */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

	@Test
	public void downloadsAndAppListOpenFromNotificationsShowingTheSavedData() throws Exception {
		TestSupport.startServer();
		Context app = RuntimeEnvironment.getApplication();
		// what an earlier process saved: one app (its list fresh) and its finished download
		AppInfo notes = new AppInfo();
		notes.appId = "1001";
		notes.name = "随手记事";
		notes.pkgName = "com.example.rmd.notes";
		DownloadInfo download = new DownloadInfo();
		download.strAppKey = "1001";
		download.strFileTitle = "随手记事";
		download.nStatus = 2;
		AppDBHelper saved = new AppDBHelper(app);
		saved.addAppInfo(notes);
		saved.addDownloadInfo(download);
		saved.close();
		PrefUtil.setAppNameListCacheTime(app, System.currentTimeMillis());
		// Timestamps of now mark both cached lists as fresh, so the single saved app is what the
		// list is expected to show.
		PrefUtil.setAppListCacheTime(app, System.currentTimeMillis());
		// This guards the premise: a prior init in the same process would let the test pass
		// without a cold start.
		assertFalse(RecommendAPI.bInit);

		// FLAG_ACTIVITY_NEW_TASK is added because a notification starts the activity from outside
		// any task.
		Activity manager = TestSupport.start(new Intent(app, DownloadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		ListView downloads = RecommendScreens.find(manager.getWindow().getDecorView(), ListView.class);
		assertEquals(1, downloads.getAdapter().getCount());
		assertTrue(RecommendScreens.rowText(downloads, 0), RecommendScreens.rowText(downloads, 0).startsWith("随手记事|"));

		// the new-apps notification, tapped in another new process
		AppManager.getInstance().contextReference = null;
		DataCenter.getInstance().listDownload = null;
		Activity list = TestSupport.start(new Intent(app, AppListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		ListView apps = RecommendScreens.appList(list);
		assertEquals(1, apps.getAdapter().getCount());
		assertTrue(RecommendScreens.rowText(apps, 0), RecommendScreens.rowText(apps, 0).startsWith("随手记事|"));
	}
}
