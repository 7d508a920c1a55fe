/*
 * Wraps the response to an operation: its result code, its messages, and any place, user, message,
 * badge and reward entries it carries, read as typed objects. Each accessor reads the data again
 * on every call and caches nothing. The object and list accessors swallow any exception and return
 * null instead. hasBadges and getAmountOfRewardOfType build on the list accessors, so they inherit
 * that null-on-failure behaviour.
 */
package com.vallarex.android.common.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OperationResult extends AbstractDataObject {
    private static final long serialVersionUID = 1410650077224052425L;

    public OperationResult() throws JSONException {
        super();
    }

    public OperationResult(String source) throws JSONException {
        super(source);
    }

    /**
     * Success means a result code of exactly 0; any nonzero code, positive or negative, is a
     * failure.
     */
    public boolean isSucceed() {
        return getResult() == 0;
    }

    public int getResult() {
    	return optInt("result");
    }

    public String getMessage() {
    	return optString("message");
    }

    public String getDetailedMessage() {
    	return optString("detailed_message");
    }

    public String getLevelUpMessage() {
    	String s = "";
		try {
			s = optString("level_up_message");
		} catch (Exception e) {
			
		}
		return s;
    }

    public PlaceRent getPlaceRent() {
    	PlaceRent rent = null;
		try {
			rent = this.get(PlaceRent.class, "place");
		} catch (Exception e) {
			
		}
		return rent;
    }

    /**
     * The caller picks the subclass used to parse the user entry, and get is asked for that same
     * class c, so the unchecked cast back to T matches.
     */
    public <T extends UserSummary> T getUser(Class<T> c) {
    	UserSummary summary = null;
		try {
			summary = this.get(c, "user");
		} catch (Exception e) {
			
		}
		return (T) summary;
    }

    public UserSummary getUser() {
    	UserSummary summary = null;
		try {
			summary = this.get(UserSummary.class, "user");
		} catch (Exception e) {
			
		}
		return summary;
    }

    public Message getMessageObject() {
    	Message message = null;
		try {
			message = this.get(Message.class, "msg");
		} catch (Exception e) {
			
		}
		return message;
    }

    public List<Badge> getBadges() {
    	List<Badge> list = null;
		try {
			list = this.getList(Badge.class, "badges");
		} catch (Exception e) {
			
		}
		return list;
    }
    
    /**
     * A null badge list and an empty one both count as having no badges.
     */
    public boolean hasBadges() {
    	List<Badge> bs = getBadges();
    	return bs != null && bs.size()>0;
    }
    
    /**
     * Sums value over total_rewards, not rewards, for entries whose type_i matches. For example,
     * two type 1 entries worth 10 and 5 give 15. A missing or unreadable list gives 0.
     */
    public int getAmountOfRewardOfType(int type){
    	List<Reward> rs = getTotalRewards();
    	if(rs != null){
    		int result = 0;
    		for(Reward r : rs){
        		if(r.getTypeI() == type){
        			result += r.getValue();
        		}
        	}
    		return result;
    	}
    	return 0;
    }

    public List<Reward> getRewards() {
    	List<Reward> list = null;
		try {
			list = this.getList(Reward.class, "rewards");
		} catch (Exception e) {
			
		}
		return list;
    }
    
    public List<Reward> getLevelUpRewards() {
    	List<Reward> list = null;
		try {
			list = this.getList(Reward.class, "level_up_rewards");
		} catch (Exception e) {
			
		}
		return list;
    }
    
    public List<Reward> getTotalRewards() {
    	List<Reward> list = null;
		try {
			list = this.getList(Reward.class, "total_rewards");
		} catch (Exception e) {
			
		}
		return list;
    }
    
    /**
     * Copies the rewards whose type_i matches into a new list. If getList throws or returns null,
     * the size call fails inside the try, so the method returns null rather than an empty list.
     */
    public List<Reward> getRewardsofType(int type) {
    	List<Reward> list = null;
		try {
			List<Reward> rewards = this.getList(Reward.class, "rewards");
			List<Reward> rewardsoftype = new ArrayList<Reward>();
			Reward r;
			int l = rewards.size();
			for(int i=0; i<l; i++){
				r = rewards.get(i);
				if(r.getTypeI()==type){
					rewardsoftype.add(r);
				}
			}
			return rewardsoftype;
		} catch (Exception e) {
			
		}
		return list;
    }
    
}
