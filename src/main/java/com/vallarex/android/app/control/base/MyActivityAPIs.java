/*
 * Forwards loading and data events to an activity held weakly, so pending work does not keep a
 * destroyed screen alive; events after it is collected are dropped.
 */
package com.vallarex.android.app.control.base;

import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.MolitownAPIHelper;

import java.lang.ref.WeakReference;

public class MyActivityAPIs extends MolitownAPIHelper.MultiAPI {
	WeakReference<MyActivity> activity;

	public MyActivityAPIs(MyActivity myActivity) {
		activity = new WeakReference<MyActivity>(myActivity);
	}

	@SuppressWarnings("unchecked")
	public void onDataLoadingStatusChanged(int t, boolean loadingStatus) {
		if (activity != null && activity.get() != null) {
			activity.get().onLoadingChanged();
		}
	}

	/**
	 * An error wins over data and null data is ignored; t also maps to API.values()[t] when in
	 * range, so t = -1 reaches only the int overload.
	 */
	public void onDataChanged(int t, Object dataOrList, Exception e) {
		if (e != null) {
			if (activity != null && activity.get() != null)
				activity.get().onError(e);
		} else if (dataOrList != null) {
			if (activity != null && activity.get() != null) {
				activity.get().onDataChanged(t, dataOrList);
				if (t >= 0 && t < API.values().length)
					activity.get().onDataChanged(API.values()[t], dataOrList);
			}
		}
	}
}
