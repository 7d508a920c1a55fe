/*
 * Downloads kept in insertion order, found and removed by their strAppKey; a null key never
 * matches.
 */
package com.quararex.recommend.model;

public class DownloadInfoList extends KeyedList<DownloadInfo> {
	@Override
	protected String keyOf(DownloadInfo info) {
		return info.strAppKey;
	}

	public DownloadInfo getDownloadInfo(String strAppKey) {
		return find(strAppKey);
	}

	public void deleteDownloadInfo(String strAppKey) {
		delete(strAppKey);
	}
}
