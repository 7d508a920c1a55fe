/*
 * Adds detail readings to a place summary, turning raw keys into typed lists, flags and display
 * strings. Check-ins, operating badges, photos and actions are parsed once and kept in fields,
 * each paired with a loaded flag, so repeat calls return the same list. Each flag is set before
 * parsing, so a failed parse is not retried and later calls return null. The renter and
 * cleanliness helpers all derive from getRenter and getCleanliness.
 */
package com.vallarex.android.common.data;

import com.vallarex.android.R;
import com.vallarex.android.common.util.ContextBridge;

import java.util.List;

import org.json.JSONException;

public class PlaceDetail extends PlaceSummary implements WithOperatingBadges, WithActions {
    private static final long serialVersionUID = 5206500772324052425L;
    public static final int CLEANLINESS_CLEAN = 3;
    public static final int CLEANLINESS_DIRTY = 0;
    /**
     * Filled by getCheckins and meaningful only once checkinsloaded is true.
     */
    List<ActivitySummary> checkins;
    boolean checkinsloaded = false;
    List<Badge> operatingBadges;
    boolean operatingBadgesLoaded;
    List<ActivitySummary> photos;
    boolean photosLoaded;
    List<Action> actions;
    boolean actionsLoaded;

    public PlaceDetail() throws JSONException {
        super();
    }

    public PlaceDetail(String source) throws JSONException {
        super(source);
    }


    public List<ActivitySummary> getCheckins() {
    	if(checkinsloaded) return checkins;
    	try {
			checkinsloaded = true;
			checkins = this.getList(ActivitySummary.class, "checkins");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    	return checkins;
    }

    public List<Tag> getTags() {
    	List<Tag> list = null;
    	try {
			list = this.getList(Tag.class, "tags");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
    }
    
    public int getCheckinsCount() {
        return optInt("checkins_count");
    }

    public String getPhone() {
        return optString("phone");
    }

    /**
     * Only a cleanliness of exactly 0 is dirty; every other value, including those between 0 and
     * 3, counts as clean.
     */
    public boolean isDirty() {
        return getCleanliness() == CLEANLINESS_DIRTY;
    }

    public boolean isClean() {
        return !isDirty();
    }
    
    /**
     * Prefers the name of a parsed renter entry and falls back to the flat renter_name key when
     * getRenter returns null.
     */
    @Override
    public String getRenterName() {
        UserSummary us = getRenter();
        return us == null ? super.getRenterName() : us.getName();
    }

    public String getCleanlinessString() {
            return this.isDirty() ? ContextBridge.getString(R.string.PlaceRent_Cleanliness_Dirty) : ContextBridge.getString(R.string.PlaceRent_Cleanliness_Clean);
    }

    public boolean isRent() {
        return getRenter() != null;
    }

    public boolean isRentable() {
        return optInt("rentable") != 0;
    }

    /**
     * Returns null when the renter entry cannot be parsed or its name is null, so isRent and
     * getRenterName treat a nameless renter as no renter.
     */
    public UserSummary getRenter() {
    	try {
    		UserSummary result = this.get(UserSummary.class, "renter");
    		if(result == null || result.getName() == null) return null;
    		else return result;
    		
		} catch (Exception e) {
			return null;
		}
    }
    
    public int getCleanliness() {
        return optInt("cleanliness");
    }

    public int getCurrentRents() {
        return optInt("current_rents");
    }

    public String getCurrentRentsStr() {
        return String.format("%s", getCurrentRents());
    }
    
    public double getGeoLng() {
        return optDouble("lng",0);
    }

    public double getGeoLat() {
        return optDouble("lat",0);
    }

    /**
     * A zero on either axis counts as no point; for example, lat 0 with lng 10 gives false.
     */
    public boolean hasGeoPoint(){
    	return !(getGeoLng()==0 || getGeoLat()==0);
    }
    
    public int getThresholdRents() {
        return optInt("threshold_rents");
    }

    /**
     * Gives current over threshold; for example, 3 current rents and a threshold of 10 give "3 /
     * 10".
     */
    public String getRentStr() {
        return String.format("%s / %s", getCurrentRents(), getThresholdRents());
    }

    /**
     * The local variable shadows the field and stays null. A failed parse therefore returns null
     * here, and because the flag is already set, later calls return the still-null field.
     */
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

	public List<ActivitySummary> getPhotos() {
		List<ActivitySummary> photos = null;
    	if(photosLoaded) return this.photos;
        try {
        	photosLoaded = true;
            this.photos = this.getList(ActivitySummary.class, "photos");
        } catch (Exception e) {
        	return photos;
        }
        return this.photos;
	}
	
	/**
	 * Loads once like the other lists, but writes the cached field only when getList returns
	 * without throwing.
	 */
	@Override
	public List<Action> getActions() {
		List<Action> list = null;
    	if(!actionsLoaded){
    		try {
    			actionsLoaded = true;
    			list = this.getList(Action.class, "actions");
    			actions = list; 
    		} catch (Exception e) {
    		}
    	} else {
    		list = actions;
    	}
		return list;
	}
    
}
