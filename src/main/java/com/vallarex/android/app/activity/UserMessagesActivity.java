/*
 * A one-to-one chat screen that lists the stored conversation with one user and sends new messages
 * to the server. refresh fills the list from the local database, and send posts the typed text. On
 * success the returned message goes to MessageFetcher and the input is cleared. The sending flag
 * is shared state: it blocks a second send, drives the inherited loading indicator through
 * isLoading, and keeps the send button disabled.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.adapter.MessageListViewAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.common.data.Message;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.data.local.ConversationMessage;
import com.vallarex.android.common.data.local.DatabaseManager;
import com.vallarex.android.common.data.local.MessageFetcher;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.CommonHelper;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UserMessagesActivity extends AbstractMessagesActivity {

    private static final String INTENT_EXTRA_USERINFO = "userinfo";

    static public void show(Activity from, UserSummary data) {
        Intent intent = ContextBridge.getIntentForClass(UserMessagesActivity.class);
        intent.putExtra(INTENT_EXTRA_USERINFO, data);
        from.startActivity(intent);
    }

    /**
     * True from the start of a send until its callback handles the outcome; send ignores calls
     * while it is set.
     */
    boolean sending = false;

    private void setSendButtonEnabled() {
        // Enabled only when there is text and no send in flight; called after each key, text
        // change and change of sending state.
        sendButton.setEnabled(inputBox.getText().length() > 0 && !isLoading());
    }

    @Override
    public boolean isLoading() {
        return sending;
    }

    @Override
    public String getLoadingText() {
        return "\u6d88\u606f\u53d1\u9001\u4e2d...";
    }

    @Override
    public boolean hideContentWhenLoading() {
        // Keeps the conversation visible while the sending text is shown.
        return false;
    }

    private void send() {
        if (!sending) {
            sending = true;
            onLoadingChanged();
            setSendButtonEnabled();
            // Read before the input is disabled and captured for the request body.
            final String text = inputBox.getText().toString();
            inputLayout.setEnabled(false);
            AppUI.requestAndReturnResult((Activity) null, true, "/user/send_message", new HashMap<String, Object>() {

                private static final long serialVersionUID = 1L;
                {
                    put("user_id", data.getId());
                    put("content", text);
                }
            }, new Callback<OperationResult>() {

                public void onCallback(OperationResult result, Exception e) {
                    // Failure covers an exception, or a result that lacks success or a message
                    // object; the input is re-enabled and the text is kept so it can be sent
                    // again.
                    if (e != null || (result != null && !(result.isSucceed() && result.getMessageObject() != null))) {
                        UIHelper.showToast(me, getString(R.string.Messages_CannotSendMessage));
                        sending = false;
                        onLoadingChanged();
                        inputLayout.setEnabled(true);
                    } else if (result != null && result.getMessageObject() != null && result.isSucceed()) {

                        inputBox.setText("");

                        // The returned message is stored through MessageFetcher, which also sends
                        // a notification.
                        MessageFetcher.instance().addMessagesAndSendNotification(Arrays.asList(new Message[] { result.getMessageObject() }));

                        sending = false;
                        onLoadingChanged();
                        inputLayout.setEnabled(true);
                    }
                    setSendButtonEnabled();
                }

            });
        }
    }

    UserSummary data;

    Button sendButton;

    EditText inputBox;

    ViewGroup inputLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user passed by show; both send and refresh key on its id.
        data = (UserSummary) getIntent().getExtras().get(INTENT_EXTRA_USERINFO);

        sendButton = (Button) findViewById(R.id.sendButton);
        inputBox = (EditText) findViewById(R.id.inputBox);
        inputLayout = (ViewGroup) findViewById(R.id.inputLayout);

        getNavigationBar().setUser(data, getString(R.string.Messages_TitleChattingWithS), R.drawable.icon_header_chat);

        setSendButtonEnabled();

        inputBox.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                setSendButtonEnabled();
                // Enter with text sends and consumes the event, and an empty box falls through; if
                // both key down and key up arrive, the second call finds sending set and does
                // nothing.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (inputBox.getText().length() > 0) {
                        send();
                        return true;
                    }
                }
                return false;
            }
        });

        inputBox.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                setSendButtonEnabled();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.loadable_list_of_user_messages);
    }

    @Override
    public void refresh(Preferences.MessageFetchResult fetchResult) {
        DatabaseManager db = Preferences.localDB();

        // With no local database, the list is left unchanged.
        if (db != null) {
            // Opening the conversation clears this user's unread messages before loading them.
            db.clearUnreadMessages(data.getId());

            // Loads with arguments 0 and 20, then reverses the order before display.
            List<ConversationMessage> conversations = db.getMessages(data.getId(), 0, 20);
            List<ConversationMessage> conversationsReversed = CommonHelper.reverse(conversations);
            MessageListViewAdapter adapter = new MessageListViewAdapter(this, conversationsReversed);
            // Checked before the new adapter is set, since afterwards the list always has one.
            boolean isFirstLoading = getListView().getAdapter() == null;
            setListAdapterAndBindListener(adapter);
            // Scrolls to the last row on first display or after a fetch result; a refresh with a
            // null result does not scroll.
            if (isFirstLoading || fetchResult != null) {
                UIHelper.scrollToBottom(getListView());
            }
        }
    }
}
