/*
 * Renders an activity feed row by filling container1 with a sentence built from single-line
 * TextViews. render first lets the superclass draw the row, then does one of two things: for types
 * 15 and 16 it shows HTML result text, and for other types it creates subject views, wires their
 * click listeners by activity type, and calls build to add connective labels and subjects in
 * reading order. subject1 and subject2 are fields shared by render and the build helpers, so build
 * only works after render has set them. Every path through render ends with hideContainer2IfEmpty.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.PlaceActivity;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.app.control.PredicateLayout;
import com.vallarex.android.common.util.ContextBridge;

public class ActivityRowRendererWithContainer1 extends ActivityRowRenderer{
	private TextView subject1, subject2;
	/**
	 * Each listener reads data and activity when it is clicked, not when it is attached, so one
	 * instance serves whatever row data the renderer holds at tap time.
	 */
	private View.OnClickListener
			gotoCardOrBadgeListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					CommonWebViewActivity.showBadge(activity, data.getSubjectId());
				}
			},
			gotoSubjectUserListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UserInfoActivity.show(activity, data.getSubjectUserSummary());
				}
			},
			gotoSubjectPlaceListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					PlaceActivity.showPlace(activity, data.getPlaceSummary());
				}
			},
			gotoSeconderySubjectUserListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UserInfoActivity.show(activity, data.getSecondarySubjectUserSummary());
				}
			},
			gotoSeconderySubjectPlaceListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					PlaceActivity.showPlace(activity, data.getSecondaryPlaceSummary());
				}
			}
	;

	public ActivityRowRendererWithContainer1(Activity activity, boolean detailView) {
		super(activity, detailView);

	}

    @Override
	public void render(boolean rootViewChanged, boolean dataChanged){
		super.render(rootViewChanged, dataChanged);

		// Missing or unknown data skips all container1 work and leaves container1 as the
		// superclass left it.
		if (data == null || !data.isKnownToClient()) {
			hideContainer2IfEmpty();
			return;
		}

		switch(data.getActivityType()){
		case 15:
		case 16:
			// HTML result text; links only clickable in the detail view
			text2.setText(null);

			if (isDetailView){
				container1.removeAllViews();
				TextView ultimateTextView = new TextView(activity);
				ultimateTextView.setTextAppearance(activity, R.style.Activity_List_Row1_Font_Html);
				ultimateTextView.setText(Html.fromHtml(data.getResult()));
				ultimateTextView.setHighlightColor(ContextBridge.getResources().getColor(R.color.focused));
				ultimateTextView.setMovementMethod(LinkMovementMethod.getInstance());
				container1.addView(ultimateTextView, new PredicateLayout.LayoutParams(0, 0, PredicateLayout.LayoutParams.MATCH_PARENT, PredicateLayout.LayoutParams.WRAP_CONTENT));
			}else{
				container1.removeAllViews();

				TextView ultimateTextView = new TextView(activity);
				ultimateTextView.setTextAppearance(activity, R.style.Activity_List_Row1_Font);
				// The list view strips opening and closing anchor tags before parsing. For
				// example, an anchor tag around Bob with an href shows as plain Bob, with nothing
				// tappable.
				ultimateTextView.setText(Html.fromHtml(data.getResult().replaceAll("</?[aA].*?>", "")));
				container1.addView(ultimateTextView, new PredicateLayout.LayoutParams(0, 0, PredicateLayout.LayoutParams.MATCH_PARENT, PredicateLayout.LayoutParams.WRAP_CONTENT));
			}
			hideContainer2IfEmpty();

			break;
		default:
			// Clearing first stops views from an earlier render from piling up in front of the new
			// sentence.
			container1.removeAllViews();
			subject1 = createTextViewForContainer1();
			subject1.setText(data.getSubjectName());

			switch(data.getActivityType()){
			// For type 8, subject1 opens the badge page. A nonzero secondary id adds subject2,
			// which is clickable as a place for secondary type 1, as a user for type 2, and not
			// clickable for any other type.
			case 8:
				setClickable(subject1, gotoCardOrBadgeListener);
				if (data.getSecondarySubjectId() != 0){
					subject2 = createTextViewForContainer1();
					subject2.setText(data.getSecondarySubjectName());
					switch(data.getSecondarySubjectType()){
					case 1: setClickable(subject2, gotoSeconderySubjectPlaceListener);
						break;
					case 2: setClickable(subject2, gotoSeconderySubjectUserListener);
						break;
					default:
					}
				}
				break;
			case 9:
				setClickable(subject1, gotoSubjectUserListener);
				break;
			case 10:
				setClickable(subject1, gotoCardOrBadgeListener);
				break;
			// All other types, including 1, 7 and 13, treat subject1 as a place.
			default:
				setClickable(subject1, gotoSubjectPlaceListener);
			}


			build();

			hideContainer2IfEmpty();

		}//end switch
	}

	private <T extends TextView> T setFullHeightInPredicateLayout(T v){
		// 2dp converted to pixels serves as both the first layout parameter and the top padding.
		int dip2InPx = ContextBridge.dipToPx(2);
		PredicateLayout.LayoutParams params = new PredicateLayout.LayoutParams(dip2InPx, 1, PredicateLayout.REST_OF_LINE/*do not use -1*/, PredicateLayout.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);
		v.setGravity(Gravity.CENTER_VERTICAL);
		v.setTextAppearance(activity, R.style.Activity_List_Row1_Font);
		v.setPadding(0, dip2InPx, 1, 0);
		// Single line with end ellipsis keeps each sentence fragment to one row.
		v.setEllipsize(TextUtils.TruncateAt.END);
		v.setSingleLine();

		return v;
	}

	private TextView createTextViewForContainer1(){
		TextView tv = new TextView(activity);
		setFullHeightInPredicateLayout(tv);
		return tv;
	}

	/**
	 * Appends views in reading order. An unlisted type is only logged, which leaves container1
	 * empty because render already cleared it and subject1 is never added.
	 */
	private void build(){
		switch(data.getActivityType()){
		case 1:
			// A private check-in shows only a fixed label and omits subject1, so the place is not
			// named.
			if (data.isPrivate())
				buildPrivateCheckinActivity();
			else
				buildCheckinActivity();
			break;
		case 7:
			buildCommentActivity();
			break;
		case 2:
			buildContractActivity();
			break;
		case 3:
			buildReleaseActivity();
			break;
		case 4:
			buildCollectRentActivity();
			break;
		case 5:
			buildStealRentActivity();
			break;
		case 10:
			buildGetCardActivity();
			break;
		case 9:
			buildCreateFriendshipActivity();
			break;
		case 6:
			buildCleanActivity();
			break;
		case 8:
			buildUseCardActivity();
			break;
		case 13:
			buildAddPlaceActivity();
			break;
		default:
			Log.e("ActivityBuilder", String.format("illegal activity_type: %d", data.getActivityType()));
		}
	}

	private void buildAddPlaceActivity() {
		TextView actionView = createTextViewForContainer1();
		actionView.setText("添加了地点：");
		container1.addView(actionView);
		container1.addView(subject1);
	}

	private void buildCheckinActivity(){
		buildContainer1Activity2("签到");
	}

	private void buildPrivateCheckinActivity(){
		TextView zai = createTextViewForContainer1();
		zai.setText("在某处签到");
		container1.addView(zai);
	}

	private void buildCommentActivity(){
		// A non-null image picks the photo label; otherwise the message label is used.
		boolean hasPhoto = data.getImage() != null;
		buildContainer1Activity2(hasPhoto ? "添加照片" : "发表留言");
	}

	private void buildCleanActivity(){
		buildContainer1Activity1("打扫");
	}

	private void buildStealRentActivity(){
		// The result string becomes the action text. When it is null, buildContainer1Activity2
		// adds only the label and subject. text2 is then cleared.
		buildContainer1Activity2(data.getResult());
		text2.setText(null);
	}

	private void buildCollectRentActivity(){
		buildContainer1Activity2(data.getResult());
		text2.setText(null);
	}

	private void buildContractActivity(){
		buildContainer1Activity1("购置");
	}

	private void buildReleaseActivity(){
		buildContainer1Activity1("变卖");
	}

	private void buildCreateFriendshipActivity(){
		TextView zai = createTextViewForContainer1();
		zai.setText("与");
		TextView actionView = createTextViewForContainer1();
		actionView.setText("成为好友");
		container1.addView(zai);
		container1.addView(subject1);
		container1.addView(actionView);
	}

	private void buildUseCardActivity(){
		// render creates subject2 only under the same nonzero test, so the two checks must stay in
		// step.
		if (data.getSecondarySubjectId() == 0){
			TextView zai = createTextViewForContainer1();
			zai.setText("使用了");
			container1.addView(zai);
			container1.addView(subject1);
		}else{
			TextView zai = createTextViewForContainer1();
			zai.setText("对");
			// Secondary type 1, which render treats as a place, swaps the connective label.
			if (data.getSecondarySubjectType() == 1){
				zai.setText("在");
			}
			container1.addView(zai);
			container1.addView(subject2);
			TextView used = createTextViewForContainer1();
			used.setText("使用了");
			container1.addView(used);
			container1.addView(subject1);
		}
	}

	private void buildGetCardActivity(){
		TextView zai = createTextViewForContainer1();
		zai.setText("得到了");
		container1.addView(zai);
		container1.addView(subject1);
	}

	/**
	 * The label is the action plus a fixed suffix, placed before subject1.
	 */
	private void buildContainer1Activity1(String action){
		TextView actionView = createTextViewForContainer1();
		actionView.setText(String.format("%s了", action));
		container1.addView(actionView);
		container1.addView(subject1);
	}

	/**
	 * The order is connective label, subject1, then the action with a leading space. A null
	 * action, which can come from getResult, adds only the first two views.
	 */
	private void buildContainer1Activity2(String action){
		TextView actionView = null;

		TextView zai = createTextViewForContainer1();
		zai.setText("在");
		if (action!= null){
			actionView = createTextViewForContainer1();
			actionView.setText(" " + action);
		}

		container1.addView(zai);
		container1.addView(subject1);
		if (actionView != null)
			container1.addView(actionView);
	}
}
