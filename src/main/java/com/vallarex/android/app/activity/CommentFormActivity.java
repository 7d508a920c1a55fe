/*
 * A comment form for a place, built on the same base as the check-in form, that can also be opened
 * in photo mode. onCreate hides the private option and sets the hint and button text by mode.
 * doPost posts the place id, comment, optional photo and latest location to "/place/add_comment".
 * On success it shows the comment game result and finishes. readyForPost requires the place plus
 * either text or a photo.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.vallarex.android.R;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.util.UIHelper;
import com.vallarex.android.common.util.Validate;

import java.util.TreeMap;

/**
 * 评论表单页。
 */




public class CommentFormActivity extends AbstractTextPostFormActivity implements TextWatcher{
    
    public static void show(Activity from, PlaceSummary place, boolean postPhoto)
    {
        // postPhoto is forwarded to the base launcher. CheckinFormActivity always passes false
        // here.
        showTextPostFormActivity(CommentFormActivity.class,from,place,postPhoto);
    }   
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        
        // Comments have no private option, and is_private is not sent.
        checkbox_private.setVisibility(View.GONE);
        // In photo mode the hint asks for a few more words and the button reads "upload photo".
        // Otherwise the button reads "add comment".
        if(takePhoto)edit_comment.setHint("再写几句话吧？");
        if(takePhoto)button_checkin.setText("上传照片");
        else button_checkin.setText("添加留言");
        
    }

    
    @Override
    public void doPost(){
        UIHelper.showProgressDialog(me, this.getResources().getString(R.string.commenting),false);

        if(this.placeDetailData!=null){
        	
	        // The request is built the same way as in CheckinFormActivity: settings in the
	        // instance initializer and parameters in a TreeMap.
	        DataHelper.request(OperationResult.class,new DataHelper.Request<OperationResult>(){
	    		
	            @Override
	            public void onCompleted(OperationResult commentData,Exception error)
	            {
	                if(commentData!=null)
	                {
	                	GameResultActivity.showGameResult(CommentFormActivity.this.me, commentData, GameResultActivity.OperationType.Comment);
	                    CommentFormActivity.this.me.finish();
	                }
		            
	                if(error!=null)
	                {
	                	AppUI.showError(CommentFormActivity.this.me,error);
	                }
	                
	                // The progress dialog is dismissed once either a result or an error arrives.
	                if(commentData!=null||error!=null)
	            		UIHelper.dismissProgressDialog();
	            }

	        {
	        	this.setUrl("/place/add_comment");
	        	this.setPost(true);
	        	this.setParams(new TreeMap<String,Object>(){{
	        		// No is_private key is sent, matching the hidden checkbox.
	        		this.put("id", placeDetailData.getId());
	        		this.put("comment", edit_comment.getText().toString());
	        		if(imageUri!=null)
						UIHelper.putBitmapToParams(this, "photo", imageUri, 720, 720);
	        		AppUI.putLatestLocationToParams(this);
	        	}});
	        }});
        }
    }
    
    @Override
    public boolean readyForPost(){
        
    	// A valid place comes first. Without it the method returns false without a toast.
    	boolean flag = placeDetailData!=null && placeDetailData.getId()>0;
    	
        if(flag)
        {
	        // Text or a photo is enough. For example, a photo with an empty comment passes. The
	        // toast and focus appear only outside photo mode, so in photo mode a post with neither
	        // simply does not go out.
	        flag=Validate.hasText(edit_comment)||imageUri!=null;    
		    if(!flag && !takePhoto)
		    {
		    	UIHelper.showToast(this, this.getResources().getString(R.string.addcomment_no_comment_msg), Toast.LENGTH_LONG);
		    	edit_comment.requestFocus();
		    }
        }
        
        return flag;
    }
    
}
