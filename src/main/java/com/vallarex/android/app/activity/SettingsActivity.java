/*
 * Settings screen: a SettingsListAdapter built with this activity fills the list, each row click
 * is passed to the adapter by position, and the adapter is released in onDestroy.
 */
package com.vallarex.android.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.vallarex.android.R;
import com.vallarex.android.app.adapter.SettingsListAdapter;
import com.vallarex.android.app.control.base.MyListActivity;

public class SettingsActivity extends MyListActivity {
	SettingsListAdapter adapter;

	public static final int SignedOut = 100;

	@Override
	protected void onDestroy() {
		// The adapter is created in onCreate, so it is released here before the reference is
		// dropped.
		adapter.release();
		adapter = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		adapter = new SettingsListAdapter(this);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		// Only the position is passed on. The adapter decides what each row does.
		adapter.onClick(position);
	}
}
