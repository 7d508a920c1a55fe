/*
 * Shows badges as an icon list row, taking each icon URI and label from the badge. Tapping a badge
 * opens the badge page by its id; a tap with a null badge is ignored.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;

import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.common.data.Badge;

public class OperatingBadgesRenderer extends AbstractIconListRow<Badge>{

	public OperatingBadgesRenderer(Activity activity) {
		super(activity, 20);
	}

	@Override
	protected String getImageUri(Badge t) {
		return t.getIcon();
	}

	@Override
	protected String getImageName(Badge t) {
		return t.getName();
	}

	@Override
	protected void onImageClick(Badge b) {
		if (b != null){
			CommonWebViewActivity.showBadge(me, b.getId());
		}
	}

}
