/*
 * A place detail that also reads an activities list, parsed again on each call; a missing or
 * unparseable entry gives null.
 */
package com.vallarex.android.common.data;

import java.util.List;

import org.json.JSONException;

public class PlaceRent extends PlaceDetail {
    private static final long serialVersionUID = 8333956436533247082L;

    public PlaceRent() throws JSONException {
        super();
    }

    public PlaceRent(String source) throws JSONException {
        super(source);
    }


    public List<ActivitySummary> getActivities() {
    	List<ActivitySummary> list = null;
    	try {
			list = this.getList(ActivitySummary.class, "activities");
		} catch (Exception e) {
			
		}
		return list;
    }
}
