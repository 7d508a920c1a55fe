package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.Application;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.MolitownAPIHelper;
import com.vallarex.android.common.util.ContextBridge;

public class CommonWebViewActivity extends AbstractWebViewActivity {
	
	ProgressBar progress;
	TextView title;
	
	private static final String INTENT_EXTRA_URL = "url";
	
	@Override
	protected void onDestroy() {
		
		title = null;
		
		super.onDestroy();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_webview);

		this.progress = (ProgressBar)findViewById(R.id.progress);
		this.title = (TextView)findViewById(R.id.title);
		
		Uri uri = getIntent().getData();
		String url = (uri != null)
						? uri.toString().replace("molitown_", "")
						: getIntent().getStringExtra(INTENT_EXTRA_URL);

		this.loadUrl(url);
	}

	@Override
	public void onLoadingProgressChanged(int newProgress) {
		this.progress.setProgress(newProgress);
		
		if (newProgress == 100) {
			this.progress.setVisibility(View.INVISIBLE);
		} else {
			this.progress.setVisibility(View.VISIBLE);
		}
		
		if (newProgress < 100 && (getWebView().getTitle() == null
				|| getWebView().getTitle().length() == 0)) {
			this.title.setText("载入中...");
		} else {
			this.title.setText(getWebView().getTitle());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);
    	
    	switch (item.getItemId()) {
    	case R.id.refresh:
    		getWebView().reload();
    		break;
    		
    	case R.id.back:
    		finish();
    		break;
    	}
    	
    	return true;
    }
    
    public static void useBadge(Activity from, String badge_type, int id) {
    	Location location = Application.current.getLastKnownLocation();
    	
    	showWebView(from, String.format("/badge/usable?type=%s&id=%d&lng=%s&lat=%s",
    			badge_type, id,
    			(location == null) ? "" : Double.toString(location.getLongitude()),
    			(location == null) ? "" : Double.toString(location.getLatitude())
    	));
    }
    
    public static void showBadge(Activity from, int badgeId) {
    	showWebView(from, String.format("/badge/show/%s", badgeId));
    }
    
    public static void showBadgeList(Activity from, int userId) {
    	showWebView(from, String.format("/badge/list/%s", userId));
    }
    
    public static void showCardList(Activity from, int userId) {
    	showWebView(from, String.format("/badge/list/%s?card=1", userId));
    }
    
    public static void showInviteFriendForm(Activity from) {
    	MolitownAPIHelper.passdueCache(API.UserBrief);
    	MolitownAPIHelper.passdueCache(API.UserShowFriends, Preferences.getUserId());
    	
    	showWebView(from, "/user_import");
    }
    
    public static void gotoURL(Activity from, String URL){
    	showWebView(from, URL);
    }
    
    public static void showImportAvatarForm(Activity from) {
    	MolitownAPIHelper.passdueCache(API.UserBrief);
    	
    	showWebView(from, "/user_avatar");
    }
    
    public static void showUpdateAvatarDone(Activity from, boolean success) {
    	MolitownAPIHelper.passdueCache(API.UserBrief);
    	
    	showWebView(from, "/user_avatar/index?success=" + (success ? 0 : 1));
    }
    
    public static void showRequests(Activity from) {
    	MolitownAPIHelper.passdueCache(API.UserBrief);
    	
    	showWebView(from, "/user/requests");
    }
    
    public static void showMessages(Activity from) {
    	MolitownAPIHelper.passdueCache(API.UserBrief);
    	
    	showWebView(from, "/user/messages");
    }
    
    public static void showLeaderboard(Activity from) {
    	showWebView(from, "/leaderboard");
    }
    
    public static void showLeaderboardInSameCity(Activity from) {
    	showWebView(from, "/leaderboard/top");
    }
    
    public static void showStore(Activity from) {
    	MolitownAPIHelper.passdueCache(API.UserBrief);
    	
    	showWebView(from, "/store");
    }
    
    public static void showTasks(Activity from) {
    	MolitownAPIHelper.passdueCache(API.UserBrief);
    	
    	showWebView(from, "/task");
    }
    
    public static void showAccountSettings(Activity from) {
    	MolitownAPIHelper.passdueCache(API.UserBrief);
    	
    	showWebView(from, "/account/settings");
    }
    
    public static void showStatusSync(Activity from) {
    	MolitownAPIHelper.passdueCache(API.UserBrief);
    	
    	showWebView(from, "/user_sync");
    }
    
    public static void showHelp(Activity from) {
    	showWebView(from, "/help");
    }
    
    public static void showWebView(Activity from, String uri) {
    	if (uri != null) {
    		if (!uri.contains("lng=") || !uri.contains("lat=")) {
    			if (!uri.contains("?")) {
    				uri += "?";
    			}
    			
    			uri += "&" + getLocationParams();
    		}
    	}
    	
    	Intent intent = ContextBridge.getIntentForClass(CommonWebViewActivity.class);
    	intent.putExtra(INTENT_EXTRA_URL, uri);
    	
    	from.startActivity(intent);
    }
    
    public static String getLocationParams() {
        Location location = Application.current.getLastKnownLocation();
        
        return (location == null)
        		? ""
        		: "lng=" + location.getLongitude() + "&lat=" + location.getLatitude();
    }
}
