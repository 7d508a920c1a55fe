package com.quararex.recommend.model;

import java.util.ArrayList;

/**
 * A list whose items are found and deleted by a text key: the base of AppInfoList (apps by appId)
 * and DownloadInfoList (downloads by app key).
 */
public abstract class KeyedList<T> {
	private ArrayList<T> listData = new ArrayList<T>();

	/**
	 * The list itself; changes through this class show in it.
	 */
	public ArrayList<T> getListArrayData() {
		return listData;
	}

	public int getSize() {
		return listData.size();
	}

	public T getAt(int nIndex) {
		if (nIndex < 0 || nIndex >= listData.size()) {
			return null;
		}
		return listData.get(nIndex);
	}

	public void add(T item) {
		listData.add(item);
	}

	protected abstract String keyOf(T item);

	/**
	 * The item whose key is strKey, or null.
	 */
	protected T find(String strKey) {
		for (T item : listData) {
			String strItemKey = keyOf(item);
			if (strItemKey != null && strItemKey.equals(strKey)) {
				return item;
			}
		}
		return null;
	}

	protected void delete(String strKey) {
		T item = find(strKey);
		if (item != null) {
			listData.remove(item);
		}
	}
}
