/*
 * Polls the server for new chat messages, stores them locally and broadcasts a result summary. A
 * daemon Timer calls runOnce every MIN_REFRESH_PERIOD, but a timer run fetches only while
 * listeners are counted and enough time has passed since lastRefresh. After repeated runs with no
 * listener the timer stops until addListenerCount restarts it. A MESSAGE_INCOMING_INTENT_ACTION
 * broadcast, as sent by triggerRefresh, runs a fetch on a new thread that skips those checks.
 * Fetched messages pass through addMessagesAndSendNotification into DatabaseManager and end in a
 * MESSAGE_RECEIVED_INTENT_ACTION broadcast.
 */
package com.vallarex.android.common.data.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.vallarex.android.Preferences;
import com.vallarex.android.common.data.AbstractDataObject;
import com.vallarex.android.common.data.Message;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.DebugHelper;
import com.vallarex.android.common.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MessageFetcher{

	
	public static final String MESSAGE_INCOMING_INTENT_ACTION 
	= "com.vallarex.android.INCOMING_MESSAGE";
	

	
	public static final long NORMAL_REFRESH_PERIOD = 60 * 1000L;
	/**
	 * The timer period; the interval checks in runOnce decide which ticks actually fetch.
	 */
	public static final long MIN_REFRESH_PERIOD = 20 * 1000L;
	
    /**
     * A hard floor between fetches, applied regardless of the configured interval.
     */
    private static final long MIN_REFRESH_INTERVAL = 5 * 1000L;
    
	/**
	 * Minimum gap between timer-driven fetches, doubled while the last fetch failed.
	 */
	long minRefreshIntervalInMilliseconds =  NORMAL_REFRESH_PERIOD;
	boolean inError = false;

	public void setMinRefreshInterval(long duration){
		this.minRefreshIntervalInMilliseconds = duration;
		DebugHelper.info("MessageFetcher: setMinRefreshInterval: " + duration);
	}
	
	/**
	 * Number of registered listeners, clamped at 0 when reduced.
	 */
	int listenerCount = 0;

	public void addListenerCount(){
		++this.listenerCount;

		// Restarts polling only when no timer exists, for example after it stopped for lack of
		// listeners.
		if (timer == null) {
			startRefresh();
		}
		DebugHelper.info("Message listener count added to:" + this.listenerCount);
	}
	public void reduceListenerCount(){
		--this.listenerCount;
		if (this.listenerCount < 0){
			this.listenerCount = 0;
		}
		DebugHelper.info("Message listener count reduceed to:" + this.listenerCount);
	}
	
	
    /**
     * Each extra is added only when set, so a zero or false value leaves its key out of the
     * intent.
     */
    private void sendNotification(Preferences.MessageFetchResult mfr) {
		Intent in = new Intent(Preferences.MESSAGE_RECEIVED_INTENT_ACTION);
		
		if (mfr.Error) {
			in.putExtra("Error", true);
		}
		if (mfr.SinceId > 0) {
			in.putExtra("SinceId", mfr.SinceId);
		}
		if (mfr.Count > 0) {
			in.putExtra("Count", mfr.Count);
		}
		if (mfr.ReceivedCount  > 0) {
			in.putExtra("ReceivedCount", mfr.ReceivedCount);
		}
		ContextBridge.getApplication().getApplicationContext().sendBroadcast(in);
    }
    
    public static void triggerRefresh(){
    	ContextBridge.getContext().sendBroadcast(new Intent(MESSAGE_INCOMING_INTENT_ACTION));
    }
    
    private volatile long lastRefresh = 0;
    
    /**
     * Timer runs return early when no listener is counted or the interval has not elapsed. With
     * the default 60 s interval and no error, a tick 40 s after lastRefresh is skipped, while the
     * tick at 60 s runs because 60000 is not below 60000 - 500.
     */
    private void runOnce(final boolean isTriggerredByListener) {
    	if (!isTriggerredByListener){
	    	if (this.listenerCount <= 0){
	    		// Each listenerless run bumps the counter. On the third run in a row the timer is
	    		// stopped and the counter restarts at 1.
	    		if (this.continuousEmptyListenerRefresh >= 2){
	    			this.stopRefresh();
	    			this.continuousEmptyListenerRefresh = 0;
	    		}
	    		++this.continuousEmptyListenerRefresh;
				DebugHelper.info("MessageFetcher: no receiver registered, ignore once");
				return;
			}else{
				this.continuousEmptyListenerRefresh = 0;
			}
	    	long currentMinRefreshInterval = minRefreshIntervalInMilliseconds * (inError ? 2 : 1);
	    	if( 
	    		new Date().getTime() < lastRefresh + currentMinRefreshInterval - 500
	    		|| new Date().getTime() <= lastRefresh + MIN_REFRESH_INTERVAL)
	    	{
				return;
			}
    	}
    	
    	// Set before the login and running checks, so any attempt that reaches this point restarts
    	// the interval.
    	lastRefresh = new Date().getTime();
    
    	if (!Preferences.isLoggedIn()){
    		return;
    	}
    	
    	// Only one fetch proceeds at a time; an overlapping timer or broadcast run returns at
    	// once.
    	synchronized (this) {
	    	if(runing){
	    		return; //already running
	    	}
	    	runing = true;
    	}
    	boolean error =false;
		
		try {
			String jsonString = NetworkHelper.get("/user/new_messages", new HashMap<String,Object>(){{
				// Asks only for messages newer than the highest server-sourced id already stored.
				put("since_id", DatabaseManager.instance().getBiggestMessageId());//start from the biggest existing message
			}});
	
			List<Message> resultList = AbstractDataObject.getListFromString(Message.class, jsonString);
			// A broadcast-triggered run always stores and notifies, even when the result is empty.
			// A timer run does so only when messages arrived.
			if (isTriggerredByListener || (resultList != null && resultList.size() > 0)){//need to give callback due to triggerred from listener
				addMessagesAndSendNotification(resultList, true);
			}
		} 
		catch (final Exception e) {
			error = true;
			e.printStackTrace();
			sendNotification(new Preferences.MessageFetchResult(){{ Error = true; }});
			return;
		}
		finally{

			// The finally block also runs after the catch's return, so the running flag is cleared
			// and a failure doubles the next interval.
			runing = false;      		
			inError = error;
		}
	}
	private volatile boolean runing;	

	private Timer timer;  
	private int continuousEmptyListenerRefresh = 0;
	public void stopRefresh() { 
		DebugHelper.info("stopRefersh");
		try {
			if (timer != null) {
				timer.purge();
				timer.cancel();  
				timer = null;  
			}
		} catch (Exception e) {  
            e.printStackTrace();  
        }
	}  
	public void startRefresh() { 
		this.stopRefresh();
        // true makes a daemon timer; the first run is immediate and later runs follow every
        // MIN_REFRESH_PERIOD.
        timer = new Timer(true);  
        timer.schedule(new TimerTask() {  
        	public void run() {

        		MessageFetcher.this.runOnce(false);
	        }  
        }, new Date(new Date().getTime()),  MIN_REFRESH_PERIOD);  
	}  
	private BroadcastReceiver receiver;
	private MessageFetcher(){
		// triggerRefresh arrives here and fetches at once on its own thread, past the listener and
		// interval checks.
		ContextBridge.getContext().registerReceiver(receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				new Thread() {
					public void run() {
						MessageFetcher.this.runOnce(true);
					}
				}.start();
			}
		}, new IntentFilter(MESSAGE_INCOMING_INTENT_ACTION));
	}
	
	private static MessageFetcher _instance;
	/**
	 * Creating the instance registers the broadcast receiver; clean stops the timer, unregisters
	 * the receiver and drops the instance, so the next call registers again.
	 */
	public static MessageFetcher instance(){
		if (_instance != null){
			return _instance;
		}else{
			_instance = new MessageFetcher();
			return _instance;
		}
	}

	public static void clean() {
		if (_instance != null){
			_instance.stopRefresh();
			ContextBridge.getContext().unregisterReceiver(_instance.receiver);
			_instance = null;
		}
	}
	
	/**
	 * Stores messages as local: insert-or-ignore, marked read, and excluded from
	 * getBiggestMessageId.
	 */
	public void addMessagesAndSendNotification(List<Message> messages){
		addMessagesAndSendNotification(messages, false);
	}
	private void addMessagesAndSendNotification(List<Message> messages, boolean isFromServer){
		DatabaseManager db = null;
		try {
			Preferences.MessageFetchResult mfr = new Preferences.MessageFetchResult();
			
			db = DatabaseManager.instance();
			mfr.SinceId= db.getBiggestMessageId();
			if (messages != null) {	
				int receivedMessageCount = 0;
				List<ConversationMessage> messageToAddToDatabase = new ArrayList<ConversationMessage>();
				for (Message m : messages) {
					ConversationMessage cm = new ConversationMessage(m, isFromServer);
					if (cm.IsMeReceive) {
						++receivedMessageCount;
					}
					messageToAddToDatabase.add(cm);			
				}

				db.addMessages(messageToAddToDatabase, isFromServer);
				mfr.Count = messages.size();
				mfr.ReceivedCount = receivedMessageCount;
			}
			
			sendNotification(mfr);
		
		} catch (Exception e1) {
			e1.printStackTrace();
			sendNotification(new Preferences.MessageFetchResult(){{ Error = true; }});
		}
	}
	
}
