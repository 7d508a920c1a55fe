package com.quararex.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.util.PrefUtil;
import com.vallarex.android.TestSupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's app list, refreshed from the recommendation server. */
@RunWith(RobolectricTestRunner.class)
public class AppListRefreshTest {

	@Test
	public void refreshStoresTheServersAppsInItsOrderAndTheNewMarksLastOneRefresh() throws Exception {
		TestSupport.startServer();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(RecommendAPI.init(host, "APP_ID_PLACEHOLDER", "9999"));
		// one app stored earlier, third in the server's order: the others come as new
		AppInfo known = new AppInfo();
		known.appId = "1003";
		known.pkgName = "com.example.rmd.torch";
		DataCenter.getInstance().getDB().addAppInfo(known);

		refresh(host);
		AppInfoList stored = DataCenter.getInstance().getDB().getAppInfoList();
		assertEquals("1001,1002,1003,1004", ids(stored));
		assertEquals("天气早知道", stored.getAppInfo("1002").name);
		assertTrue(stored.getAppInfo("1004").isNew);
		assertEquals(3, RecommendAPI.getUpdateCount(host));

		// the next refresh knows them all; after a restart the list is the same, with no marks
		refresh(host);
		RecommendAPI.close();
		stored = DataCenter.getInstance().getAppInfoList();
		assertEquals("1001,1002,1003,1004", ids(stored));
		for (AppInfo app : stored.getListArrayData()) {
			assertFalse(app.appId, app.isNew);
		}
		assertEquals(0, RecommendAPI.getUpdateCount(host));
	}

	@Test
	public void aRequestCancelledPartWayIsNoSuccess() throws Exception {
		TestSupport.startServer();
		HttpUtil http = RecommendScreens.cancelledAtFirstProgress();
		Map<String, Object> reply = http.doGetRequest(Const.URL.BASE_ERVER_URL + "rmd/applist");
		assertNull(reply.get(HttpUtil.KEY_ERROR_CODE));
		assertNull(reply.get(HttpUtil.KEY_CONTENT));
	}

	/** Asks the server for the apps, as the daily timer does once the stored list is a day old. */
	private static void refresh(Activity host) {
		PrefUtil.setAppListCacheTime(host, 0);
		Map<String, Object> reply = new HashMap<String, Object>();
		assertTrue(AppManager.updateAppListCache(host, new ICallBack() {
			public void doCallBack(Map<String, Object> map) {
				reply.putAll(map);
			}
		}));
		TestSupport.await("the app list", () -> !reply.isEmpty());
		assertEquals(HttpUtil.ERROR_SUCCESS, reply.get(HttpUtil.KEY_ERROR_CODE));
	}

	private static String ids(AppInfoList list) {
		StringBuilder sb = new StringBuilder();
		for (AppInfo app : list.getListArrayData()) {
			sb.append(sb.length() == 0 ? "" : ",").append(app.appId);
		}
		return sb.toString();
	}
}
