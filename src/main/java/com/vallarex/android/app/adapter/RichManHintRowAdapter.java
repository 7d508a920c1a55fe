/*
 * Shows one hint row built from whether there are enough friends, and opens the same-city
 * leaderboard page whenever that row is tapped, whatever its position.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;

import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.renderer.RichManHintRowRenderer;

	public class RichManHintRowAdapter extends ViewRendererAdapter<Boolean> implements NotifiableAdapter {

		public RichManHintRowAdapter(Activity context, boolean isFriendsEnough) {
			super(
            		context,
            		new RichManHintRowRenderer(context),
            		new Boolean(isFriendsEnough),
            		false
            );
		}

		@Override
		public void notifyRowSelected(int position, View view)
		{
			CommonWebViewActivity.showLeaderboardInSameCity(activity);
		}
	}
