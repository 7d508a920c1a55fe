/*
 * Turns a tap on an action row into the operation for that action's activity type, working from
 * the place or user the list belongs to. Rows are drawn by a renderer through ViewRendererAdapter,
 * and taps arrive in notifyRowSelected. Before dispatch it passes the parent's API entries and id
 * to passdueCache. Several handlers then call refreshActivity, which reloads the hosting screen
 * only when it is a UserInfoActivity or a PlaceIndexActivity.
 */
package com.vallarex.android.app.adapter;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.CheckinFormActivity;
import com.vallarex.android.app.activity.CommentFormActivity;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.GameResultActivity;
import com.vallarex.android.app.activity.PlaceIndexActivity;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.app.activity.UserMessagesActivity;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.Dirty;
import com.vallarex.android.app.renderer.AbstractRenderer;
import com.vallarex.android.app.renderer.ActionListRowRenderer;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.Action;
import com.vallarex.android.common.data.MolitownAPIHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.PlaceDetail;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

import java.util.HashMap;
import java.util.List;

public class ActionListAdapter extends ViewRendererAdapter<Action> implements NotifiableAdapter {

	/**
	 * A PlaceDetail or a UserSummary the actions belong to.
	 */
	Object parentData;
	
	/**
	 * Uses ActionListRowRenderer as the default renderer for each row.
	 */
	public ActionListAdapter(ListActivity context, Object parentData, List<Action> data) {
		super(context, new ActionListRowRenderer(context), data, true);
		this.parentData = parentData;
	}
	
	/**
	 * Same as the other constructor, but the caller picks the renderer.
	 */
	public ActionListAdapter(ListActivity context, AbstractRenderer<Action> vr, Object parentData, List<Action> data) {
		super(context, vr, data, true);
		this.parentData = parentData;
	}

	/**
	 * A host screen of any other type is left as it is.
	 */
	private void refreshActivity(){
		if(activity instanceof UserInfoActivity)
			((UserInfoActivity)activity).refreshUserInfo();
		else if(activity instanceof PlaceIndexActivity)
			((PlaceIndexActivity)activity).refreshPlaceInfo();
	}
	
	@Override
	public void notifyRowSelected(int position, View v) {
		final Action action = data.get(position);
		// A disabled action ignores the tap before any cache or parameter work is done.
		if(!action.isEnabled())
			return;
		// At most one of these is non-null; if the parent is neither type, both are null and only
		// the branches that do not use them act.
		final PlaceDetail placeDetail = parentData instanceof PlaceDetail ? (PlaceDetail) parentData : null;
		final UserSummary userSummary = parentData instanceof UserSummary ? (UserSummary) parentData : null;
		// Built on every tap but read only by the buy and sell post; it holds the place id for a
		// place parent plus the latest location.
		final HashMap<String, Object> params = new HashMap<String, Object>();
		if(placeDetail != null)
			params.put("id", placeDetail.getId());
		AppUI.putLatestLocationToParams(params);
		final int at = action.getActivityType();
		if(placeDetail != null)
			MolitownAPIHelper.passdueCache(API.PlaceShow, placeDetail.getId());
		if(userSummary != null){
			// Type -3 opens the message screen and keeps the cached user entry; the brief entry is
			// passed too when the user is the current one.
			if(at != -3)
				MolitownAPIHelper.passdueCache(API.UserShow, userSummary.getId());
			if(userSummary.isMe())
				MolitownAPIHelper.passdueCache(API.UserBrief);
		}
		// Activity types with no case do nothing.
		switch(at){
		case 4:
		case 5:
			// Types 4, 5 and 6 read the place id without a check, so they expect a PlaceDetail
			// parent; the callback refreshes whether or not an error came back.
			Dirty.collectAndShowToastAndAnimation((ListActivity)activity, placeDetail.getId(), v, new Callback<OperationResult>(){
				@Override
				public void onCallback(OperationResult t, Exception error) {
					refreshActivity();
				}
			});
			break;
		case 6:
			Dirty.cleanAndShowToastAndAnimation((ListActivity)activity, placeDetail.getId(), v, new Callback<OperationResult>(){
				@Override
				public void onCallback(OperationResult t, Exception error) {
					refreshActivity();
				}
			});
			break;
		case 2:
		case 3:
			// Type 2 posts to /place/rent/ as Buy, type 3 to /place/unrent/ as Sell; the prompt
			// shows the place cost, and only the positive button posts.
			UIHelper.showOKCancelDialog(activity, 
				ContextBridge.getString(at == 2 ? R.string.Places_ConfirmToBuy : R.string.Places_ConfirmToSell, placeDetail.getCost()),  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE)
                		AppUI.postAndShowGameResult(activity, 
                			at == 2 ? "/place/rent/" : "/place/unrent/", 
                			params,
                			at == 2 ? GameResultActivity.OperationType.Buy : GameResultActivity.OperationType.Sell);
				}
			});
			break;
		case 1:
			// Types 1 and 7 cast parentData directly, so they expect a PlaceDetail parent; type 12
			// checks for one instead.
			CheckinFormActivity.show(activity, ((PlaceDetail)parentData));
			break;
		case 7:
			CommentFormActivity.show(activity, ((PlaceDetail)parentData), false);
			break;
		case 12:
			if(placeDetail != null)
				CommentFormActivity.show(activity, placeDetail, true);
			break;
		case -2:
			if (userSummary != null)
				CommonWebViewActivity.useBadge(activity, userSummary.isMe() ? "self" : "user", userSummary.getId());
			break;
		case -4:
			CommonWebViewActivity.showInviteFriendForm(activity);
			break;
		case -5:
			CommonWebViewActivity.showTasks(activity);
			break;
		case -6:
			CommonWebViewActivity.showStore(activity);
			break;
		case -3:
			if(userSummary != null)
				UserMessagesActivity.show(activity, userSummary);
			break;
		case -1:
			if(userSummary != null)
				AppUI.postAndReturnResult(activity, "/friendship/create", new HashMap<String, Object>(){{put("id", userSummary.getId());}}, new Callback<OperationResult>() {
					@Override
					public void onCallback(OperationResult t, Exception error) {
						if(t != null && t.isSucceed())
							refreshActivity();
						else
							UIHelper.showToast(activity, "添加好友出错");
					}
				});
			break;
		case -11:
		case -12:
			// Type -11 posts to accept and -12 to decline; the toast is shown only on success, but
			// the refresh runs either way.
			AppUI.postAndReturnResult(activity, at == -11 ? "/friendship/accept" : "/friendship/decline", new HashMap<String, Object>(){{put("id", userSummary.getId());}}, new Callback<OperationResult>() {
				@Override
				public void onCallback(OperationResult t, Exception error) {
					if(t != null && t.isSucceed())
						UIHelper.showToast(activity, at == -11 ? "已接受TA的好友请求" : "已忽略TA的好友请求");
					refreshActivity();
				}
			});
			break;
		case 8:
			if(placeDetail != null)
				CommonWebViewActivity.useBadge(activity, "place", placeDetail.getId());
			break;
		case -20:
			if(placeDetail != null)
				UIHelper.showNativeMapApp(activity, placeDetail);
			break;
		case -21:
			// ACTION_DIAL opens the dialer prefilled with the number from getDesc2 and leaves
			// placing the call to the user.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + action.getDesc2()));
			activity.startActivity(intent);
			break;
		case 15:
			if(placeDetail != null)
				CommonWebViewActivity.gotoURL(activity, "/place/edit/" + placeDetail.getId());
			break;
		}
	}

}
