/*
 * Renders an empty-state panel with a message and up to three buttons: find friends, check in and
 * start chat. render binds the views and click listeners only when the root view changes. On every
 * call it places the panel according to screen orientation and shows or hides each button from the
 * render data. release detaches the listeners.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.UserFriendsActivity;
import com.vallarex.android.app.control.base.AbstractDashboardSubActivity;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

public class EmptyCheckinOrFriendRequiredViewRenderer extends AbstractRenderer<EmptyCheckinOrFriendRequiredViewRenderer_RenderData>{
	View button_addfriend;
	View button_checkinnow;
	View button_chatnow;
	TextView text;
	ViewGroup frame;

	@Override
	public void release(){
		// The listeners are anonymous inner classes that hold the renderer and its activity, so
		// they are removed before the fields are nulled. The null checks cover a release that runs
		// before any render has bound the views.
		if (button_addfriend != null){
			button_addfriend.setOnClickListener(null);
		}
		button_addfriend = null;

		if (button_checkinnow!= null){
			button_checkinnow.setOnClickListener(null);
		}
		button_checkinnow = null;

		if (button_chatnow != null)
			button_chatnow.setOnClickListener(null);
		button_chatnow = null;

		super.release();
	}

	public EmptyCheckinOrFriendRequiredViewRenderer(Activity activity) {
		super(activity);
	}

	@Override
	protected void render(boolean rootViewChanged, boolean dataChanged) {
		// Views are found and listeners set only for a new root view. A render with
		// rootViewChanged false before that would dereference null fields.
		if (rootViewChanged){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			rootView.setLayoutParams(lp);

			button_addfriend = findViewById(R.id.button_addfriend);
			button_checkinnow = findViewById(R.id.button_checkinnow);
			button_chatnow = findViewById(R.id.button_chatnow);
			text = (TextView) findViewById(R.id.text);
			frame = (ViewGroup) findViewById(R.id.frame);

			button_addfriend.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View view) {
					CommonWebViewActivity.showInviteFriendForm(activity);
				}});

			button_checkinnow.setOnClickListener(new View.OnClickListener(){
				// The host activity must be an AbstractDashboardSubActivity, or this cast throws
				// on click.
				@Override
				public void onClick(View v) {
					((AbstractDashboardSubActivity)activity).gotoTab("dashboard_checkin");
				}
			});

			button_chatnow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UserFriendsActivity.show(activity, Preferences.getUserBrief(), 1);
				}
			});
		}

		// Landscape clears the frame's gravity and fixes its height at 310dp. Portrait pins the
		// frame to the bottom by editing the existing params in place.
		if (UIHelper.getScreenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE){
			FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) frame.getLayoutParams();
			lp2.gravity = 0;
			lp2.height = ContextBridge.dipToPx(310);
			frame.setLayoutParams(lp2);
		}else{
			((FrameLayout.LayoutParams)frame.getLayoutParams()).gravity = Gravity.BOTTOM;
		}

		// With null data, the message keeps its old text and all three buttons are hidden.
		if (data != null)
			text.setText(data.Text);

		button_checkinnow.setVisibility(data != null && data.ShowCheckin ? View.VISIBLE : View.GONE);
		button_chatnow.setVisibility(data != null && data.ShowStartChat ? View.VISIBLE : View.GONE);
		button_addfriend.setVisibility(data != null && data.ShowFindFriend? View.VISIBLE : View.GONE);
	}

	@Override
	protected View inflectView() {
		return inflater.inflate(R.layout.empty_checkin_friend_required, null);
	}

}
