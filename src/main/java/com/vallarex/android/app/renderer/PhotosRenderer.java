/*
 * Shows activity summaries as a row of photo thumbnails using its own row layout, center-cropping
 * each image so it fills its view. No caption is supplied because getImageName returns null.
 * Tapping a non-null item opens that activity's detail screen.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.ActivityDetailActivity;
import com.vallarex.android.common.data.ActivitySummary;

public class PhotosRenderer extends AbstractIconListRow<ActivitySummary>{

	public PhotosRenderer(Activity activity) {
		super(activity, 20);
	}

	@Override
	protected void configImageView(ImageView iv, ActivitySummary d) {
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	protected View inflectView() {
		return inflater.inflate(R.layout.photoicon_list_row, null);
	}

	@Override
	protected String getImageUri(ActivitySummary t) {
		return t.getImage();
	}

	@Override
	protected String getImageName(ActivitySummary t) {
		return null;
	}

	@Override
	protected void onImageClick(ActivitySummary t) {
		if (t != null){
			ActivityDetailActivity.show(activity, t);
		}
	}
}
