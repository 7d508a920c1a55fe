/*
 * Builds the form screen for posting text about a place, which subclasses finish by supplying
 * readyForPost and doPost. The static launcher first turns a PlaceSummary into a PlaceDetail, in
 * one of three ways: by using it directly, by parsing a cached "/place/show/" response, or by
 * requesting it over the network. It then starts the given subclass with that detail and a
 * take-photo flag as extras. onCreate reads the detail back, renders the place header, keeps a
 * length counter under the comment box and lays out one toggle button per place tag. Toggling a
 * button adds or removes that tag name as a comma-separated entry in the comment text.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vallarex.android.R;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.PredicateLayout;
import com.vallarex.android.app.renderer.PlaceProfileRowRenderer;
import com.vallarex.android.common.data.PlaceDetail;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.data.Tag;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.NetworkHelper;

import java.util.List;

import org.json.JSONException;

public abstract class AbstractTextPostFormActivity extends AbstractPhotoTakingAcitivty
        implements TextWatcher {

    /**
     * Key under which the launcher stores the PlaceDetail and onCreate reads it back.
     */
    private static final String INTENT_EXTRA_PLACEINFO = "placeinfo";
    CheckBox checkbox_private;
    EditText edit_comment;
    TextView comment_length;
    Button button_checkin;
    ViewGroup container_others_view;
    ViewGroup list_others_view;
    PlaceDetail placeDetailData;

    /**
     * With a null place nothing happens. The callback shows any error through AppUI and,
     * separately, starts the activity whenever data is non-null.
     */
    protected @SuppressWarnings("rawtypes")
    static void showTextPostFormActivity(Class cls, final Activity from, PlaceSummary place, final boolean takePhoto) {

        if (place != null) {
            Callback<PlaceDetail> callback = new Callback<PlaceDetail>() {
                @Override
                public void onCallback(PlaceDetail data, Exception error) {
                    if (error != null) {
                        AppUI.showError(from, error);
                    }
                    if (data != null) {
                        Intent intent = ContextBridge.getIntentForClass(cls);
                        intent.putExtra(INTENT_EXTRA_PLACEINFO, data);
                        intent.putExtra(INTENT_EXTRA_TAKEPHOTO, takePhoto);
                        from.startActivity(intent);
                    }
                }
            };

            // A PlaceDetail already has what the form needs, so the callback runs at once, with no
            // cache lookup or request.
            if (place instanceof PlaceDetail) {
                callback.onCallback((PlaceDetail) place, null);
            } else {
                NetworkHelper.NetworkCache networkCache = NetworkHelper.getCache("/place/show/"
                        + place.getId());
                if (networkCache != null) {
                    // A cached body that fails to parse as JSON does not return here; control
                    // falls through to the network request below.
                    try {
                        callback.onCallback(new PlaceDetail(networkCache.Content), null);
                        return;
                    } catch (JSONException e) {
                        // just ignore
                    }
                }
                // Uses the same path string as the cache lookup above; the result arrives through
                // the same callback.
                AppUI.requestAndReturnResult(PlaceDetail.class, from, false,
                        "/place/show/" + place.getId(), null, callback);
            }
        }
    }

    /**
     * Built with this activity when the instance is created, and released in onDestroy before the
     * superclass tears down.
     */
    PlaceProfileRowRenderer headerRenderer = new PlaceProfileRowRenderer(this);
    View placeHeader;

    @Override
    protected void onDestroy() {
        headerRenderer.release();
        super.onDestroy();
    }

    public int getContentViewResource() {
        return R.layout.text_post_form;
    }

    protected boolean takePhoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUI.requireLogin(this);

        setContentView(getContentViewResource());
        init(savedInstanceState);

        // Expects an Intent built by showTextPostFormActivity, which always puts this extra.
        placeDetailData = (PlaceDetail) getIntent().getExtras().get(INTENT_EXTRA_PLACEINFO);

        placeHeader = findViewById(R.id.header);
        headerRenderer.refreshView(placeHeader, placeDetailData);
        checkbox_private = (CheckBox) findViewById(R.id.checkbox_private);

        edit_comment = (EditText) findViewById(R.id.edit_comment);
        comment_length = (TextView) findViewById(R.id.comment_length);
        button_checkin = (Button) findViewById(R.id.button_checkin);

        takePhoto = getIntent().getBooleanExtra(INTENT_EXTRA_TAKEPHOTO, false);

        edit_comment.addTextChangedListener(this);
        // Called once by hand so the counter shows the current length, "0/255" for an empty box,
        // before the first edit.
        afterTextChanged(edit_comment.getText());

        container_others_view = (ViewGroup) findViewById(R.id.container_others_view);
        list_others_view = (ViewGroup) findViewById(R.id.list_others_view);

        renderOthersView();

        button_checkin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readyForPost()) {
                    doPost();
                }
            }
        });
    }

    /**
     * Hides the whole container when there is no detail or no tags. removeAllViews keeps a
     * repeated call from adding the buttons twice.
     */
    private void renderOthersView() {
        List<Tag> tags = placeDetailData == null ? null : placeDetailData.getTags();
        if (tags == null || tags.size() == 0) {
            container_others_view.setVisibility(View.GONE);
            return;
        }

        list_others_view.removeAllViews();
        for (Tag tag : tags) {
            list_others_view.addView(getOthersViewTag(tag), new PredicateLayout.LayoutParams(2, 2));
        }
        container_others_view.setVisibility(View.VISIBLE);
    }

    /**
     * Wrapping both sides in commas matches whole entries only. With text "iced tea", adding "tea"
     * tests ",iced tea," for ",tea,", finds no match and appends, giving "iced tea,tea". A second
     * add of "tea" is then skipped.
     */
    private void insertTag(String tag) {
        String content = "," + edit_comment.getText() + ",";
        if (content.contains("," + tag + ",")) {
            return;
        }
        if (edit_comment.getText().length() > 0) {
            edit_comment.append(",");
        }
        edit_comment.append(tag);
    }

    private void deleteTag(String tag) {
        String oldContent = edit_comment.getText().toString();
        if (("," + oldContent + ",").contains("," + tag + ",")) {
            // Only the whole entry and one of its commas go. For example, "coffee,tea" without
            // "coffee" becomes "tea", and "iced tea,tea" without "tea" becomes "iced tea".
            oldContent = ("," + oldContent + ",").replace("," + tag + ",", ",");
            // Math.max covers removal of the only entry. "tea" becomes "," after the replace, and
            // substring(1, max(1, 0)) yields "" instead of an invalid range.
            edit_comment.setText(oldContent.substring(1, Math.max(1, oldContent.length() - 1)));
        }
    }

    /**
     * The tag name is the label in both states. Checking the button inserts the name into the
     * comment and unchecking deletes it.
     */
    private View getOthersViewTag(final Tag tag) {
        ToggleButton tagButton = new ToggleButton(me);
        tagButton.setText(tag.getName());
        tagButton.setTextOff(tag.getName());
        tagButton.setTextOn(tag.getName());
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                if (tb.isChecked()) {
                    insertTag(tag.getName());
                } else {
                    deleteTag(tag.getName());
                }
            }
        });
        return tagButton;
    }

    /**
     * Reports a 56 by 56 dip small image size to the photo-taking base class.
     */
    @Override
    protected int getSmallImageWidthInDip() {
        return 56;
    }

    @Override
    protected int getSmallImageHeightInDip() {
        return 56;
    }


    /**
     * The denominator of the counter text; this class itself does not cut text at this length.
     */
    public static final int MAX_COMMENT = 255;

    @Override
    public void afterTextChanged(Editable s) {
        comment_length.setText(String.format("%d/%d", s.length(), MAX_COMMENT));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Checked on each post click; returning false makes the click do nothing.
     */
    public abstract boolean readyForPost();

    /**
     * Runs only after readyForPost has returned true for the same click.
     */
    public abstract void doPost();

}
