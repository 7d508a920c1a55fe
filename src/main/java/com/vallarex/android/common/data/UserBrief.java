/*
 * Extends user detail with more counts, an e-mail, a popup url and title, store and task switches,
 * and an activities list that is parsed again on each call.
 */
package com.vallarex.android.common.data;

import java.util.List;

import org.json.JSONException;

public class UserBrief extends UserDetail{
	
	private static final long serialVersionUID = 2368622550397326499L;

	public UserBrief() throws JSONException {
        super();
    }

    public UserBrief(String source) throws JSONException {
        super(source);
    }
    
    public int getRentableCount() {
        return optInt("rentable_count");
    }

    public int getMyCollectableCount() {
        return optInt("my_collectable_count");
    }

    public int getOtherCollectableCount() {
        return optInt("other_collectable_count");
    }

    /**
     * The pending request count is read from the requested_friends_count key.
     */
    public int getPendingRequestsCount() {
        return optInt("requested_friends_count");
    }
    
    public int getMessagesCount() {
        return optInt("messages_count");
    }

    public List<ActivitySummary> getActivities() {
    	List<ActivitySummary> list = null;
    	try {
			list = this.getList(ActivitySummary.class, "activities");
		} catch (Exception e) {
			
		}
		return list;
    }

    public String getEmail() {
        return optString("email");
    }
    
    /**
     * Always reports not chattable, whatever the chattable key or the relationship holds.
     */
    @Override
    public boolean isChattable() {
    	return false;
    }
    /**
     * The distance is fixed at 0, so groupUsers puts every UserBrief in the 1 km list.
     */
    @Override
    public double getDistance() {
    	return 0;
    }
    
    public String getPopUrl() {
        return optString("popurl");
    }
    
    public String getPopTitle() {
        return optString("poptitle");
    }

    public boolean isStoreEnabled() {
    	return optBoolean("store_enabled");
    }
    
    public boolean isTaskEnabled() {
    	return optBoolean("tasks_enabled");
    }
    
    public int getTaskCount(){
    	return optInt("tasks_count");
    }
    
}
