/*
 * A check-in form built on AbstractTextPostFormActivity for the place in placeDetailData. doPost
 * shows a progress dialog that cannot be cancelled. It then posts the place id, comment, private
 * flag, optional photo and latest location to "/place/checkin". On success it opens the game
 * result screen and finishes. On error it shows the error, and either outcome dismisses the
 * dialog.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextWatcher;

import com.vallarex.android.R;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.util.UIHelper;

import java.util.TreeMap;

/**
 * 签到表单页。
 */


public class CheckinFormActivity extends AbstractTextPostFormActivity implements TextWatcher {

	
	public static void show(Activity from,PlaceSummary place)
	{
		// Passes false as the base launcher's photo flag.
		showTextPostFormActivity(CheckinFormActivity.class,from,place,false);
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		
		button_checkin.setText(R.string.checkin);
	}

	
	@Override
	public void doPost(){
		UIHelper.showProgressDialog(me, this.getResources().getString(R.string.checkining),false);
		
		if(this.placeDetailData!=null){
		
			
			// The request's URL, method and parameters are set in the anonymous subclass's
			// instance initializer, before DataHelper.request receives it.
			DataHelper.request(OperationResult.class, new DataHelper.Request<OperationResult>(){	
				
				@Override
				public void onCompleted(OperationResult checkInData,Exception error)
				{
					// Navigation also requires me to be non-null.
					if(checkInData!=null && CheckinFormActivity.this.me!=null)
		            {
						GameResultActivity.showGameResult(CheckinFormActivity.this.me, checkInData,GameResultActivity.OperationType.Checkin);
		                CheckinFormActivity.this.me.finish();
		            }
					
					if(error!=null)
	                {
	                	AppUI.showError(CheckinFormActivity.this.me,error);
	                }
					
					// The dialog stays up only if both the result and the error are null.
					if(checkInData!=null||error!=null)
	            		UIHelper.dismissProgressDialog();
				}
				
			{
				this.setUrl("/place/checkin");
				this.setPost(true);
				this.setParams(new TreeMap<String,Object>(){{
					this.put("id", placeDetailData.getId());
					this.put("comment", edit_comment.getText().toString());
					// The private checkbox is sent as 1 or 0.
					this.put("is_private", checkbox_private.isChecked()?1:0);
					if(imageUri!=null)
						UIHelper.putBitmapToParams(this, "photo", imageUri, 720, 720);
					AppUI.putLatestLocationToParams(this);
				}});
			}});
	
		}
	}
	
	@Override
	public boolean readyForPost(){
		// Submitting requires loaded place data with a positive id.
		return placeDetailData!=null && placeDetailData.getId()>0;
	}
	
}
