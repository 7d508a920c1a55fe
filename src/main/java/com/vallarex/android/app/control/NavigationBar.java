/*
 * Header bar that shows a place or a user (avatar, a name formatted into a template, and an
 * optional extra icon), or a plain title, and opens the matching detail screen when tapped. Child
 * views are looked up by init, which runs on attach and at the start of each setter, so the
 * setters also work before the bar is attached as long as its children already exist. The data
 * field holds the summary passed to the last setPlace or setUser call, and onClick chooses the
 * screen from that object's runtime type.
 */
package com.vallarex.android.app.control;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.PlaceActivity;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.UIHelper;

public class NavigationBar extends RelativeLayout implements
		View.OnClickListener {

	NavigationBar me = this;
	/**
	 * Holds the PlaceSummary or UserSummary from the last setter call. It is null until one of
	 * them runs, and a null argument stores null too.
	 */
	Object data;
	ImageView navigationBar_ownerIcon_place;
	ImageView navigationBar_ownerIcon_user;
	ImageView navigationBar_staff;
	TextView navigationBar_ownerName;
	ImageView navigationBar_s;

	public NavigationBar(Context context) {
		super(context);
	}

	public NavigationBar(Context context, AttributeSet as) {
		super(context, as);
	}

	public NavigationBar(Context context, AttributeSet as, int defStyle) {
		super(context, as, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		init();
	}

	void init() {
		// The null check on the first cached view makes the lookups and the click registration
		// happen once.
		if (navigationBar_ownerIcon_place == null) {
			navigationBar_ownerIcon_place = (ImageView) me
					.findViewById(R.id.navigationBar_ownerIcon_place);
			navigationBar_ownerIcon_user = (ImageView) me
					.findViewById(R.id.navigationBar_ownerIcon_user);
			navigationBar_staff = (ImageView) me
					.findViewById(R.id.navigationBar_staff);
			navigationBar_ownerName = (TextView) me
					.findViewById(R.id.navigationBar_ownerName);

			me.setOnClickListener(this);
		}
	}

	public void setPlace(PlaceSummary ps, String titleTemplate, int iconRes) {
		init();

		// A null place is stored as well, so tapping afterwards does nothing.
		data = ps;

		navigationBar_ownerIcon_user.setVisibility(View.GONE);
		navigationBar_ownerIcon_place.setVisibility(View.VISIBLE);
		// With a null place the icon keeps whatever image it showed before and is only made
		// visible.
		if (ps != null) {
			UIHelper.renderImageView(navigationBar_ownerIcon_place, ps.getAvatar());
		}
		// titleTemplate is a String.format pattern that receives the name as its only argument,
		// for example "%s". A null place gives an empty name.
		navigationBar_ownerName.setText(String.format(titleTemplate,
				ps == null ? "" : ps.getName()));

		// A missing icon is hidden with INVISIBLE rather than GONE, so its space stays reserved in
		// the layout.
		if (iconRes != 0) {
			navigationBar_staff.setImageResource(iconRes);
			navigationBar_staff.setVisibility(View.VISIBLE);
		} else {
			navigationBar_staff.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same flow as setPlace for a user: it swaps which avatar view is visible and uses the same
	 * template and icon rules.
	 */
	public void setUser(UserSummary us, String titleTemplate, int iconRes) {
		init();

		data = us;

		navigationBar_ownerIcon_place.setVisibility(View.GONE);
		navigationBar_ownerIcon_user.setVisibility(View.VISIBLE);
		if (us != null) {
			UIHelper.renderImageView(navigationBar_ownerIcon_user, us.getAvatar());
		}
		navigationBar_ownerName.setText(String.format(titleTemplate, us == null ? "" : us
				.getName()));

		if (iconRes != 0) {
			navigationBar_staff.setImageResource(iconRes);
			navigationBar_staff.setVisibility(View.VISIBLE);
		} else {
			navigationBar_staff.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The title is set as given, without going through a format template, and both avatar views
	 * are removed from the layout.
	 */
	public void setWeb(String title) {
		init();

		navigationBar_ownerIcon_place.setVisibility(View.GONE);
		navigationBar_ownerIcon_user.setVisibility(View.GONE);
		navigationBar_ownerName.setText(title);
		navigationBar_staff.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Other data types and null are ignored. The context must be an Activity, because it is
		// cast before the screen is opened.
		if (data != null) {
			if (data instanceof UserSummary) {
				UserInfoActivity.show((Activity) me.getContext(),
						(UserSummary) data);
			} else if (data instanceof PlaceSummary) {
				PlaceActivity.showPlace((Activity) me.getContext(),
						(PlaceSummary) data);
			}
		}
	}
}
