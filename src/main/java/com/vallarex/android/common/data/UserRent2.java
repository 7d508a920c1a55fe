/*
 * A user summary, without the UserDetail fields, that adds two counts read from collectable_count
 * and cleanable_count.
 */
package com.vallarex.android.common.data;

import org.json.JSONException;

public class UserRent2 extends UserSummary {
	private static final long serialVersionUID = 505379840128359798L;

    public UserRent2() throws JSONException {
        super();
    }

	public UserRent2(String s) throws JSONException {
        super(s);
	}

	public int getCollectableCount() {
		return optInt("collectable_count");
	}

	public int getCleanableCount() {
		return optInt("cleanable_count");
	}
}
