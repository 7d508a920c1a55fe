/*
 * Runs a place operation as a POST carrying the place id and reports its outcome on a list
 * activity, allowing only one operation at a time on that list. collectAndShowToastAndAnimation
 * and cleanAndShowToastAndAnimation only choose the operation type, path and animator view, then
 * hand off to postAndShowToastAndAnimation. The shared state is a tag on the activity's list view:
 * it is set before the request and cleared when the result has been dealt with. A plain success
 * shows a toast, fades the pressed button and plays a frame animation next to it; a result with
 * badges or a level-up message opens the game result screen instead.
 */
package com.vallarex.android.app.control;

import android.app.ListActivity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.GameResultActivity;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class Dirty {
	
	/**
	 * Key for the list view tag that marks an operation as in progress; any non-null value under
	 * it makes postAndShowToastAndAnimation return without doing anything.
	 */
	static final int TAG_RUNNING = 238029323;
	/**
	 * Request paths handed to AppUI.postAndReturnResult; both send the same single-entry parameter
	 * map.
	 */
	static final String URL_COLLECT = "/place/collect/";	
	static final String URL_CLEAN = "/place/clean/";
	
	/**
	 * Collect variant: uses the GetMoney operation type and the animator1 view for the success
	 * animation.
	 */
	public static void collectAndShowToastAndAnimation(final ListActivity activity, final int placeId, View button, final Callback<OperationResult> beforeShowingGameResult)
	{
		postAndShowToastAndAnimation(
				activity,
				GameResultActivity.OperationType.GetMoney,
				URL_COLLECT,
				new HashMap<String, Object>(){{this.put("id", placeId);}},
				R.id.animator1,
				button,
				beforeShowingGameResult);
	}
	
	/**
	 * Clean variant: the same flow as collect, with the Clean operation type and the animator2
	 * view.
	 */
	public static void cleanAndShowToastAndAnimation(final ListActivity activity, final int placeId, View button, final Callback<OperationResult> beforeShowingGameResult)
	{
		postAndShowToastAndAnimation(
				activity,
				GameResultActivity.OperationType.Clean,
				URL_CLEAN,
				new HashMap<String, Object>(){{this.put("id", placeId);}},
				R.id.animator2,
				button,
				beforeShowingGameResult);
	}
	
	/**
	 * Does nothing while a request is already running on this list. The running tag is cleared
	 * after a failed result, after a null result, when the button fade ends, and before the game
	 * result screen opens.
	 */
	public static void postAndShowToastAndAnimation(final ListActivity activity, final GameResultActivity.OperationType operationType, String url, Map params, final int animatorId, final View button, final Callback<OperationResult> beforeShowingGameResult)
	{		
		// the list view tag guards against concurrent operations
		if(activity.getListView().getTag(TAG_RUNNING) == null)
		{
			// The tag is set before the request starts, so a second tap while the request is in
			// flight stops at the guard above.
			activity.getListView().setTag(TAG_RUNNING, new Boolean(true));
			
			UIHelper.showToast(activity, "请稍候", Toast.LENGTH_LONG);
			
			// The server reply comes back in this callback, and result and error are passed on
			// unchanged to beforeShowingGameResult.
			AppUI.postAndReturnResult(
					null, 
					url, 
					params, 
					new Callback<OperationResult>(){
						
						@Override
						public void onCallback(final OperationResult result, final Exception error)
						{
							// When the activity is gone or finishing, all UI handling is skipped.
							if (activity != null && !activity.isFinishing())
							{
								// A null result takes the else branch, which shows the error
								// through AppUI.showError.
								if (result != null)
								{
									if(!result.isSucceed())
									{
										UIHelper.showToast(activity, result.getDetailedMessage());
										
										if(beforeShowingGameResult != null)
										{
											beforeShowingGameResult.onCallback(result, error);
										}
										
										activity.getListView().setTag(TAG_RUNNING, null);
									}
									else
									{
										// Only a plain success, with no badges and no level-up
										// message, gets the inline toast and animation. Any other
										// success goes to the game result screen.
										if(!result.hasBadges() && result.getLevelUpMessage() == null)
										{
											// The server message is normalised so that it ends in
											// "。". For example, "Done." becomes "Done。", "Done"
											// becomes "Done。", and "Done。" stays unchanged.
											String message = result.getMessage().trim();
											if(message.endsWith("."))
											{
												message = message.substring(0, message.length() - 1) + "。";
											}
											else if (!message.endsWith("。"))
											{
												message += "。";
											}
											// The type 1 amount and the type 2 amount are each
											// appended only when positive. With 5 and 3, the
											// message gets the first phrase for 5, then the joined
											// phrase for 3, then a closing "。".
											int coinAmount = result.getAmountOfRewardOfType(1);										
											if(coinAmount > 0)
											{
												message += String.format("获得%s魔力币", coinAmount);
											}
											int expAmount = result.getAmountOfRewardOfType(2);
											if(expAmount > 0)
											{
												// When the type 1 phrase was already added, the
												// second phrase uses the joining form, so both
												// amounts read as one clause.
												if(coinAmount > 0)
												{
													message += String.format("和%s经验", expAmount);
												}
												else
												{
													message += String.format("获得%s经验", expAmount);
												}
											}
											// A closing full stop is added only after at least one
											// amount phrase was appended.
											if(coinAmount > 0 || expAmount > 0)
											{
												message += "。";
											}
											UIHelper.showToast(activity, message);
											// If the layout has no view with this id, the toast is
											// shown but no animation runs.
											ImageView animator = (ImageView)activity.findViewById(animatorId);
											if(animator != null)
											{
												// A 500 ms fade on the pressed button, from fully
												// opaque to fully transparent.
												AlphaAnimation animation = new AlphaAnimation(1f, 0f);
												animation.setDuration(500);
												animation.setAnimationListener(new Animation.AnimationListener(){	

													@Override
													public void onAnimationEnd(Animation animation) {
														// On this path the operation ends when the fade
														// ends. The callback runs and the tag is cleared
														// only then, so taps stay blocked for the half
														// second of the fade.
														if(beforeShowingGameResult != null)
														{
															beforeShowingGameResult.onCallback(result, error);
														}									
														
														activity.getListView().setTag(TAG_RUNNING, null);
													}

													@Override
													public void onAnimationRepeat(Animation animation) {
														
													}

													@Override
													public void onAnimationStart(Animation animation) {
														
													}													
												 });
												button.startAnimation(animation);
												
												// The button and main view positions are both read
												// in window coordinates, so their difference gives
												// the button's offset inside main. For example, a
												// button top at 300, main at 100, button height 60
												// and animator height 80 give a top padding of
												// 300-100+30-40 = 190.
												int[] buttonLocation = new int[2];
												int[] mainLocation = new int[2];
												
												activity.findViewById(R.id.main).getLocationInWindow(mainLocation);							
												button.getLocationInWindow(buttonLocation);
												
												// place the frame animation vertically centred on the button
												animator.setPadding(0, buttonLocation[1] - mainLocation[1] + button.getHeight() / 2 - animator.getHeight() / 2, 0, 0);
												// The animation is stopped before it is started, so
												// one still running from an earlier tap restarts
												// from its first frame instead of the start being
												// ignored.
												AnimationDrawable frameAnimation = (AnimationDrawable)animator.getDrawable();
												frameAnimation.stop();									
												frameAnimation.start();
											}
										}
										else
										{
											if(beforeShowingGameResult != null)
											{
												beforeShowingGameResult.onCallback(result, error);
											}
											
											activity.getListView().setTag(TAG_RUNNING, null);
											// operationType is passed through so the result screen
											// receives the operation that produced this result.
											GameResultActivity.showGameResult(activity, result, operationType);
										}
									}
								}
								else
								{
									AppUI.showError(activity, error);
									
									if(beforeShowingGameResult != null)
									{
										beforeShowingGameResult.onCallback(result, error);
									}
									
									activity.getListView().setTag(TAG_RUNNING, null);
								}
							}
						}
					});
		}
	}
}
