/*
 * Builds tabs whose indicators carry a title and an optional icon, and picks the indicator style
 * by SDK level. addTab appends each id to tabIds in the same order as the tab is added to tabHost.
 * That lets setTabText map an id to the TabWidget child at the same index. On SDK levels below 4
 * the indicator is built from the title alone and setTabText changes nothing; postInit also clears
 * the tab content padding on those levels.
 */
package com.vallarex.android.app.control.base;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.Settings;
import com.vallarex.android.app.control.AndroidAPI3;
import com.vallarex.android.app.control.AndroidAPI4Plus;

public abstract class TextTabActivity extends MyTabActivity {
	
	@Override
	protected void postInit() {
		super.postInit();
		if (Settings.CURRENT_SDK_LEVEL < 4) {
			FrameLayout flTabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
			flTabContent.setPadding(0, 0, 0, 0);
		}
	}
	
	private static void setTabIndicator(TabHost.TabSpec spec, String title, View view) {
		if (Settings.CURRENT_SDK_LEVEL < 4) {
			AndroidAPI3.setTabIndicator(spec, title);
		} else {
			AndroidAPI4Plus.setTabIndicator(spec, view);
		}
	}
	
	protected void addTab(String id, String title, int iconRes, int layout) {
		// The id is recorded before the tab is added, so an index in tabIds matches the child
		// index in the TabWidget. setTabText depends on that match.
		tabIds.add(id);
		
		TabHost.TabSpec spec = tabHost.newTabSpec(id);
		spec.setContent(layout);
		View view = prepareTabView(title, iconRes);
		setTabIndicator(spec, title, view);
		tabHost.addTab(spec);
	}
	
	protected void addTab(String id, String title, int iconRes, Intent intent) {
		tabIds.add(id);
		
		TabHost.TabSpec spec = tabHost.newTabSpec(id);
		spec.setContent(intent);
		View view = prepareTabView(title, iconRes);
		setTabIndicator(spec, title, view);
		tabHost.addTab(spec);
	}

	protected void setTabText(String id, String text) {
		TabWidget tw = tabHost.getTabWidget();
		// Scans from the last id back to the first, and every matching id gets the text, so
		// duplicate ids are all updated.
		for (int i = tabIds.size() - 1; i > -1; --i) {
			if (id.equals(tabIds.get(i))) {
				// Below level 4 the match is found but the text is left unchanged.
				if (Settings.CURRENT_SDK_LEVEL > 3) {
					View view = tw.getChildTabViewAt(i);
					TextView tv = (TextView) view.findViewById(R.id.tvTitle);
					tv.setText(text);
				}
			}
		}
	}

	private View prepareTabView(String text, int iconRes) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_text, null);
		ImageView iv = (ImageView) view.findViewById(R.id.ivIcon);
		// An iconRes of 0 means no icon, and GONE removes the image view from the layout entirely.
		if (iconRes == 0) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setImageResource(iconRes);
		}
		TextView tv = (TextView) view.findViewById(R.id.tvTitle);
		tv.setText(text);
		return view;
	}
}
