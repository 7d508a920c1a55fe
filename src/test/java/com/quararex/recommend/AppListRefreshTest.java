package com.quararex.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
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
	public void refreshStoresTheServersAppsAndCountsTheNewOnes() throws Exception {
		TestSupport.startServer();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(RecommendAPI.init(host, "APP_ID_PLACEHOLDER", "9999"));
		// one app stored earlier: the others come as new
		AppInfo known = new AppInfo();
		known.appId = "1001";
		known.pkgName = "com.example.rmd.notes";
		DataCenter.getInstance().getDB().addAppInfo(known);

		Map<String, Object> reply = new HashMap<String, Object>();
		assertTrue(AppManager.updateAppListCache(host, new ICallBack() {
			public void doCallBack(Map<String, Object> map) {
				reply.putAll(map);
			}
		}));
		TestSupport.await("the app list", () -> !reply.isEmpty());
		assertEquals(HttpUtil.ERROR_SUCCESS, reply.get(HttpUtil.KEY_ERROR_CODE));
		TestSupport.await("the apps stored", () -> DataCenter.getInstance().getDB().getAppInfoList().getSize() == 4);
		AppInfoList stored = DataCenter.getInstance().getDB().getAppInfoList();
		assertEquals("天气早知道", stored.getAppInfo("1002").name);
		assertTrue(stored.getAppInfo("1004").isNew);
		assertEquals(3, RecommendAPI.getUpdateCount(host));
	}
}
