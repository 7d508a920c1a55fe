/*
 * Form for proposing a correction to a place. Three radio buttons choose an error type, and a
 * shared listener keeps at most one of them checked. A comment field sits beside them, and the
 * submit button posts the id, comment and type to the proposefix path. The request is sent when
 * either a type is chosen or the comment is non-empty. A result shows a confirmation dialog whose
 * click calls me.finish(), an error goes to AppUI.showError, and the progress dialog is closed
 * once either has arrived.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.vallarex.android.R;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.MyNormalActivity;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

import java.util.TreeMap;

public class PlaceProposeFixFormActivity extends MyNormalActivity implements TextWatcher {
    private static final String INTENT_EXTRA_PLACEINFO = "placeinfo";

    RadioButton radio_1;
    RadioButton radio_2;
    RadioButton radio_3;
    EditText edit_comment;
    Button button_submit;
    PlaceSummary summaryData;

    public static void showProposeFixForm(Activity from, PlaceSummary place) {
        Intent intent = ContextBridge.getIntentForClass(PlaceProposeFixFormActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACEINFO, place);
        from.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUI.requireLogin(this);

        setContentView(R.layout.place_proposefix);

        // The place is required: its id is read when the request is built.
        summaryData = (PlaceSummary) this.getIntent().getExtras().get(INTENT_EXTRA_PLACEINFO);

        edit_comment = (EditText) findViewById(R.id.edit_comment);
        radio_1 = (RadioButton) findViewById(R.id.radio_1);
        radio_2 = (RadioButton) findViewById(R.id.radio_2);
        radio_3 = (RadioButton) findViewById(R.id.radio_3);
        // The buttons are made exclusive by hand: checking one unchecks the other two. Those
        // uncheck calls run the listener again with isChecked false, which does nothing, so it
        // never loops.
        CompoundButton.OnCheckedChangeListener excudeOtherRadioListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // For example, checking radio_2 sets radio_1 and radio_3 to unchecked.
                    for (RadioButton rb : new RadioButton[] { radio_1, radio_2, radio_3 }) {
                        if (rb != buttonView) {
                            rb.setChecked(false);
                        }
                    }
                }
            }
        };
        radio_1.setOnCheckedChangeListener(excudeOtherRadioListener);
        radio_2.setOnCheckedChangeListener(excudeOtherRadioListener);
        radio_3.setOnCheckedChangeListener(excudeOtherRadioListener);
        button_submit = (Button) findViewById(R.id.button_submit);
        edit_comment.addTextChangedListener(this);
        afterTextChanged(edit_comment.getText());

        button_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPropose();
            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Returns 1, 2 or 3 for the checked button, or -1 when none is checked. If several were ever
     * checked, the ternary order gives radio_1 priority.
     */
    private int getErrorType() {
        return radio_1.isChecked() ? 1 : radio_2.isChecked() ? 2 : radio_3.isChecked() ? 3 : -1;
    }

    private void doPropose() {
        // Rejects only when both are missing. A type of 2 with an empty comment is sent, and so is
        // text with no type, which sends error_type -1.
        if (getErrorType() == -1 && (edit_comment.getText().toString().length() == 0)) {
            UIHelper.showToast(this, getResources().getString(R.string.choose_fix_type), Toast.LENGTH_LONG);
        } else {
            // The progress dialog stays open until onCompleted receives a result or an error.
            UIHelper.showProgressDialog(me, getResources().getString(R.string.proposefix_sending), false);

            // An anonymous Request subclass whose instance initializer sets the path, the POST
            // method and the parameters.
            DataHelper.request(OperationResult.class, new DataHelper.Request<OperationResult>() {
                {
                    setUrl("/place/proposefix");
                    setPost(true);
                    // The TreeMap keeps the parameters sorted by key. The values are read when the
                    // request is built, at the moment of the click.
                    setParams(new TreeMap<String, Object>() {
                        {
                            put("id", summaryData.getId());
                            put("content", edit_comment.getText().toString());
                            put("error_type", getErrorType());
                        }
                    });
                }

                @Override
                public void onCompleted(OperationResult result, Exception error) {
                    // The result check and the error check are independent, so a call with both
                    // set shows both the dialog and the error.
                    if (result != null) {
                        UIHelper.showConfirmationDialog(me, result.getMessage(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                me.finish();
                            }
                        });
                    }

                    if (error != null) {
                        AppUI.showError(me, error);
                    }

                    // If both are null, the progress dialog stays open.
                    if (result != null || error != null) {
                        UIHelper.dismissProgressDialog();
                    }
                }
            });
        }
    }
}
