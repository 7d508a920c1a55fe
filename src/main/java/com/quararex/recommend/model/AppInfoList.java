package com.quararex.recommend.model;

public class AppInfoList extends KeyedList<AppInfo> {
	@Override
	protected String keyOf(AppInfo appInfo) {
		return appInfo.appId;
	}

	/**
	 * The app whose appId is strKey, or null.
	 */
	public AppInfo getAppInfo(String strKey) {
		return find(strKey);
	}

	public void deleteAppInfoById(String strAppId) {
		delete(strAppId);
	}
}
