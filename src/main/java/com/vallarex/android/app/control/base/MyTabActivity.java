/*
 * Tab activity base that adds the MyActivityAPIs link and error handling of the other bases, and
 * builds its tabs once content is set. Every setContentView overload calls postInit. postInit
 * fetches the TabHost and calls addTabs only the first time, so subclasses create tabs there and a
 * second setContentView does not add them again.
 */
package com.vallarex.android.app.control.base;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.util.UIHelper;

import java.util.ArrayList;

public abstract class MyTabActivity extends TabActivity implements MyActivity {
	protected MyActivityAPIs api;
	protected TabHost tabHost;
	protected MyTabActivity me = this;
	/**
	 * Tab ids in the order added; subclasses append here so indexes match the tab widget.
	 */
	protected ArrayList<String> tabIds = new ArrayList<String>();

	@Override
	public void setContentView(int res) {
		super.setContentView(res);
		postInit();
	}

	@Override
	public void setContentView(View v) {
		super.setContentView(v);
		postInit();
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams lp) {
		super.setContentView(v, lp);
		postInit();
	}

	protected void postInit() {
		// A null tabHost marks the first call; addTabs runs after tabHost is set, so it can use
		// it.
		if (tabHost == null) {
			tabHost = getTabHost();
			addTabs();
		}
	}

	protected void gotoTab(String id) {
		tabHost.setCurrentTabByTag(id);
	}

	protected abstract void addTabs();



	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new MyActivityAPIs(this);
	}

	@Override
	protected void onDestroy() {
		if (api != null)
			api.release();
		api = null;
		UIHelper.dismissProgressDialog();
		me = null;
		super.onDestroy();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Presonal Implementation
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	public boolean isLoading() {
		return api == null ? false : api.isLoading();
	}

	public void onLoadingChanged() {
	}

	public void onError(Exception e) {
		AppUI.showError(this, e);
	}

	public void onDataChanged(int t, Object objectOrList) {
	}

	public void onDataChanged(API t, Object objectOrList) {
	}
}
