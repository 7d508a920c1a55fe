/*
 * Tab container that builds each tab from an id, a title, an icon and either a layout or an
 * intent. Ids are recorded in tabIds in the order added, so index i in tabIds matches child tab
 * view i. On SDK level 4 and up, each tab gets an inflated indicator view with an icon, a title
 * and a badge. Below that level, a title-only indicator is used and the tab content padding is
 * cleared.
 */
package com.vallarex.android.app.control.base;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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

/**
 * Tab页面集合
 */
public abstract class MainTabActivity extends MyTabActivity {

	protected void postInit() {
		super.postInit();
		/* 适配1.5的布局. */
		if (Settings.CURRENT_SDK_LEVEL < 4) {
			FrameLayout flTabContent = (FrameLayout) this.findViewById(android.R.id.tabcontent);
			flTabContent.setPadding(0, 0, 0, 0);
		}
	}

	@SuppressWarnings("unchecked")
	protected void setBadgeCount(String id, int count) {
		TabWidget tw = tabHost.getTabWidget();
		// Every index whose id matches is updated, and badges change only above SDK level 3; a
		// count of 150 shows "99", and zero or less hides the badge.
		for (int i = tabIds.size() - 1; i > -1; i--) {
			if (id.equals(tabIds.get(i)) && Settings.CURRENT_SDK_LEVEL > 3) {
				TextView tv = (TextView) tw.getChildTabViewAt(i).findViewById(R.id.tvBadge);
				if (count > 0) {
					tv.setText(Integer.toString(Math.min(count, 99)));
					tv.setVisibility(View.VISIBLE);
				} else if (tv.getVisibility() != View.INVISIBLE) {

					tv.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private static void setTabIndicator(TabHost.TabSpec spec, String title, Drawable drawable, View view) {
		if (Settings.CURRENT_SDK_LEVEL < 4)
			AndroidAPI3.setTabIndicator(spec, title);
		else
			AndroidAPI4Plus.setTabIndicator(spec, view);

	}

	protected void addTab(String id, String title, int drawable, int layout) {
		// Recorded in step with tabHost.addTab so positions in tabIds line up with the tab
		// widget's children.
		tabIds.add(id);
		TabHost.TabSpec spec = tabHost.newTabSpec(id);
		spec.setContent(layout);
		View view = this.prepareTabView(title, drawable);
		setTabIndicator(spec, title, tabHost.getContext().getResources().getDrawable(drawable), view);
		tabHost.addTab(spec);
	}

	protected void addTab(String id, String title, int drawable, Intent intent) {
		tabIds.add(id);
		TabHost.TabSpec spec = tabHost.newTabSpec(id);
		spec.setContent(intent);
		View view = this.prepareTabView(title, drawable);
		setTabIndicator(spec, title, tabHost.getContext().getResources().getDrawable(drawable), view);
		tabHost.addTab(spec);
	}

	private View prepareTabView(String text, int drawable) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_main, null);
		TextView tv = (TextView) view.findViewById(R.id.tvTitle);
		// The title view is optional in the layout; the icon view is not.
		if (tv != null)
			tv.setText(text);
		ImageView iv = (ImageView) view.findViewById(R.id.ivIcon);
		iv.setImageResource(drawable);
		return view;
	}
}
