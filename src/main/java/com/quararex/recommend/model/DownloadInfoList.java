package com.quararex.recommend.model;

import java.util.ArrayList;

public class DownloadInfoList {
	private ArrayList<DownloadInfo> listData = new ArrayList<DownloadInfo>();

	/**
	 * The list itself; changes through this class show in it.
	 */
	public ArrayList<DownloadInfo> getListArrayData() {
		return listData;
	}

	public int getSize() {
		return listData.size();
	}

	public DownloadInfo getAt(int nIndex) {
		if (nIndex < 0 || nIndex >= listData.size()) {
			return null;
		}
		return listData.get(nIndex);
	}

	public void add(DownloadInfo info) {
		listData.add(info);
	}

	public DownloadInfo getDownloadInfo(String strAppKey) {
		for (DownloadInfo info : listData) {
			if (info.strAppKey != null && info.strAppKey.equals(strAppKey)) {
				return info;
			}
		}
		return null;
	}

	public void deleteDownloadInfo(String strAppKey) {
		DownloadInfo info = getDownloadInfo(strAppKey);
		if (info != null) {
			listData.remove(info);
		}
	}
}
