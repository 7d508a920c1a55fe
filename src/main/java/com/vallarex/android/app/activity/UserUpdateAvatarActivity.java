/*
 * Uploads an image, picked through the inherited photo handling, as the user's avatar. The
 * overrides tell that handling an image is required and the small image is 200 by 200 dip. The
 * submit button posts the image together with the latest location. When a result arrives, the
 * screen opens a done page and closes.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.vallarex.android.R;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

import java.util.TreeMap;

public class UserUpdateAvatarActivity extends AbstractPhotoTakingAcitivty {

    static public void show(Activity from) {
        Intent intent = ContextBridge.getIntentForClass(UserUpdateAvatarActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected boolean isImageRequired() {
        return true;
    }

    @Override
    protected int getSmallImageWidthInDip() {
        return 200;
    }

    @Override
    protected int getSmallImageHeightInDip() {
        return 200;
    }

    private void doAvatarUpdate() {
        // Without an image the tap does nothing.
        if (imageUri != null) {
            UIHelper.showProgressDialog(me, "请稍等", false);
            DataHelper.request(OperationResult.class, new DataHelper.Request<OperationResult>() {
                {
                    setUrl("/user_avatar/upload");
                    setPost(true);
                    setParams(new TreeMap<String, Object>() {
                        {
                            // The bitmap goes under the photo key with 720 and 720 as its size
                            // arguments, and the latest location is added alongside it.
                            UIHelper.putBitmapToParams(this, "photo", imageUri, 720, 720);
                            AppUI.putLatestLocationToParams(this);
                        }
                    });
                }

                @Override
                public void onCompleted(OperationResult result, Exception e) {
                    // Any result, success or not, opens the done page with its success flag and
                    // finishes; an exception shows an error instead.
                    if (result != null && me != null) {
                        CommonWebViewActivity.showUpdateAvatarDone(me, result.isSucceed());
                        me.finish();
                    }
                    if (e != null) {
                        AppUI.showError(me, e);
                    }
                    // The progress dialog stays up until a result or an error arrives.
                    if (result != null || e != null) {
                        UIHelper.dismissProgressDialog();
                    }
                }
            });
        }
    }

    Button button_submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_update_avatar);

        button_submit = (Button) findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignoringView) {
                doAvatarUpdate();
            }
        });

        // Runs after the layout is set and the button listener is bound.
        init(savedInstanceState);
    }
}
