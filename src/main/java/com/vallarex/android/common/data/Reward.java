/*
 * Describes one reward with a textual type and a numeric type_i, plus a value, a message and an
 * icon; callers filter on the numeric code.
 */
package com.vallarex.android.common.data;

import org.json.JSONException;

public class Reward extends AbstractDataObject {
    private static final long serialVersionUID = 4687615834410757567L;
    
    /**
     * Codes compared against getTypeI, as OperationResult does when summing or filtering rewards.
     */
    public static final int TYPE_MONEY = 1;
    public static final int TYPE_EXP = 2;
    public static final int TYPE_BADGE = 3;
    public static final int TYPE_RENT_SLOT = 4;

    
    /**
     * A settable flag held on the object itself and not read from the data.
     */
    public boolean IsLevelUpReward = false;

    public Reward() throws JSONException {
        super();
    }

    public Reward(String source) throws JSONException {
        super(source);
    }

    public String getType() {
        return optString("type");
    }

    public int getTypeI() {
        return optInt("type_i");
    }
    
    public int getValue() {
        return optInt("value");
    }

    public String getMessage() {
        return optString("message");
    }
    
    public String getIcon() {
    	return optString("icon");
    }

}
