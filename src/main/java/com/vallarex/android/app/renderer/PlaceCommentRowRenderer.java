/*
 * Place comment row that hides container1, then has the superclass build the comment area with
 * false.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.view.View;

public class PlaceCommentRowRenderer extends ActivityRowRenderer{
	public PlaceCommentRowRenderer(Activity activity){
		super(activity, false);
	}

	@Override
	protected void buildContainer2Comment() {
		container1.setVisibility(View.GONE);
		buildContainer2Comment(false);
	}
}
