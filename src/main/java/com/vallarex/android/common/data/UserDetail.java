/*
 * Adds experience, money and count fields to a user summary, plus check-ins and operating badges
 * that are parsed once and cached. Each cached list is paired with a loaded flag that is set
 * before parsing. A parse failure therefore gives null now and the still-null field on every later
 * call.
 */
package com.vallarex.android.common.data;

import java.util.List;

import org.json.JSONException;

public class UserDetail extends UserSummary implements WithOperatingBadges{
	private static final long serialVersionUID = 9046863496832837018L;
	List<ActivitySummary> checkins;
    boolean checkinsLoaded;
    List<Badge> operatingBadges;
    boolean operatingBadgesLoaded;
	public UserDetail() throws JSONException{ 
		super();
	};
	
	public UserDetail(String source) throws JSONException{
		 super(source);
	}
	
	public int getExp() {
		return optInt("exp");
	}
	
	public int getNextLevelExp() {
		return optInt("next_level_exp");
	}
	
	public int getCurrentLevelExp() {
		return optInt("current_level_exp");
	}
	
	public boolean isAvatarUploaded(){
		return optInt("avatar_uploaded")==1;
	}
	
	public int getMoney() {
		return optInt("money");
	}
	
	public int getCheckinsCount() {
		return optInt("checkins_count");
	}

	/**
	 * Accepts either spelling of the badge count key and prefers badge_count when it is present.
	 */
	public int getBadgesCount() {
		return this.has("badge_count") ? optInt("badge_count") : optInt("badges_count");
	}

	public int getPhotosCount() {
		return optInt("photos_count");
	}

	public int getCardsCount() {
		return optInt("cards_count");
	}
	public int getEstatesCount() {
		return optInt("estates_count");
	}

	public int getFriendsCount() {
		return optInt("friends_count");
	}
	
	/**
	 * Percent progress through the current level. With current_level_exp 100, exp 150 and
	 * next_level_exp 300, a gain of 50 over a span of 200 gives 25. A negative gain is clamped to
	 * 0, and a zero span returns 0 instead of dividing by zero. Integer division rounds down.
	 */
	public int getExpPro() {
		int levelStart = getCurrentLevelExp();
		int gained = getExp()-levelStart;
		if(gained<0) gained = 0;
		int span = getNextLevelExp()-levelStart;
		
		return span==0 ? 0 : gained*100/span;
	}
	
	public String getExpStr() {
		return new StringBuilder().append(getExp()).append(" / ").append(getNextLevelExp()).toString();
	}
	
	public int getPosition() {
		return optInt("position");
	}
	
	/**
	 * Wraps the position in fixed text, so position 3 gives 第3名.
	 */
	public String getPositionStr() {
		return new StringBuilder().append("第").append(getPosition()).append("名").toString();
	}

	
	public List<ActivitySummary> getCheckins() {
		List<ActivitySummary> checkins = null;
    	if(checkinsLoaded) return this.checkins;
        try {
        	checkinsLoaded = true;
            this.checkins = this.getList(ActivitySummary.class, "checkins");
        } catch (Exception e) {
        	return checkins;
        }
        return this.checkins;
	}
	
	public List<Badge> getOperatingBadges() {
    	List<Badge> operatingBadges = null;
    	if(operatingBadgesLoaded) return this.operatingBadges;
        try {
        	operatingBadgesLoaded = true;
            this.operatingBadges = this.getList(Badge.class, "operating_badges");
        } catch (Exception e) {
        	return operatingBadges;
        }
        return this.operatingBadges;
    }

}
