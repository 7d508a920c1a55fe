package com.vallarex.android.app.activity;

import android.os.Bundle;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.MainTabActivity;
import com.vallarex.android.common.data.UserBrief;
import com.vallarex.android.common.data.local.DatabaseManager;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

/**
 * 此Activity的作用是：
 * 1.管理各个Tab；
 * 2.接收消息，更新Tabs中MESSAGE和ME图标上的数字；
 */
public class DashboardActivity extends MainTabActivity
{		
	public static final String INTENT_EXTRA_DEFAULT_TAB = "default_tab";
	
	public static final String TAB_INDEX = "dashboard_index";
	public static final String TAB_GETMONEY = "dashboard_get_money";
	public static final String TAB_CHECKIN = "dashboard_checkin";
	public static final String TAB_MESSAGE = "dashboard_message";
	public static final String TAB_ME = "dashboard_me";
	
	MyMessageBroadcastReceiver receiver = new MyMessageBroadcastReceiver();
	MyMeStatusBroadcastReceiver meStatusReceiver = new MyMeStatusBroadcastReceiver();
	
	@Override
	protected void onDestroy() {
		receiver = null;
		meStatusReceiver = null;
		
		super.onDestroy();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppUI.requireLogin(this)) {
            setContentView(R.layout.main);
            
            AppUI.checkForUpdateOnLaunch(this);
        }
    }
    
    @Override
    protected void addTabs() {    	
    	addTab(TAB_INDEX, "动态", R.drawable.icon_feed,
    			ContextBridge.getIntentForClass(DashboardIndexActivity.class));
    	
    	addTab(TAB_GETMONEY, "收租", R.drawable.icon_dice,
    			ContextBridge.getIntentForClass(DashboardAllRentsActivity.class));
    	
    	addTab(TAB_CHECKIN, "签到", R.drawable.icon_checkin,
    			ContextBridge.getIntentForClass(DashboardCheckinActivity.class));

    	addTab(TAB_MESSAGE, "私信", R.drawable.icon_chat,
    			ContextBridge.getIntentForClass(DashboardMessagesActivity.class));

    	addTab(TAB_ME, "ME", R.drawable.icon_me,
    			ContextBridge.getIntentForClass(UserInfoActivity.class));
    	
    	String defaultTab = getIntent().getStringExtra(INTENT_EXTRA_DEFAULT_TAB);
    	
    	if (defaultTab != null) {
	    	gotoTab(defaultTab);
    	}
    }
    
    void updateBadges() {
		DatabaseManager db = Preferences.localDB();
		
		if (db != null) {
			this.setBadgeCount(TAB_MESSAGE, db.getUnreadMessageCount());	
		}
		
		UserBrief me = Preferences.getUserBrief();
		
		if (me != null) {
			this.setBadgeCount(TAB_ME, me.getMessagesCount() + me.getPendingRequestsCount());
		}
    }
    
	// Receive the broadcasted message at all parts of the app, update UI accordingly.
    @Override
	public void onResume() {
		super.onResume();

		Preferences.registerReceiver(receiver);
		Preferences.registerReceiver(meStatusReceiver);
		
		this.updateBadges();
	}
	
    @Override
	public void onPause() {
		super.onPause();

		Preferences.unregisterReceiver(receiver);
		Preferences.unregisterReceiver(meStatusReceiver);
	}
    
	class MyMessageBroadcastReceiver extends Preferences.MessageBroadcastReceiver {
    	@Override
        public void onReceiveCompleted(Preferences.MessageFetchResult fetched) {
    		
    		if (fetched.Error) {
    			UIHelper.showToast(DashboardActivity.this, getString(R.string.Messages_CannotLoadIncomingMessages));
    		}

    		updateBadges();
        }
	}
    
	class MyMeStatusBroadcastReceiver extends Preferences.MeStatusBroadcastReceiver {
		@Override
		public void onStatusUpdated(Preferences.MeStatusUpdateResult refreshed) {
			
    		updateBadges();
		}
	}
}
