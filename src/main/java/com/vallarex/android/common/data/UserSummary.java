/*
 * Reads a user's identity, level and distance, and works out the relationship to the current user
 * from login preferences and the relationship key. Every relationship predicate goes through
 * getRelationship, and groupUsers buckets users by distance.
 */
package com.vallarex.android.common.data;

import com.vallarex.android.Preferences;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSummary extends AbstractDataObject {
	private static final long serialVersionUID = 5352263821956367281L;
    int relationship = -1;
	
	public UserSummary() throws JSONException{ 
		super();
	};
	
	public UserSummary(String source) throws JSONException{
		 super(source);
	}
	
	/**
	 * Builds JSON text and parses it; name and avatar are escaped with JSONObject.quote.
	 */
	public UserSummary(int id, String name, String avatar, int level) throws JSONException{
		 this(String.format("{id:%d, name:%s, avatar:%s, level:%d}", id, JSONObject.quote(name), JSONObject.quote(avatar), level));
	}
	
	public int getAssets() {
		return optInt("assets");
	}
	
	public String getName() {
		return optString("name");
	}
	
	public String getAvatar() {
		return optString("avatar");
	}
	
	public int getId() {
		return optInt("id");
	}
	
	/**
	 * Puts the level number before 级; for example, 5 gives 5级.
	 */
	public static String getUserTypeString(int level) {
		return String.format("%s级", level);
	}
	
	public String getTypeString() {
		return getUserTypeString(getLevel());
	}
	
	public int getLevel() {
		return optInt("level");
	}
	
	public String getLevelText() {
		return getUserTypeString(optInt("level"));
	}
	
	public String getLastCheckin() {
		return optString("last_checkin");
	}
	
	/** 
	 * 0 - 无关系; 1 - 自己; 2 -好友; 3 - 未处理的好友请求; 4 - 请求我好友的请求
	 */
	public int getRelationship() {
		// When the logged-in user's id matches, the result is 1 without reading or caching the
		// key. Otherwise the key is read once and kept in relationship, where -1 marks a value not
		// yet read.
		if(Preferences.isLoggedIn() && Preferences.getUserId()==getId()) return 1;
		if(relationship == -1) relationship = optInt("relationship");
		return relationship;
	}
	
	public boolean isMeOrMyFriend(){
		int r = getRelationship();
		return r == 1 || r == 2;
	}
	
	public boolean isMyPendingFriend(){
		int r = getRelationship();
		return r == 3;
	}
	public boolean isMyFriendRequester(){
		int r = getRelationship();
		return r == 4;
	}
	public boolean isMyFriend(){
		int r = getRelationship();
		return r == 2;
	}
	
	public boolean isMe(){
		int r = getRelationship();
		return r == 1;
	}
    /**
     * Requires that this is not the current user and that the chattable key is nonzero.
     */
    public boolean isChattable() {
    	return !isMe() && optInt("chattable")!=0;
    }
    
    public double getDistance() {
        return optDouble("dist");
    }
	    
	
	/**
	 * Does nothing when others is null. A distance in [0, 1.1] goes to in1km, one in (1.1, 20] to
	 * in20km, and a negative one or one above 20 to others; for example, 5.0 goes to in20km and -1
	 * to others. in1km and in20km must be non-null.
	 */
	public static <T extends UserSummary> void groupUsers(List<T> source, List<T> in1km, List<T> in20km, List<T> others){
		if(others != null){
			for(T u : source){
				if(u.getDistance()<=1.1 && u.getDistance()>=0){
					in1km.add(u);
				} else if (u.getDistance()<=20 && u.getDistance()>=0) {
					in20km.add(u);
				} else {
					others.add(u);
				}
			}
		}
	}
	
}
