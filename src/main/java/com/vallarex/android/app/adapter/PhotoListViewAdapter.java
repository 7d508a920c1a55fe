/*
 * Lists ActivitySummary items whose rows are drawn by PhotoRowRenderer through
 * ViewRendererAdapter; selecting a row opens ActivityDetailActivity for that summary.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;

import com.vallarex.android.app.activity.ActivityDetailActivity;
import com.vallarex.android.app.renderer.PhotoRowRenderer;
import com.vallarex.android.common.data.ActivitySummary;

import java.util.List;

public class PhotoListViewAdapter extends ViewRendererAdapter<ActivitySummary> implements NotifiableAdapter
{
	public PhotoListViewAdapter(final Activity context, List<ActivitySummary> data) {
		super(context, new PhotoRowRenderer(context), data, true);
	}
	
	@Override
	public void notifyRowSelected(int position, View view) {
		// The position indexes data directly, so list positions must match the data list.
		ActivitySummary summary = data.get(position);
		ActivityDetailActivity.show(activity, summary);
	}
}
