/*
 * Shows a place's name, address and avatar in a profile header row. Views are looked up and given
 * scrolling only when the root view changes, and null data leaves the previous content in place.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.util.UIHelper;

public class PlaceProfileRowRenderer extends AbstractRenderer<PlaceSummary>{
	TextView title, address; ImageView icon; View header;
	public PlaceProfileRowRenderer(Activity activity) {
		super(activity);
	}

	@Override
	public void render(boolean rootViewChanged, boolean dataChanged) {
		if (rootViewChanged){
			title = (TextView) findViewById(R.id.title);
			address = (TextView) findViewById(R.id.address);
			icon = (ImageView) findViewById(R.id.icon);
			header = findViewById(R.id.header);
			// The scrolling movement method lets text longer than the view be scrolled within its
			// TextView.
			title.setMovementMethod(ScrollingMovementMethod.getInstance());
			address.setMovementMethod(ScrollingMovementMethod.getInstance());
		}

		if (data != null){
			title.setText(data.getName());
			address.setText(data.getAddress());
			UIHelper.renderImageView(icon, data.getAvatar());
		}
	}

	@Override
	protected View inflectView() {
		return inflater.inflate(R.layout.place_profile_row, null);
	}
}
