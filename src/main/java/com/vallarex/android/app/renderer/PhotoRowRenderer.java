/*
 * Photo activity row that hides container1 and has the superclass build the comment area with its
 * boolean option set to false.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.view.View;

/**
 * 带照片的activity
 */
public class PhotoRowRenderer extends ActivityRowRenderer{
	public PhotoRowRenderer(Activity activity){
		super(activity, false);
	}

	@Override
	protected void buildContainer2Comment() {
		container1.setVisibility(View.GONE);
		buildContainer2Comment(false);
	}
}
