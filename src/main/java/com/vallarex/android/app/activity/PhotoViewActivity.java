/*
 * Shows one image with a caption. show packs an image string and a title into an intent, and
 * onCreate reads both back, passes the image string to UIHelper.renderImageView and puts the title
 * in the title view.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.control.base.MyNormalActivity;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

public class PhotoViewActivity extends MyNormalActivity {
    /**
     * show writes these extra keys and onCreate reads them, so both must use the same constants or
     * the values come back null.
     */
    static final String INTENT_EXTRA_IMAGE = "image";
    static final String INTENT_EXTRA_TITLE = "title";

    public static void show(Activity from, String image, String title) {
        Intent intent = ContextBridge.getIntentForClass(PhotoViewActivity.class);
        intent.putExtra(INTENT_EXTRA_IMAGE, image);
        intent.putExtra(INTENT_EXTRA_TITLE, title);
        from.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_view);
        // Either value is null when the activity is started without going through show.
        String imageUrl = getIntent().getStringExtra(INTENT_EXTRA_IMAGE);
        String titleText = getIntent().getStringExtra(INTENT_EXTRA_TITLE);

        ImageView image = (ImageView) findViewById(R.id.image);
        UIHelper.renderImageView(image, imageUrl);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(titleText);
    }
}
