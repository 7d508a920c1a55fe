/*
 * Shows the outcome of a game operation after the caller passes an OperationResult and an
 * OperationType through showGameResult. onCreate reads both extras and shows or hides the message,
 * reward, badge and level-up sections according to what the result holds. It then sets a fixed
 * result code for the caller. On success it also marks cached API data as stale for the place and
 * user the result names, so screens that later read them load fresh data.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.adapter.RewardListViewAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.MyNormalActivity;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.Badge;
import com.vallarex.android.common.data.MolitownAPIHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.Reward;
import com.vallarex.android.common.util.ContextBridge;

import java.util.List;

public class GameResultActivity extends MyNormalActivity{
	
	private static final String INTENT_EXTRA_RESULT = "result";
	private static final String INTENT_EXTRA_TYPE = "type";
	/**
	 * onCreate sets this for every result, successful or not, so a caller's onActivityResult can
	 * tell that this screen has closed.
	 */
	public static final int RESULT_CODE_FROM_GAMERESULT = -1398798724;
	
	public static enum OperationType {
		Checkin, Buy, Sell, Clean, GetMoney, Comment
	};
	
	ViewGroup container_card;
	ViewGroup container_norenter;
	ViewGroup container_renter;
	ViewGroup container_reward;
	ViewGroup container_reward_and_card;
	TextView detailed_message;
	ImageView game_result_title;
	
	Button button_close;
	ViewGroup list_reward;
	ViewGroup list_card;
	ViewGroup list_levelupreward;
	TextView message;
	TextView levelupmessage;
	OperationResult result;
	OperationType type;
	ViewGroup success_container;

	/**
	 * 显示游戏的结果
	 * 
	 * @param from
	 * @param result
	 * @param type
	 *            游戏的类型
	 */
	public static void showGameResult(Activity from, OperationResult result,
			OperationType type) {
		// NO_HISTORY drops the screen once the user leaves it, and EXCLUDE_FROM_RECENTS keeps it
		// out of the recents list. It is started for a result so that the caller receives
		// RESULT_CODE_FROM_GAMERESULT.
		Intent intent = ContextBridge.getIntentForClass(GameResultActivity.class);
		intent.putExtra(INTENT_EXTRA_RESULT, result);
		intent.putExtra(INTENT_EXTRA_TYPE, type);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		from.startActivityForResult(intent, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.game_result);
		container_reward = (ViewGroup) findViewById(R.id.container_reward);
		container_reward_and_card = (ViewGroup) findViewById(R.id.container_reward_and_card);
		list_reward = (ViewGroup) findViewById(R.id.list_reward);
		list_card = (ViewGroup) findViewById(R.id.list_card);
		list_levelupreward = (ViewGroup) findViewById(R.id.list_levelupreward);
		success_container = (ViewGroup) findViewById(R.id.success_container);
		message = (TextView) findViewById(R.id.message);
		levelupmessage = (TextView) findViewById(R.id.levelup_message);
		game_result_title = (ImageView) findViewById(R.id.game_result_title);
		detailed_message = (TextView) findViewById(R.id.detailed_message);
		button_close = (Button) findViewById(R.id.button_close);
		button_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		// Both extras are read unconditionally, so the activity relies on being launched through
		// showGameResult, which puts both.
		result = (OperationResult) getIntent().getExtras().get(INTENT_EXTRA_RESULT);
		type = (OperationType)getIntent().getExtras().get(INTENT_EXTRA_TYPE);
		// 游戏失败，直接显示失败信息就是了
		if (!result.isSucceed()) {
			success_container.setVisibility(View.GONE);
		} else {
			success_container.setVisibility(View.VISIBLE);
		}
		// 成功，游戏结果
		message.setText(result.getMessage());
		// 成功，详细信息
		if(result.getDetailedMessage() != null && result.getDetailedMessage().trim().length() > 0){
			detailed_message.setText(result.getDetailedMessage());
			detailed_message.setVisibility(View.VISIBLE);
		}else {
			detailed_message.setVisibility(View.GONE);
		}
		
		// 如果升级了，显示这个
		if (result.getLevelUpMessage() != null
				&& result.getLevelUpMessage().length() != 0) {
			levelupmessage.setText(result.getLevelUpMessage());
		} else {
			levelupmessage.setVisibility(View.GONE);
		}
		
		List<Reward> totalRewards = result.getTotalRewards();
		List<Badge> badges = result.getBadges();
		if((totalRewards == null || totalRewards.size() == 0) && badges != null){
			badges.size();
		}
		if (totalRewards != null && !totalRewards.isEmpty()) {
			// Rewards are rendered with the adapter's flag set to true and badges with it set to
			// false, each into its own list.
			AppUI.renderListAdapterToViewGroup(new RewardListViewAdapter(me, totalRewards, result, true), list_reward);
			list_reward.setVisibility(View.VISIBLE);
		} else {
			list_reward.setVisibility(View.GONE);
		}
		if (badges != null && !badges.isEmpty()) {
			AppUI.renderListAdapterToViewGroup(new RewardListViewAdapter(me, badges, result, false), list_card);
			list_card.setVisibility(View.VISIBLE);
		} else {
			list_card.setVisibility(View.GONE);
		}
		// The shared container is hidden only when both lists are hidden; for example, no rewards
		// and one badge leave the badge list and the container visible.
		if(list_card.getVisibility() == View.GONE && list_reward.getVisibility() == View.GONE){
			container_reward_and_card.setVisibility(View.GONE);
		}else {
			container_reward_and_card.setVisibility(View.VISIBLE);
		}
		
		// 如果升级的话
		List<Reward> levelupRewards = result.getLevelUpRewards();
		if (levelupRewards == null || levelupRewards.size() == 0) {
			list_levelupreward.setVisibility(View.GONE);
		} else {
			AppUI.renderListAdapterToViewGroup(new RewardListViewAdapter(me, levelupRewards, result, false), list_levelupreward);
		}
		// 设置游戏的结果
		setResult(RESULT_CODE_FROM_GAMERESULT);
		// Cache invalidation runs only for a successful result. For a place, the detail,
		// activities and photos are always marked stale, plus check-ins for Checkin and comments
		// for Comment.
		if(result.isSucceed()){
			if(result.getPlaceRent() != null){
				// 刷新地点
				MolitownAPIHelper.passdueCache(API.PlaceShow, result.getPlaceRent().getId());
				MolitownAPIHelper.passdueCache(API.PlaceShowActivities, result.getPlaceRent().getId());
				MolitownAPIHelper.passdueCache(API.PlaceShowPhotos, result.getPlaceRent().getId());
				if(type == OperationType.Checkin){
					//刷新签到记录
					MolitownAPIHelper.passdueCache(API.PlaceShowCheckins, result.getPlaceRent().getId());
				}
				if(type == OperationType.Comment){
					//刷新评论
					MolitownAPIHelper.passdueCache(API.PlaceShowComments, result.getPlaceRent().getId());
				}
			}
			
			if(result.getUser() != null){
				MolitownAPIHelper.passdueCache(API.UserShow, result.getUser().getId());
				MolitownAPIHelper.passdueCache(API.UserShowPhotos, result.getUser().getId());
				// For a user, the profile and photos are marked stale, the rent lists only for Buy
				// or Sell, and the user brief only when the user is the current one. A successful
				// Buy by the current user therefore marks five user entries.
				if(type == OperationType.Buy || type == OperationType.Sell){
					// 刷新租房记录
					MolitownAPIHelper.passdueCache(API.UserShowAllRents2, result.getUser().getId());
					MolitownAPIHelper.passdueCache(API.UserShowRents, result.getUser().getId());
				}
				if(result.getUser().isMe()){
					MolitownAPIHelper.passdueCache(API.UserBrief, result.getUser().getId());
				}
			}
		}
		
	}

}
