/*
 * Keeps app-wide state and services for the process: onCreate registers a screen-off receiver and
 * a message-result receiver, loads the new-message sound and starts the message fetcher singleton,
 * and onTerminate releases them. Location requests go through startGetAccurateEnoughLocation. It
 * either reuses a recent or accurate enough last-known fix, or registers the shared
 * BestLocationListener and attaches a LocationObserverWithTimeout whose callback passes fixes on
 * to a weakly held caller callback. Screen-off, stopListening and a finished search all unregister
 * the listener. restart schedules the splash screen through an alarm and then kills the process,
 * and the crash-report overrides give the form URI.
 */
package com.vallarex.android.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.Settings;
import com.vallarex.android.app.activity.AbstractMessagesActivity;
import com.vallarex.android.app.activity.SplashScreen;
import com.vallarex.android.common.data.local.MessageFetcher;
import com.vallarex.android.common.error.HappyCheckinLocationProviderNotEnabledException;
import com.vallarex.android.common.error.HappyCheckinTimeoutException;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.DebugHelper;
import com.vallarex.android.common.util.UIHelper;
import com.vallarex.android.common.util.loc.BestLocationListener;
import com.vallarex.android.common.util.loc.LocationHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.acra.CrashReportingApplication;

public class Application extends CrashReportingApplication {
	/**
	 * Two minutes in milliseconds: a heavy-search fix younger than this is delivered again instead
	 * of starting a new search.
	 */
	public static final int GET_LOCATION_MIN_INTERVAL = 1000 * 60 * 2;
	/**
	 * Fifteen seconds; the observer's timer fires 100 ms later, at 15100 ms after the search
	 * starts.
	 */
	public static final int GET_LOCATION_MAX_TIME = 1000 * 15;
	
	/**
	 * Assigned in onCreate so static code can reach the running application.
	 */
	public static Application current;
	public static boolean CurrentInMessageActivity = true;
	public static boolean IsSigningOut=false;
	
	public SharedPreferences preferences;
	MediaPlayer newMessageSound;
	DeviceScreenOffBroadcastReceiver deviceScreenOffBR;
	
	
	
	private BestLocationListener bestLocationListener;
	private WeakReference<Callback<Location>> locationCallback;
	private LocationObserverWithTimeout observer;
	private int bestLocationChangedCount = 0;
	/**
	 * Set by the search callback on every update, including the null location of a timeout outside
	 * the emulator.
	 */
	private Location lastHeavySearchLocation = null;
	/**
	 * True from the start of a search until the search callback finishes or stopListening runs;
	 * blocks overlapping searches.
	 */
	boolean gettingLocation = false;

 

	@Override
	public void onCreate(){
		super.onCreate();

		// Must come before registerReceiver, which reaches the context through ContextBridge.
		ContextBridge.setContext(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		current = this;
		deviceScreenOffBR = new DeviceScreenOffBroadcastReceiver(this); 
		ContextBridge.getContext().registerReceiver(deviceScreenOffBR, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		
		//init BestLocationListener
		bestLocationListener = BestLocationListener.getInstance();
		newMessageSound = MediaPlayer.create(this, R.raw.sound);
		appMBR = new AppMessageBroadcastReceiver(this);
		Preferences.registerReceiver(appMBR);
		
		// Creates the fetcher singleton at startup; onTerminate calls MessageFetcher.clean.
		MessageFetcher.instance();  
	}
 

	@Override
	public void onTerminate() {
		MessageFetcher.clean();

		if(deviceScreenOffBR != null)
			ContextBridge.getContext().unregisterReceiver(deviceScreenOffBR);
		deviceScreenOffBR = null;
		
		newMessageSound.release();
		
		bestLocationListener.deleteObservers();
		bestLocationListener.unregister(getLocationManager());
		
		Preferences.unregisterReceiver(appMBR);

		super.onTerminate();
	}
	
	 

	/**
	 * Refreshes the listener from the location manager before reading it; emulator builds return
	 * the debug location instead.
	 */
	public Location getLastKnownLocation() {
		bestLocationListener.updateLastKnownLocation(getLocationManager());
		return Settings.IS_EMULATOR?DebugHelper.getDebugLocation():bestLocationListener.getLastKnownLocation();
	}

	/**
	 * Forgets only the heavy-search fix; the listener's own last-known location is cleared only by
	 * a forced refresh.
	 */
	public void clearLastKnownLocation() {
		lastHeavySearchLocation = null;
	}

	public boolean isAccurateEnough(Location location) {
		return bestLocationListener.isAccurateEnough(location);
	}

	/**
	 * Clearing the weak reference makes later search callbacks find get() null, so they deliver
	 * nothing to the caller.
	 */
	public void stopListeningAndClearCallback() {
		if(locationCallback != null)
			locationCallback.clear();
		stopListening();
		gettingLocation = false;
	}

	/**
	 * Returns normally only when both GPS and network providers are on; when both are off it
	 * throws the no-argument form, otherwise it names the one provider that is off.
	 */
	public void makeSureLocationProviderEnabled() throws HappyCheckinLocationProviderNotEnabledException{
		LocationManager lm = getLocationManager();
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if(!gps && !net)
			throw new HappyCheckinLocationProviderNotEnabledException();
		else if(!gps)
			throw new HappyCheckinLocationProviderNotEnabledException(LocationManager.GPS_PROVIDER, false);
		else if(!net)
			throw new HappyCheckinLocationProviderNotEnabledException(LocationManager.NETWORK_PROVIDER, false);
	}
	private LocationManager getLocationManager(){
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void stopListening() {
		if(bestLocationListener != null)
			bestLocationListener.unregister(getLocationManager());
			
		gettingLocation = false;
	}

	/**
	 * Held weakly, so the caller must keep its own strong reference or results may be dropped once
	 * the callback is collected.
	 */
	public void setLocationCallback(Callback<Location> callback) {
		if(this.locationCallback != null)
			this.locationCallback.clear();
		this.locationCallback = new WeakReference<Callback<Location>>(callback);
	}

	public boolean isGettingLocation() {
		return gettingLocation;
	}

	/**
	 * Unless forced, a non-null last-known location is delivered at once when a heavy-search fix
	 * is under two minutes old or the location is accurate enough; a fix taken 90 s ago passes
	 * because 90000 ≤ 120000.
	 */
	public void startGetAccurateEnoughLocation(boolean forceRefresh) {
		if(forceRefresh == false) {
			boolean hasHeavySearchLocation = lastHeavySearchLocation != null && lastHeavySearchLocation.getTime() >= (new Date().getTime() - GET_LOCATION_MIN_INTERVAL);
			Location lastLocation = getLastKnownLocation();
			if(lastLocation != null && (hasHeavySearchLocation || isAccurateEnough(lastLocation))) {
				if(locationCallback != null && locationCallback.get() != null) {
					locationCallback.get().onCallback(lastLocation, null);
				}
				return;
			}
		}
		
		// A call while a search is running starts nothing; the running search's callback serves
		// it.
		if(!gettingLocation) {
			gettingLocation = true;

			if(forceRefresh == true)
				bestLocationListener.clearLastKnownLocation();
			LocationHelper.updateLocation(null);
			bestLocationChangedCount = 0; //counts location updates so that inaccurate ones are passed on only once

			bestLocationListener.register(getLocationManager());
			// Removing an earlier observer runs its done(), which fires that observer's callback
			// with a timeout exception if it has not already finished.
			if(observer != null)
				observer.remove();
			observer = new LocationObserverWithTimeout(bestLocationListener, new Callback<Location>(){
				@Override
				public void onCallback(Location location, Exception e) {
					if(Settings.IS_EMULATOR){
						location = DebugHelper.getDebugLocation();  
					}
					lastHeavySearchLocation = location;
					++bestLocationChangedCount;
					
					boolean needCallBack = false;
					// An error (the timeout) or an accurate fix ends the search; otherwise only
					// the first inaccurate update reaches the caller, so updates 2 and later are
					// dropped until an accurate fix or the timeout.
					if(e != null) {
						needCallBack = true;
					}
					else if(isAccurateEnough(location)) {
						needCallBack = true;
					}
					
					if(needCallBack) {
						observer.remove();
						// A timeout gives a null location, so the last location from
						// LocationHelper is fed into the listener and the listener's best fix is
						// delivered instead.
						if(location == null)
							try{
								bestLocationListener.updateLocation(LocationHelper.getLastLocation());
							}catch(Exception ex){
								ex.printStackTrace();
							}
						location = bestLocationListener.getLastKnownLocation();
						gettingLocation = false;

						stopListening();
					}
					else if(bestLocationChangedCount > 1) {
						return;
					}
					
					if(locationCallback != null && locationCallback.get() != null)
						locationCallback.get().onCallback(location, e);
				}
			});
		}
	}
	
	/**
	 * Stops location listening when the screen turns off; the weak reference keeps the receiver
	 * from holding the application reachable.
	 */
	static class DeviceScreenOffBroadcastReceiver extends BroadcastReceiver {

		WeakReference<Application> app;
		DeviceScreenOffBroadcastReceiver(Application app){
			this.app = new WeakReference<Application>(app);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugHelper.info("Screen goes off, stop gps & etc");
			if(app != null && app.get() != null)
				app.get().stopListening();
		}

	};

	
	/**
	 * Bridges BestLocationListener notifications to a callback and adds a timer. done() reports a
	 * timeout exception at most once and then nulls the callback, so later updates deliver
	 * nothing.
	 */
	static class LocationObserverWithTimeout implements Observer {
		BestLocationListener bestLocationListener;
		Runnable runable;
		Handler handler;
		Callback<Location> callback;
		boolean done;

		LocationObserverWithTimeout(BestLocationListener listener, Callback<Location> callback) {
			final int timeout = GET_LOCATION_MAX_TIME; 
			this.bestLocationListener = listener;
			this.callback = callback;
			// The no-argument Handler binds to the current thread's looper, so this must be built
			// on a looper thread.
			this.handler = new Handler();
			this.runable = new Runnable() {
				@Override
				public void run() {
					done();
				}
			};
			this.handler.postDelayed(runable, timeout + 100); 
			this.bestLocationListener.addObserver(this);
		}

		@Override
		public synchronized void update(Observable observable, Object data) 
		{
			// Only non-null locations are passed on; a null notification is ignored.
			Location location = (Location)data;
			if(location != null && callback != null) {
				callback.onCallback(location, null);
			}
		}
		
		/**
		 * Also runs done(), so a removed observer that has not finished still reports a timeout
		 * exception to its callback.
		 */
		void remove() {
			bestLocationListener.deleteObserver(this);
			this.handler.removeCallbacks(runable);
			done();
		}
		
		void done() {
			if(done) 
				return;
			done = true;
			if(callback != null) {
				callback.onCallback(null, new HappyCheckinTimeoutException());
			}
			callback = null;
		}
	}

	

	@Override
	public String getFormId() {
		return null;
	} 
	@Override
	public Uri getFormUri() { 
		// The host comes from the server.host system property, falling back to a built-in default.
		return Uri.parse("http://" + System.getProperty("server.host", "api.sample-app.example") + "/crash/new");
	}



	AppMessageBroadcastReceiver appMBR;
	
	
	/**
	 * Sets an RTC alarm to fire the splash screen's restart intent 3000 ms from now, then kills
	 * its own process; each of the kill and exit calls is tried three times with 10 ms pauses.
	 */
	private static void doRestart() {
		DebugHelper.info("=============================");
		DebugHelper.info("|                           |");
		DebugHelper.info("|   Application doRestart   |");
		DebugHelper.info("|                           |");
		DebugHelper.info("=============================");
		
		int delay = 3000;
		
		AlarmManager mgr =(AlarmManager) ContextBridge.getContext().getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC,	System.currentTimeMillis() + delay, SplashScreen.INTENT_FOR_RESTART);
                
		// Close the app
		int i=0;
		for(i=0; i<3; i++){
			android.os.Process.killProcess(android.os.Process.myPid());
			try{Thread.sleep(10);}catch(InterruptedException dummy){}
		}
		for(i=0; i<3; i++){
			System.exit(0);
			try{Thread.sleep(10);}catch(InterruptedException dummy){}
		}
	}
	
	public static void restart(final Activity activity, String message) {
		
		// A null message falls back to the built-in default text; the restart runs only when the
		// user confirms.
		UIHelper.showConfirmationDialog(activity, (message==null?"程序将重启动":message), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doRestart();
				activity.finish();
			}
			
		});
	}


	static class AppMessageBroadcastReceiver extends Preferences.MessageBroadcastReceiver{
		WeakReference<Application> app;
		AppMessageBroadcastReceiver(Application app){
			this.app = new WeakReference<Application>(app);
		}
		@Override
		public void onReceiveCompleted(Preferences.MessageFetchResult r) {
			// Plays the sound only after a fetch that has no error and a nonzero count, while no
			// message screen is in front (AbstractMessagesActivity's flag), with sound enabled and
			// the application still reachable.
			if(!r.Error && r.ReceivedCount!=0
					&& !AbstractMessagesActivity.CurrentInMessageActivity
					&& Preferences.isSoundEnabled()
					&& app !=null && app.get()!=null){
				app.get().newMessageSound.start();
			}
		}
		
		
	}
	
}
