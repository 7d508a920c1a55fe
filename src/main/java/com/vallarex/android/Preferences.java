/*
 * Keeps the app's settings and the signed-in account in one SharedPreferences file, and relays
 * account status between components by broadcast. Getters read lazily through getPreferences,
 * which on first use also copies the stored credentials into NetworkHelper. Setters commit at once
 * and keep the in-memory copies and NetworkHelper in step. The stored user brief is cached under a
 * lock and invalidated on each write. Writing a non-null brief broadcasts its message and request
 * counts, which MeStatusBroadcastReceiver subclasses get once they are passed to registerReceiver.
 */
package com.vallarex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Environment;

import com.vallarex.android.common.data.UserBrief;
import com.vallarex.android.common.data.local.DatabaseManager;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.DebugHelper;
import com.vallarex.android.common.util.NetworkHelper;
import com.vallarex.android.common.util.TempStorage;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class Preferences {
    public static File _tmpImageForTheFuckingAndroidImageCaptureBug = new File(Environment.getExternalStorageDirectory() + "/app_tmp_img");

    public static final int GUEST_USER_ID = -1;
    
    /**
     * Returns null instead of throwing when DatabaseManager.instance() fails, after printing the
     * stack trace, so callers must check for null.
     */
    public static DatabaseManager localDB() {
        DatabaseManager dbHelper = null;
        try {
            dbHelper = DatabaseManager.instance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbHelper;            
    }

    ////////// me status result
    
    public static final String ME_STATUS_UPDATED_INTENT_ACTION = "com.vallarex.android.ME_STATUS_UPDATED";
    
    /**
     * Counts carried by ME_STATUS_UPDATED broadcasts; zero means none, and Error marks a failed
     * update.
     */
    public static class MeStatusUpdateResult {
    	public boolean Error;
    	public int SystemMessageCount = 0;
    	public int UserRequestCount = 0;
    }
    
    /**
     * Extras are added only for true or positive values, and the receiver reads absent ones as
     * false or 0, so a count of -3 arrives as 0. The broadcast goes out on the application
     * context.
     */
    static void sendNotification(MeStatusUpdateResult result) {
		Intent myIntent = new Intent(ME_STATUS_UPDATED_INTENT_ACTION);
		if (result.Error) {
			myIntent.putExtra("Error", true);
		}
		if (result.SystemMessageCount > 0) {
			myIntent.putExtra("SystemMessageCount", result.SystemMessageCount);
		}
		if (result.UserRequestCount > 0) {
			myIntent.putExtra("UserRequestCount", result.UserRequestCount);
		}
		ContextBridge.getApplication().getApplicationContext().sendBroadcast(myIntent);
    }
    
    /**
     * Rebuilds a MeStatusUpdateResult from the intent extras, using the same defaults that
     * sendNotification relies on when it omits them, and hands it to onStatusUpdated.
     */
    public static abstract class MeStatusBroadcastReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		MeStatusUpdateResult result = new MeStatusUpdateResult();
    		result.Error = intent.getBooleanExtra("Error", false);
    		result.SystemMessageCount = intent.getIntExtra("SystemMessageCount", 0);
    		result.UserRequestCount = intent.getIntExtra("UserRequestCount", 0);
    		onStatusUpdated(result);
    	}
    	
    	public abstract void onStatusUpdated(MeStatusUpdateResult result);
    }
    
    /**
     * The receiver is registered on the application context, so it stays registered beyond any
     * activity until unregisterReceiver is called with the same object. The overload is chosen by
     * the receiver's static type.
     */
    public static void registerReceiver(MeStatusBroadcastReceiver receiver) {
    	IntentFilter filter = new IntentFilter(ME_STATUS_UPDATED_INTENT_ACTION);
    	ContextBridge.getApplication().getApplicationContext().registerReceiver(receiver, filter);
    }
        
    public static void unregisterReceiver(MeStatusBroadcastReceiver receiver) {
    	ContextBridge.getApplication().getApplicationContext().unregisterReceiver(receiver);
    }

    
    ////////// message

    public static final String MESSAGE_RECEIVED_INTENT_ACTION = "com.vallarex.android.RECEIVED_MESSAGE";

    /**
     * Filled from RECEIVED_MESSAGE extras by MessageBroadcastReceiver; missing extras become 0 or
     * false.
     */
    public static class MessageFetchResult {
    	public boolean Error;
    	public int SinceId = 0;    	
    	public int Count = 0;
    	public int ReceivedCount = 0;
    }
    
    public static abstract class MessageBroadcastReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		MessageFetchResult result = new MessageFetchResult();
    		result.Error = intent.getBooleanExtra("Error", false);
    		result.SinceId = intent.getIntExtra("SinceId", 0);
    		result.Count = intent.getIntExtra("Count", 0);
    		result.ReceivedCount = intent.getIntExtra("ReceivedCount", 0);
    		onReceiveCompleted(result);
    	}

    	public abstract void onReceiveCompleted(MessageFetchResult result);
    }
    
    public static void registerReceiver(MessageBroadcastReceiver receiver) {
    	IntentFilter filter = new IntentFilter(MESSAGE_RECEIVED_INTENT_ACTION);
    	ContextBridge.getApplication().getApplicationContext().registerReceiver(receiver, filter);
    }
        
    public static void unregisterReceiver(MessageBroadcastReceiver receiver) {
    	ContextBridge.getApplication().getApplicationContext().unregisterReceiver(receiver);
    }
    
    //////////
    static final String SharedPreferencesName = "SharedPreference";
    /**
     * getPreferences creates this lazily. For username and password, null means not yet loaded, so
     * after signout each read goes back to storage. userInfoCacheValid says whether userInfoCache
     * matches storage, and it is guarded by userInfoCacheLock.
     */
    private static SharedPreferences preferences;
    private static String username = null;
    private static String password = null;
    private static UserBrief userInfoCache = null;
    private static boolean userInfoCacheValid = false;
    private static Object userInfoCacheLock = new Object();
        
    /**
     * The field is assigned before getUsername and getPassword run; they call back into this
     * method, and the non-null field stops the recursion there. Those calls also push the stored
     * credentials into NetworkHelper on first access.
     */
    private static SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = ContextBridge.getContext()
                    .getSharedPreferences(SharedPreferencesName,
                            Context.MODE_MULTI_PROCESS);
            NetworkHelper.BasicAuth_Username = getUsername();
            NetworkHelper.BasicAuth_Password = getPassword();
        }
        return preferences;
    }

    /**
     * Keys are scoped per user. Username "amy" with key "map" gives "UserGuidance_amy_map"; with
     * no user the concatenation yields "UserGuidance_null_map". Unset keys read as 0.
     */
    public static int getUserGuidanceLevel(String key) {
    	return getPreferences().getInt("UserGuidance_" + getUsername() + "_" + key, 0);
    }

    public static void setUserGuidanceLevel(String key, int newValue) {
        SharedPreferences.Editor e = getPreferences().edit();
        e.putInt("UserGuidance_" + getUsername() + "_" + key, newValue);
        e.commit();
    }    

    public static String getUsername() {
        if (username == null)
            username = getPreferences().getString("username", null);
        return username;
    }

    /**
     * Commits to storage first, then updates the cached copy and the Basic Auth username used by
     * NetworkHelper; null clears all three.
     */
    public static void setUsername(String un) {
        SharedPreferences.Editor e = getPreferences().edit();
        e.putString("username", un);
        e.commit();
        username = un;
        NetworkHelper.BasicAuth_Username = un;
    }

    public static String getPassword() {
        if (password == null)
            password = getPreferences().getString("password", null);
        return password;
    }

    public static void setPassword(String pass) {
        SharedPreferences.Editor e = getPreferences().edit();
        e.putString("password", pass);
        e.commit();
        password = pass;
        NetworkHelper.BasicAuth_Password = pass;
    }

    /**
     * Credentials are stored first, then the brief, whose write broadcasts the status counts.
     */
    public static void signin(String username, String password, UserBrief userInfo) {
        setUsername(username);
        setPassword(password);
        setUserBrief(userInfo);
    }

    /**
     * Clears the credentials and the brief, then empties TempStorage. No broadcast is sent,
     * because setUserBrief only notifies for a non-null brief.
     */
    public static void signout() {
        setUsername(null);
        setPassword(null);
        setUserBrief(null);
        TempStorage.getInstance().deleteAllObjects();
    }
    
    /**
     * Both stored credentials must be present; the user brief is not checked.
     */
    public static boolean isLoggedIn() {
        return (getPassword() != null && getUsername() != null);
    }

    public boolean isLoggedIn(UserBrief user) {
        if (user == null) {
            return false;
        } else {
            UserBrief selfUser = getUserBrief();
            return (isLoggedIn() && selfUser.getId() == user.getId()); 
        }
    }
    
    /**
     * Falls back to GUEST_USER_ID (-1) when no brief is stored or the stored one failed to parse.
     */
    public static int getUserId() {
    	UserBrief info = getUserBrief();
    	return info == null ? GUEST_USER_ID : info.getId();
    }
    
    /**
     * Loads from storage at most once per invalidation. If parsing fails, doGetUserInfo calls
     * setUserBrief(null) on this same thread; the lock is reentrant, and afterwards the cache is
     * marked valid holding null.
     */
    public static UserBrief getUserBrief() {
    	synchronized (userInfoCacheLock) {
    		if (userInfoCacheValid) {
    			return userInfoCache;
    		} else {
    			userInfoCache = doGetUserInfo();
    			userInfoCacheValid = true;
    			return userInfoCache;
    		}
    	}		
    }
    
    private static UserBrief doGetUserInfo() {
    	String result = getPreferences().getString("userInfo", null);
    	UserBrief user = null;
    	if (result != null && result.length() != 0) {
    		try {
    			user = new UserBrief(result);
    		} catch (JSONException ex) {
    			// stored data is unreadable, drop it
    			setUserBrief(null);
    		}
    	}
    	return user;
    }

    /**
     * Only the invalidation runs under the lock; the commit and broadcast run outside it. Putting
     * null removes the key, so a later read finds nothing and yields null.
     */
    public static void setUserBrief(UserBrief newUserInfo) {
    	synchronized (userInfoCacheLock) {
    		userInfoCacheValid = false;
    	}
	    	SharedPreferences.Editor e = getPreferences().edit();
	    	e.putString("userInfo", newUserInfo == null ? null : newUserInfo.toString());
	    	e.commit();
	    	
	    	// Only a non-null brief broadcasts, with its message count as SystemMessageCount and
	    	// its pending requests as UserRequestCount.
	    	if (newUserInfo != null) {
	    		MeStatusUpdateResult updatedNotification = new MeStatusUpdateResult();
	    		updatedNotification.Error = false;
	    		updatedNotification.SystemMessageCount = newUserInfo.getMessagesCount();
	    		updatedNotification.UserRequestCount= newUserInfo.getPendingRequestsCount();
	    		sendNotification(updatedNotification);
	    	}
    }
    
    /**
     * Returns 0 when no time has been recorded.
     */
    public static long getLastLocationProviderAlertTime() {
        return getPreferences().getLong("lastLocationProviderAlertTime", 0);
    }
    
    public static void setLastLocationProviderAlertTime(long newValue) {
    	SharedPreferences.Editor e = getPreferences().edit();
        e.putLong("lastLocationProviderAlertTime", newValue);
        e.commit();
    }
    
    public static long getLastAutoUpdateAlertTime() {
        return getPreferences().getLong("lastAutoUpdateAlertTime", 0);
    }
    
    public static void setLastAutoUpdateAlertTime(long newValue) {
    	SharedPreferences.Editor e = getPreferences().edit();
        e.putLong("lastAutoUpdateAlertTime", newValue);
        e.commit();
    }    
    
    /**
     * Matches "BRAND/PRODUCT/DEVICE" exactly, case included, against the listed devices. For
     * example, brand tmobile, product kila and device dream give "tmobile/kila/dream", which
     * matches.
     */
    public static boolean _hasImageCaptureBug() {
        ArrayList<String> devices = new ArrayList<String>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");

        String thisDevice = Build.BRAND+"/"+Build.PRODUCT+"/"+Build.DEVICE;
        boolean r = devices.contains(thisDevice);
        
        DebugHelper.info("has the image capture bug: " + (r ? "yes" : "no") + "("+thisDevice+")");
        
        return r;
    }
    
    /**
     * A stored value overrides the device check. The default argument is still computed on every
     * call, so the device check logs each time.
     */
    public static boolean _isCaptureImageBugExists() {
    	boolean r = getPreferences().getBoolean("captureImageBugExists", _hasImageCaptureBug());
    	DebugHelper.info("get the image capture bug: " + (r ? "yes" : "no"));
    	return r;
    }
    
    public static void _setCaptureImageBugExists(boolean value) {
    	DebugHelper.info("set the image capture bug: " + (value ? "yes" : "no"));
    	SharedPreferences.Editor e = getPreferences().edit();
        e.putBoolean("captureImageBugExists", value);
        e.commit();	
    }
    
    /**
     * Sound stays on until it is explicitly disabled.
     */
    public static boolean isSoundEnabled() {
        return getPreferences().getBoolean("soundEnabled", true);        
    }
    
    public static void setSoundEnabled(boolean value) {
    	SharedPreferences.Editor e = getPreferences().edit();
        e.putBoolean("soundEnabled", value);
        e.commit();
    }
    
    public static void setNextRecommendVisibleTime(long time) {
    	SharedPreferences.Editor e = getPreferences().edit();
        e.putLong("nextRecommendVisibleTime", time);
        e.commit();
    }
    
    /**
     * Returns 0 when no time has been set.
     */
    public static long getNextRecommendVisibleTime() {
    	return getPreferences().getLong("nextRecommendVisibleTime", 0);
    }

    /**
     * The stored string is passed to the Location constructor, and the result counts only if both
     * latitude and longitude are nonzero. Otherwise null is returned, as it is when nothing is
     * stored.
     */
    public static Location getLastSavedGoodLocation() {
        String temp = getPreferences().getString("lastLocation", null);
        if (temp == null) {
            return null;
        } else {
            Location loc = new Location(temp);
            if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
                return loc;
            } else {
                return null;
            }
        }
    }
    
    /**
     * A null location leaves the previously stored value untouched.
     */
    public static void setLastSavedGoodLocation(Location loc) {
    	if (loc != null) {
    		SharedPreferences.Editor e = getPreferences().edit();
            e.putString("lastLocation", loc.toString());
            e.commit();
    	}
    }    
}
