/*
 * Shows a list of activity summaries, each drawn by a place-comment row renderer, and opens the
 * detail screen for the summary at the tapped position.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;

import com.vallarex.android.app.activity.ActivityDetailActivity;
import com.vallarex.android.app.renderer.PlaceCommentRowRenderer;
import com.vallarex.android.common.data.ActivitySummary;

import java.util.List;

	public class PlaceCommentListViewAdapter extends ViewRendererAdapter<ActivitySummary> implements NotifiableAdapter {

		public PlaceCommentListViewAdapter(
				Activity context,
				List<ActivitySummary> data
		) {
			super(
					context,
					new PlaceCommentRowRenderer(context),
					data
					, true
			);
		}

		@Override
		public void notifyRowSelected(int position, View view)
		{
	   		// The position indexes data directly, so it must be a valid index into that list.
	   		ActivitySummary as=data.get(position);
	   		ActivityDetailActivity.show(activity,as);

		}
	}
