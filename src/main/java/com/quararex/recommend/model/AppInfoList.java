package com.quararex.recommend.model;

import java.util.ArrayList;

public class AppInfoList {
	private ArrayList<AppInfo> listData = new ArrayList<AppInfo>();

	public ArrayList<AppInfo> getListArrayData() {
		return listData;
	}

	public int getSize() {
		return listData.size();
	}

	public AppInfo getAt(int nIndex) {
		if (nIndex < 0 || nIndex >= listData.size()) {
			return null;
		}
		return listData.get(nIndex);
	}

	public void add(AppInfo appInfo) {
		listData.add(appInfo);
	}

	/**
	 * The app whose appId is strKey, or null.
	 */
	public AppInfo getAppInfo(String strKey) {
		for (AppInfo appInfo : listData) {
			if (appInfo.appId != null && appInfo.appId.equals(strKey)) {
				return appInfo;
			}
		}
		return null;
	}

	public void deleteAppInfoById(String strAppId) {
		AppInfo appInfo = getAppInfo(strAppId);
		if (appInfo != null) {
			listData.remove(appInfo);
		}
	}
}
