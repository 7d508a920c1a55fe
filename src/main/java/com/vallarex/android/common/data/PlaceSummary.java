/*
 * Reads the basic fields of a place and sorts lists of places by who rents them. The belongingness
 * code drives groupPlace, which splits one list into four lists supplied by the caller.
 */
package com.vallarex.android.common.data;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceSummary extends AbstractDataObject {
    private static final long serialVersionUID = 4106500772324052425L;
    public static final int BELONGINGNESS_RENT_BY_ME = 1;
    public static final int BELONGINGNESS_RENT_BY_MY_FRIEND = 2;
    public static final int BELONGINGNESS_RENT_BY_OTHERS = 0;
    public static final int BELONGINGNESS_NOT_RENT = 3;
    
    public PlaceSummary() throws JSONException {
        super();
    }

    public PlaceSummary(String source) throws JSONException {
        super(source);
    }

    /**
     * Builds JSON text and parses it through the string constructor. The three strings go through
     * JSONObject.quote so that embedded quotes are escaped. Cost is stored under price and
     * avatarUrl under icon, matching getCost and getAvatar.
     */
    public PlaceSummary(int id, String address, int cost, String name, String avatarUrl) throws JSONException {
        this(String
                .format("{id:%d, address:%s, price:%d, name:%s, icon:%s}",
                        id,
                        JSONObject.quote(address),
                        cost,
                        JSONObject
                                .quote(name), JSONObject.quote(avatarUrl)));
    }
    
    public int getId() {
        return optInt("id");
    }
    
    public String getAddress() {
        return optString("address");
    }
    
    public int getCost() {
        return optInt("price");
    }
    
    public String getName() {
        return optString("name");
    }
    
    public String getAvatar() {
        return optString("icon");
    }

    public String getTagLine() {
        return optString("tag_line");
    }

    public String getRenterName() {
        return optString("renter_name");
    }
    
    public Boolean getCleanable() {
        return optBoolean("cleanable");
    }

    public Boolean getCollectable() {
        return optBoolean("collectable");
    }

    public int getBelongingness() {
        return optInt("belongingness");
    }

    /**
     * Appends each place to exactly one target list, in source order: code 3 to buyable, 1 to
     * mine, 2 to friends', and 0 or any unknown code to other. All five lists must be non-null,
     * and the targets are not cleared first.
     */
    public static void groupPlace(List<PlaceSummary> origin, List<PlaceSummary> myPlace, List<PlaceSummary> myFriendsPlace, List<PlaceSummary> buyablePlace, List<PlaceSummary> otherPlace) {
        int belongingness;
        for (PlaceSummary p : origin) {
            belongingness = p.getBelongingness();
            if (belongingness == BELONGINGNESS_NOT_RENT) {
                buyablePlace.add(p);
            } else if (belongingness == BELONGINGNESS_RENT_BY_ME) {
                myPlace.add(p);
            } else if (belongingness == BELONGINGNESS_RENT_BY_MY_FRIEND) {
                myFriendsPlace.add(p);
            } else {
                otherPlace.add(p);
            }
        }
    }


}
